/*
 * Creates the session store, then on a background IO scope loads it, discards outputs that the
 * loaded photos do not record, and deletes leftover partial results and stale shared copies. Code
 * that reads store state should first await ready. If any step throws, the remaining steps are
 * skipped and recoveryError holds a message for the user.
 */
package es.evbevo

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import es.evbevo.data.SessionStore
import es.evbevo.data.discardUnrecordedOutputs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class EvbeVoApp : Application() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var store: SessionStore
    lateinit var ready: Deferred<Unit>
    var recoveryError: String? = null
    override fun onCreate() {
        super.onCreate()
        store = SessionStore(this)
        // Exceptions are caught inside the block, so awaiting ready does not rethrow recovery
        // failures.
        ready = scope.async {
            try {
                store.load()
                discardUnrecordedOutputs(this@EvbeVoApp, store.state.value.photos)
                File(filesDir, "results").listFiles()?.filter { it.extension == "part" }?.forEach { it.delete() }
                // Shared copies are removed when partial or older than one day
                File(cacheDir, "shares").listFiles()?.filter {
                    it.extension == "part" || System.currentTimeMillis() - it.lastModified() > 86_400_000
                }?.forEach { it.delete() }
            } catch (_: Exception) {
                recoveryError = "No se pudo recuperar la sesión anterior. Conserva los resultados antes de importar de nuevo."
            }
        }
        // ready is assigned before WorkManager starts, so workers awaiting it always find it
        // initialized.
        WorkManager.initialize(this, Configuration.Builder().build())
    }
}
