/*
 * Runs one batch of photo processing as foreground work. It waits for the app's session recovery,
 * shows a cancellable notification, and picks photo ids from the store using its input data. It
 * then records the start time, zeroes finishedAt and passes the ids to BatchProcessingEngine. It
 * returns success after the engine returns, whatever the engine's outcome for each photo.
 */
package es.evbevo.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import es.evbevo.EvbeVoApp
import es.evbevo.domain.Phase

class BatchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as EvbeVoApp
        // Without this wait, the ids could be read from the store before the saved session has
        // loaded.
        app.ready.await()
        setForeground(foreground())
        val retryOnly = inputData.getBoolean("retryOnly", false)
        val singleId = inputData.getString("single")
        // A single id selects that photo; otherwise pick failed or pending photos
        val ids = app.store.state.value.photos
            .filter { singleId?.let { selected -> it.id == selected } ?: (it.phase == if (retryOnly) Phase.FAILED else Phase.PENDING) }
            .map { it.id }
            .toSet()
        app.store.update { it.copy(startedAt = System.currentTimeMillis(), finishedAt = 0) }
        BatchProcessingEngine(applicationContext, app.store).process(ids)
        return Result.success()
    }

    private fun foreground(): ForegroundInfo {
        val channel = NotificationChannel("processing", "Procesamiento de fotografías", NotificationManager.IMPORTANCE_LOW)
        applicationContext.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // The notification's cancel action cancels this worker through WorkManager, by this
        // worker's id.
        val cancel = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val notification = NotificationCompat.Builder(applicationContext, "processing")
            .setSmallIcon(android.R.drawable.ic_menu_gallery)
            .setContentTitle("EvbeVo")
            .setContentText("Procesando fotografías en el dispositivo")
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancelar", cancel)
            .build()
        // On API 29 and later, the data sync service type is declared. Both branches use
        // notification id 21.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(21, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else ForegroundInfo(21, notification)
    }
}
