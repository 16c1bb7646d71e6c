/*
 * Shares one exported JPEG through the system chooser, using the share intent the exporter builds
 * for a single-file list.
 */
package es.evbevo.presentation

import android.content.Context
import android.content.Intent
import es.evbevo.domain.Output
import java.io.File

suspend fun shareJpeg(
    context: Context,
    vm: PhotoEditorViewModel,
    result: Output,
) {
    context.startActivity(Intent.createChooser(vm.exporter().share(listOf(File(result.file))), "Compartir JPEG"))
}
