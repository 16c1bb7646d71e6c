package es.evbevo.presentation

import android.content.Intent
import android.net.Uri
import es.evbevo.domain.Photo
import java.io.File

/** Borra del disco el resultado de las fotos quitadas y libera su permiso de lectura persistido. */
fun cleanRemovedPhotos(removed: List<Photo>, viewModel: PhotoEditorViewModel) {
  removed.forEach { p ->
    p.result?.let { File(it.file).delete() }
    // Releasing throws SecurityException when no grant was persisted. It is swallowed so the
    // remaining photos are still cleaned.
    try { viewModel.app.contentResolver.releasePersistableUriPermission(Uri.parse(p.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: SecurityException) {}
  }
}
