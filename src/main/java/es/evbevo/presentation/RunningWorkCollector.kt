/*
 * Sets the running flag while any observed work is unfinished, and posts a retry message on every
 * emission that contains a failed entry.
 */
package es.evbevo.presentation

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector

class RunningWorkCollector(private val viewModel: PhotoEditorViewModel) : FlowCollector<List<WorkInfo>> {
  override suspend fun emit(value: List<WorkInfo>) {
    viewModel.running.value = value.any { !it.state.isFinished }
    if (value.any { it.state == WorkInfo.State.FAILED }) {
      viewModel.message.value = "Android interrumpió el trabajo. Revisa los estados y vuelve a intentarlo."
    }
  }
}
