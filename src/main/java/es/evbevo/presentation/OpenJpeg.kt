/*
 * Opens an exported JPEG in an external viewer, building its URI through the exporter and granting
 * the receiving app read access to it.
 */
package es.evbevo.presentation

import android.content.Context
import android.content.Intent
import es.evbevo.domain.Output
import java.io.File

suspend fun openJpeg(
    context: Context,
    vm: PhotoEditorViewModel,
    result: Output,
) {
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(vm.exporter().uri(File(result.file)), "image/jpeg")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}
