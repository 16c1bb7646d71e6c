package es.evbevo.presentation

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import es.evbevo.domain.Output
import java.io.File

suspend fun saveToGallery(
    vm: PhotoEditorViewModel,
    result: Output,
    legacyGallery: ManagedActivityResultLauncher<String, Boolean>,
    pendingFile: MutableState<File?>,
) {
    // From Android 10 the exporter saves directly, with no storage permission request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        vm.exporter().gallery(File(result.file))
        vm.notify("Guardado en Galería · Pictures/EvbeVo")
    } else {
        // Older releases need the storage permission first; the file is saved once it is granted.
        pendingFile.value = File(result.file)
        // The file is stored before launching so the permission callback can find it.
        legacyGallery.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
