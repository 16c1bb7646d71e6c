/*
 * Takes a persistable read/write grant on the chosen destination, if there is one. It then queues
 * one ExportWorker, passing the action and the URI string as input data.
 */
package es.evbevo.presentation

import android.content.Intent
import android.net.Uri
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import es.evbevo.data.ExportWorker

suspend fun enqueueExport(viewModel: PhotoEditorViewModel, uri: Uri?, action: String) {
  if (uri != null) {
    try {
      viewModel.app.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
    } catch (_: SecurityException) {
      viewModel.message.value = "El permiso de destino es temporal; mantén la app abierta hasta terminar."
    }
  }
  val request = OneTimeWorkRequestBuilder<ExportWorker>()
    .setInputData(workDataOf("action" to action, "uri" to uri?.toString()))
    .build()
  // With KEEP under the unique name "exports", a request made while an earlier export is still
  // unfinished is dropped rather than queued behind it.
  viewModel.manager
    .enqueueUniqueWork("exports", ExistingWorkPolicy.KEEP, request).result.awaitResult()
}
