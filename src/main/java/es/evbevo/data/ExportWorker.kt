/*
 * Runs an export as a foreground WorkManager job, after the app's ready signal completes. It shows
 * an ongoing low-importance notification with a cancel action, reads an action and an optional
 * destination URI from its input data, and hands the current session to ImageExporter. The
 * "folder" action writes JPEGs into a chosen tree, "zip" builds an archive and copies it to a
 * chosen document, and "shareZip" only builds it. On success the output carries a message, and for
 * ZIP actions it also carries the archive path and the session signature. On failure the output
 * carries a readable message.
 */
package es.evbevo.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import es.evbevo.EvbeVoApp
import es.evbevo.domain.Session
import java.io.File
import java.util.concurrent.CancellationException

class ExportWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as EvbeVoApp
        // The store is not read until the application's ready signal has completed.
        app.ready.await()
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("processing", "Procesamiento de fotografías", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, "processing")
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setContentTitle("EvbeVo · Exportando resultados")
            .setContentText("Escribiendo los archivos de forma local")
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancelar", WorkManager.getInstance(applicationContext).createCancelPendingIntent(id))
            .build()
        // Android Q and later require the data-sync foreground service type to be declared, while
        // older versions take no type. Id 22 identifies the notification.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(22, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else ForegroundInfo(22, notification)
        setForeground(info)
        // Deleted again if the export fails or is cancelled
        var generated: File? = null
        // Coroutine cancellation arrives as CancellationException. It deletes any generated ZIP
        // and is rethrown, so WorkManager records the work as cancelled. Any other exception also
        // deletes the ZIP but returns a failure carrying friendlyError's message.
        return try {
            val exporter = ImageExporter(applicationContext)
            val session: Session = app.store.state.value
            val action = inputData.getString("action") ?: error("Acción de exportación ausente.")
            val destination = inputData.getString("uri")?.let { Uri.parse(it) }
            when (action) {
                "folder" -> workDataOf("message" to exporter.folder(session, destination ?: error("Elige una carpeta.")))
                "zip", "shareZip" -> {
                    generated = exporter.zip(session)
                    if (action == "zip") exporter.save(generated, destination ?: error("Elige un destino."))
                    workDataOf("message" to if (action == "zip") "ZIP guardado en la ubicación elegida." else "ZIP preparado. Pulsa Compartir ZIP para abrir el selector de aplicaciones.", "zip" to generated.absolutePath, "signature" to session.signature())
                }
                else -> error("Acción no compatible.")
            }.let { Result.success(it) }
        } catch (e: CancellationException) { generated?.delete(); throw e } catch (e: Exception) { generated?.delete(); Result.failure(workDataOf("message" to friendlyError(e))) }
    }
}
