package es.evbevo.data

import android.content.Context
import es.evbevo.domain.Photo
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

fun friendlyError(e: Exception): String = when (e) {
    is SecurityException -> "Android ha retirado el acceso al original. Vuelve a seleccionarlo."
    is FileNotFoundException -> "El original o destino ya no está disponible. Vuelve a seleccionarlo."
    is IOException -> "Error de lectura o escritura. Comprueba el archivo y el espacio disponible."
    // Messages that look like they carry a URI or path are replaced by a generic text.
    else -> if (e.message?.contains(Regex("content:|file:|/")) == true) {
        "No se pudo acceder a la fotografía o destino seleccionado."
    } else {
        // A null message falls back to a generic text.
        e.message ?: "No se pudo procesar la fotografía."
    }
}

/**
 * Deletes output files only for photos with no recorded result. A missing file is ignored.
 */
fun discardUnrecordedOutputs(context: Context, photos: List<Photo>) {
    val results = File(context.filesDir, "results")
    // Only ids in canonical UUID form are used to build file names.
    photos.filter { it.result == null }.forEach {
        // Ids that do not round-trip exactly, including uppercase ones, are skipped.
        if (runCatching { UUID.fromString(it.id).toString() == it.id }.getOrDefault(false)) {
            File(results, "${it.id}.jpg").delete()
        }
    }
}
