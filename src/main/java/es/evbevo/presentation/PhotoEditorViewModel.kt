/*
 * Backs the photo editor screen by mirroring the shared store's session and keeping UI state:
 * selection, the active photo, batch mode, busy and work flags, the current message and a draft of
 * settings. Slider edits wait in a per-photo buffer and are committed after a pause. Most commands
 * run through task, which waits for app.ready, sets busy and turns failures into messages.
 * Processing and export go to WorkManager as unique work named "photos" and "exports", whose state
 * flows drive running, exporting and the final messages. Mutating commands are ignored while that
 * work is running.
 */
package es.evbevo.presentation

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.common.util.concurrent.ListenableFuture
import es.evbevo.EvbeVoApp
import es.evbevo.data.BatchWorker
import es.evbevo.data.ImageExporter
import es.evbevo.data.ImageLoader
import es.evbevo.data.ImageMetadataReader
import es.evbevo.domain.Phase
import es.evbevo.domain.Photo
import es.evbevo.domain.Settings
import es.evbevo.domain.effective
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PhotoEditorViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as EvbeVoApp
    val session = app.store.state
    val selected = MutableStateFlow<Set<String>>(emptySet())
    val active = MutableStateFlow<String?>(null)
    val batch = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)
    val running = MutableStateFlow(false)
    val exporting = MutableStateFlow(false)
    val preparedZip = MutableStateFlow<File?>(null)
    val draft = MutableStateFlow(Settings())
    val manager = WorkManager.getInstance(app)
    /**
     * Latest uncommitted settings per photo id, filled by edit and emptied by the debounce job,
     * individual, confirm, apply or process, whichever comes first.
     */
    private val pendingEdits = LinkedHashMap<String, Settings>()
    /**
     * At most one debounce job per photo id; a new edit cancels and replaces the previous job.
     */
    private val editJobs = LinkedHashMap<String, Job>()
    private var importer: Job? = null

    init {
        // Waits for app.ready before reading the session so restored state is seen. Batch mode
        // means more than one photo; otherwise the only photo, if any, becomes active.
        viewModelScope.launch { app.ready.await(); val s = session.value; draft.value = s.global; batch.value = s.photos.size > 1; active.value = if (!batch.value) s.photos.firstOrNull()?.id else null; message.value = app.recoveryError }
        // exporting counts only RUNNING work, and the success text replaces only a message that
        // starts with "Exportando".
        viewModelScope.launch { app.ready.await(); manager.getWorkInfosForUniqueWorkFlow("exports").collect { work -> exporting.value = work.any { it.state == WorkInfo.State.RUNNING }; if (!exporting.value && message.value?.startsWith("Exportando") == true && work.any { it.state == WorkInfo.State.SUCCEEDED }) message.value = "ZIP generado y compartido." } }
        // This collector does not wait for app.ready, and running also counts ENQUEUED work, so
        // queued processing already blocks the other commands.
        viewModelScope.launch { manager.getWorkInfosForUniqueWorkFlow("photos").collect { work ->
            running.value = work.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
            if (!running.value && message.value?.startsWith("Procesando") == true) {
                // A single CANCELLED entry in the unique work history is enough to report the run
                // as cancelled.
                val cancelled = work.any { it.state == WorkInfo.State.CANCELLED }
                message.value = if (cancelled) "Procesamiento cancelado. Las fotografías pendientes se marcaron como canceladas y reutilizan su original." else "Procesamiento terminado. Revisa la bandeja de resultados."
            }
        } }
    }

    fun edit(id: String, settings: Settings) {
        // Repeating the value already pending returns early, so the 200 ms delay is not restarted.
        if (running.value || exporting.value || busy.value || pendingEdits[id] == settings) return
        // An edit equal to the photo's current effective settings withdraws the pending one and is
        // not committed, so it does not reset the result, phase or review flag.
        session.value.photos.firstOrNull { it.id == id }?.let { if (effective(it, session.value.global) == settings) { editJobs.remove(id)?.cancel(); pendingEdits.remove(id); return } }
        pendingEdits[id] = settings
        editJobs.remove(id)?.cancel()
        // Debounce: only the last edit within 200 ms is committed
        editJobs[id] = viewModelScope.launch {
            delay(200)
            // If another command already took and committed this pending edit, remove returns null
            // and nothing is committed twice.
            val settings = pendingEdits.remove(id) ?: return@launch
            preparedZip.value = null
            // The photo is read before the update so deleteCommitEditOutput sees the outputs of
            // the previous state.
            val old = session.value.photos.firstOrNull { it.id == id } ?: return@launch
            // Any committed change makes the photo PENDING again and clears its result, error and
            // review flag.
            app.store.photo(id) { it.copy(own = settings, phase = Phase.PENDING, result = null, error = null, reviewed = false) }
            withContext(Dispatchers.IO) { deleteCommitEditOutput(old) }
        }
    }

    // Runs a block while marking the model busy and turning failures into user messages
    fun task(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy.value = true
            // Cancellation is rethrown so the coroutine really stops and is not shown as an error
            // message.
            try { app.ready.await(); block() } catch (throwable: CancellationException) { throw throwable }
            catch (_: OutOfMemoryError) { message.value = "Memoria insuficiente. Reduce la resolución." }
            catch (throwable: Exception) { message.value = throwable.message ?: "No se pudo completar la operación." }
            finally { busy.value = false }
        }
    }
    fun import(uris: List<Uri>) {
        if (running.value || exporting.value || busy.value || uris.isEmpty()) return
        preparedZip.value = null
        // A new import cancels the previous one; ensureActive in the loop lets cancel() stop it
        // between URIs.
        importer?.cancel()
        importer = viewModelScope.launch { busy.value = true; try {
            app.ready.await()
            var first: String? = null; var duplicates = 0
            // Duplicates are matched by digest against the session, which already holds the photos
            // added earlier in this loop. For example, importing the same image twice counts 1
            // duplicate, and first is the id added on the first pass.
            for (uri in uris) { ensureActive(); val p = ImageMetadataReader(app).read(uri); val existing = session.value.photos.firstOrNull { it.digest == p.digest }; if (existing != null) { duplicates++; if (first == null) first = existing.id; continue }; app.store.update { it.copy(photos = it.photos + p) }; if (first == null) first = p.id }
            // batch is set only in init, so importing into a single-photo session changes the
            // active photo but not the mode.
            if (!batch.value) active.value = first
            message.value = "Importación terminada." + (if (duplicates > 0) " $duplicates duplicados omitidos." else "") + (if (session.value.photos.any { !it.persistent }) " Algunos permisos son temporales; vuelve a seleccionar el original si Android retira el acceso." else "")
        } catch (throwable: CancellationException) { throw throwable } catch (throwable: Exception) { message.value = throwable.message ?: "Error de importación." } finally { busy.value = false } }
    }
    fun select(id: String) { selected.value = if (id in selected.value) selected.value - id else selected.value + id }
    /**
     * The removed photos are captured before the store drops them so their files can still be
     * cleaned up on IO.
     */
    fun remove(ids: Set<String>) = if (running.value || exporting.value) Unit else task {
        preparedZip.value = null
        val removed = session.value.photos.filter { it.id in ids }
        app.store.update { it.copy(photos = it.photos.filterNot { p -> p.id in ids }) }
        withContext(Dispatchers.IO) { cleanRemovedPhotos(removed, this@PhotoEditorViewModel) }
        selected.value = selected.value - ids
        if (active.value in ids) active.value = null
    }
    /**
     * The pending edit is dropped before the commit so a late debounce job cannot overwrite these
     * settings.
     */
    fun individual(id: String, settings: Settings?) = if (running.value || exporting.value) Unit else { editJobs.remove(id)?.cancel(); pendingEdits.remove(id); task {
        val old = session.value.photos.firstOrNull { it.id == id } ?: return@task
        app.store.photo(id) { it.copy(own = settings, phase = Phase.PENDING, result = null, error = null, reviewed = false) }
        preparedZip.value = null
        withContext(Dispatchers.IO) { deleteIndividualOutput(old) }
    } }
    fun apply(all: Boolean, overwrite: Boolean) = if (running.value || exporting.value) Unit else task {
        // Pending edits are committed first so the draft is applied on top of the user's latest
        // changes.
        pendingEdits.keys.toList().forEach { id ->
            editJobs.remove(id)?.cancel()
            val settings = pendingEdits.remove(id) ?: return@forEach
            preparedZip.value = null
            val old = session.value.photos.firstOrNull { it.id == id } ?: return@forEach
            app.store.photo(id) { it.copy(own = settings, phase = Phase.PENDING, result = null, error = null, reviewed = false) }
            withContext(Dispatchers.IO) { deleteCommitEditOutput(old) }
        }
        preparedZip.value = null
        val ids = if (all) session.value.photos.map { it.id }.toSet() else selected.value
        // Zoom and offsets are reset so one photo's framing is not copied onto others.
        val settings = draft.value.copy(zoom = 1f, offsetX = 0f, offsetY = 0f)
        val stale = mutableListOf<String>()
        // Only photos with no own settings, or every target when overwrite is set, are changed.
        // With all=true and overwrite=false, the global settings are replaced and photos with own
        // settings keep them unchanged. With all=false, the selected photos get the draft as their
        // own settings.
        app.store.update { state -> state.copy(
            global = if (all) settings else state.global,
            photos = state.photos.map { photo -> if (photo.id in ids && (photo.own == null || overwrite)) { photo.result?.let { stale.add(it.file) }; photo.copy(own = if (all) null else settings, phase = Phase.PENDING, result = null, error = null, reviewed = false) } else photo }
        ) }
        withContext(Dispatchers.IO) { deleteStaleFiles(stale) }
        message.value = "Configuración aplicada. Los ajustes individuales se conservan salvo sobrescritura explícita."
    }
    /**
     * Moves to the first photo that has an original and is not yet reviewed, or to none.
     */
    fun reviewNext() { message.value = null; active.value = session.value.photos.firstOrNull { it.original != null && !it.reviewed }?.id }
    fun confirm(id: String, settings: Settings) = if (running.value || exporting.value) Unit else { editJobs.remove(id)?.cancel(); pendingEdits.remove(id); task {
        val old = session.value.photos.firstOrNull { it.id == id } ?: return@task
        // Unlike edit, this commit marks the photo as reviewed.
        app.store.photo(id) { it.copy(own = settings, phase = Phase.PENDING, result = null, error = null, reviewed = true) }
        withContext(Dispatchers.IO) { deleteConfirmOutput(old) }
        preparedZip.value = null
        active.value = session.value.photos.firstOrNull { it.original != null && !it.reviewed }?.id
        message.value = if (active.value == null) "Todos los encuadres están confirmados. Ya puedes procesar y descargar el grupo." else null
    } }
    fun process(single: String? = null, retry: Boolean = false) = if (running.value || exporting.value || busy.value) Unit else task {
        preparedZip.value = null
        pendingEdits.keys.toList().forEach { id -> editJobs.remove(id)?.cancel(); val settings = pendingEdits.remove(id) ?: return@forEach; preparedZip.value = null; val old = session.value.photos.firstOrNull { it.id == id } ?: return@forEach; app.store.photo(id) { it.copy(own = settings, phase = Phase.PENDING, result = null, error = null, reviewed = false) }; withContext(Dispatchers.IO) { deleteCommitEditOutput(old) } }
        // A group run waits until every photo with an original has been confirmed; a single-photo
        // run skips this check.
        if (single == null && session.value.photos.any { it.original != null && !it.reviewed }) { reviewNext(); message.value = "Confirma manualmente el encuadre de cada fotografía antes de procesar el grupo."; return@task }
        // A normal group run queues cancelled photos again as PENDING; a retry run leaves them as
        // they are.
        if (!retry && single == null) app.store.update { state -> state.copy(photos = state.photos.map { if (it.phase == Phase.CANCELLED) it.copy(phase = Phase.PENDING, result = null) else it }) }
        // A retry needs at least one FAILED photo, a normal run at least one PENDING photo; a
        // single-photo run skips the check.
        if (single == null && session.value.photos.none { it.phase == if (retry) Phase.FAILED else Phase.PENDING }) { message.value = "No hay fotografías pendientes."; return@task }
        message.value = "Procesando fotografías en el dispositivo…"
        // With KEEP, a request is ignored while "photos" work is still unfinished. Awaiting the
        // enqueue keeps busy set until WorkManager has accepted the request.
        manager.enqueueUniqueWork("photos", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<BatchWorker>().setInputData(workDataOf("single" to single, "retryOnly" to retry)).build()).result.awaitResult()
    }
    /**
     * Guarded like process; the export request itself is built by enqueueExport, which receives
     * this model.
     */
    fun export(action: String, uri: Uri? = null) = if (running.value || exporting.value || busy.value) Unit else task {
        enqueueExport(this, uri, action)
    }
    /**
     * Cancels both unique work names and any import still in progress.
     */
    fun cancel() { manager.cancelUniqueWork("photos"); manager.cancelUniqueWork("exports"); importer?.cancel() }
    suspend fun preview(photo: Photo, size: Int) = ImageLoader(app).load(Uri.parse(photo.uri), size, true)
    fun exporter() = ImageExporter(app)
    fun notify(text: String) { message.value = text }
}

/**
 * Blocks an IO thread in get until the future completes; a failed future surfaces as the
 * ExecutionException thrown by get.
 */
suspend fun <T> ListenableFuture<T>.awaitResult(): T = withContext(Dispatchers.IO) { get() }
