/*
 * Saves the file held in pendingFile to the gallery and shows a notice, throwing when no file is
 * pending.
 */
package es.evbevo.presentation

import androidx.compose.runtime.MutableState
import java.io.File

suspend fun saveLegacyToGallery(
    vm: PhotoEditorViewModel,
    pendingFile: MutableState<File?>,
) {
    val file = pendingFile.value ?: error("Vuelve a generar el JPEG.")
    vm.exporter().gallery(file)
    vm.notify("Guardado en Galería · Pictures/EvbeVo")
}
