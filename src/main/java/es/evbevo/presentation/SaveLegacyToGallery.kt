package es.evbevo.presentation

import androidx.compose.runtime.MutableState
import java.io.File

suspend fun saveLegacyToGallery(
    vm: PhotoEditorViewModel,
    pendingFile: MutableState<File?>,
) {
    val exporter = vm.exporter()
    // Throws if no file was stored before the permission request.
    val file = pendingFile.value ?: error("Vuelve a generar el JPEG.")
    exporter.gallery(file)
    vm.notify("Guardado en Galería · Pictures/EvbeVo")
}
