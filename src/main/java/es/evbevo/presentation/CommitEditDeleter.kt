package es.evbevo.presentation

import es.evbevo.domain.Photo
import java.io.File

/** Borra del disco el resultado anterior sustituido. */
fun deleteCommitEditOutput(old: Photo): Boolean? = old.result?.file?.let(::File)?.delete()
