/*
 * Shares finished photos through the system chooser. Only photos in phase DONE are kept, limited
 * to the selected ids when any are selected, and photos without a result are skipped.
 */
package es.evbevo.presentation

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import es.evbevo.domain.Phase
import java.io.File

suspend fun shareSelectedPhotos(
    context: Context,
    vm: PhotoEditorViewModel,
    selected: State<Set<String>>,
) {
    // Reads the session once, so later changes do not affect this share.
    val session = vm.session.value
    // An empty selection means every finished photo is shared.
    val files = session.photos
        .filter { photo ->
            (selected.value.isEmpty() || photo.id in selected.value) && photo.phase == Phase.DONE
        }
        .mapNotNull { photo -> photo.result?.let { result -> File(result.file) } }
    context.startActivity(Intent.createChooser(vm.exporter().share(files), "Compartir fotografías"))
}
