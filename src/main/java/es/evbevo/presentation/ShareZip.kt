/*
 * Shares an already built ZIP file through the system chooser, passing true as the exporter's
 * second share argument.
 */
package es.evbevo.presentation

import android.content.Context
import android.content.Intent
import java.io.File

suspend fun shareZip(
    context: Context,
    vm: PhotoEditorViewModel,
    ready: File,
) {
    context.startActivity(Intent.createChooser(vm.exporter().share(listOf(ready), true), "Compartir ZIP"))
}
