/*
 * Mirrors export WorkInfo updates into the view model. The exporting flag stays true while any
 * entry is unfinished, and the first finished entry supplies the message and possibly a prepared
 * zip.
 */
package es.evbevo.presentation

import androidx.work.WorkInfo
import es.evbevo.data.signature
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

class ExportWorkCollector(private val viewModel: PhotoEditorViewModel) : FlowCollector<List<WorkInfo>> {
  override suspend fun emit(value: List<WorkInfo>) {
    viewModel.exporting.value = value.any { !it.state.isFinished }
    val finished = value.firstOrNull { it.state.isFinished }
    // Only the first finished entry is read. If none has finished, message and preparedZip keep
    // their previous values.
    if (finished != null) {
      finished.outputData.getString("message")?.let { viewModel.message.value = it }
      // Only offer the zip if it still exists and was built from the current session
      viewModel.preparedZip.value = finished.outputData.getString("zip")
        ?.let { File(it).takeIf { file -> file.isFile && finished.outputData.getString("signature") == viewModel.session.value.signature() } }
    }
  }
}
