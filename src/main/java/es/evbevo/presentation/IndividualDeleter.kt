package es.evbevo.presentation

import es.evbevo.domain.Photo
import java.io.File

/** Borra del disco el resultado de la foto, si lo tiene. */
fun deleteIndividualOutput(p: Photo) { p.result?.let { File(it.file).delete() } }
