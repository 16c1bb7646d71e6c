/*
 * Runs one processing pass over a set of photo ids kept in the session store. The chosen photos
 * are reset to PENDING and fed through a bounded channel to worker coroutines. Each worker
 * optimizes a photo and records RUNNING, then DONE or FAILED, back into the store. However the
 * pass ends, a non-cancellable cleanup marks the batch's leftover PENDING or RUNNING photos as
 * CANCELLED, stamps finishedAt and deletes leftover files.
 */
package es.evbevo.data

import android.content.Context
import es.evbevo.domain.Phase
import es.evbevo.domain.Photo
import es.evbevo.domain.effective
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore

/** Programador acotado para una pasada de procesamiento local. */
internal class BatchProcessingEngine(private val context: Context, private val store: SessionStore) {
    /**
     * The value is 2 only when the heap limit is at least 512 MiB (536,870,912 bytes) and at least
     * 4 cores are reported; otherwise it is 1. The same value sizes the channel, the worker list
     * and the semaphore.
     */
    val parallelism = if (Runtime.getRuntime().maxMemory() >= 512L * 1024L * 1024L &&
        Runtime.getRuntime().availableProcessors() >= 4
    ) {
        2
    } else {
        1
    }

    /**
     * Al terminar o cancelarse la pasada, las fotos del lote aún pendientes o en curso se marcan como `CANCELLED`,
     * se descartan sus salidas no registradas (`discardUnrecordedOutputs`) y se borran los residuos `.part` de
     * `results`.
     */
    suspend fun process(ids: Set<String>) {
        try {
            coroutineScope {
                // Un canal acotado reparte la cola entre `parallelism` trabajadores; el semáforo limita las
                // optimizaciones simultáneas.
                val semaphore = Semaphore(parallelism)
                // Clearing the error lets a photo that earlier ended FAILED or CANCELLED start
                // again clean; ids absent from the session are simply ignored.
                store.update { session -> session.copy(photos = session.photos.map { if (it.id in ids) it.copy(phase = Phase.PENDING, error = null) else it }) }
                // The jobs are read after the reset, so each snapshot carries phase PENDING, and
                // they come in session order rather than set order.
                val jobs = store.state.value.photos.filter { it.id in ids }
                val queue = Channel<Photo>(parallelism)
                // Closing the channel in finally ends the workers' loops even if sending is
                // cancelled; with capacity parallelism, the producer suspends while the workers
                // lag.
                val producer = launch { try { for (photo in jobs) queue.send(photo) } finally { queue.close() } }
                val consumers =
                    List(parallelism) {
                        launch {
                            for (photo in queue) {
                                semaphore.acquire()
                                try {
                                    store.photo(photo.id) { it.copy(phase = Phase.RUNNING, error = null) }
                                    try {
                                        val output =
                                            JpegOptimizer(context).process(photo, effective(photo, store.state.value.global))
                                        store.photo(photo.id) { it.copy(phase = Phase.DONE, error = null, result = output) }
                                    } catch (error: CancellationException) {
                                        // Rethrowing keeps cancellation out of the generic catch
                                        // below, so the photo stays RUNNING until cleanup marks it
                                        // CANCELLED.
                                        throw error
                                    } catch (error: OutOfMemoryError) {
                                        store.photo(photo.id) {
                                            it.copy(
                                                phase = Phase.FAILED,
                                                error = "Memoria insuficiente. Reduce resolución o zoom.",
                                            )
                                        }
                                    } catch (error: Exception) {
                                        store.photo(photo.id) {
                                            it.copy(phase = Phase.FAILED, error = friendlyError(error))
                                        }
                                    }
                                } finally {
                                    // Releasing in finally returns the permit even when the photo
                                    // fails or the job is cancelled.
                                    semaphore.release()
                                }
                            }
                        }
                    }
                producer.join()
                consumers.joinAll()
            }
        } catch (cancelled: Throwable) {
            // NonCancellable lets the suspending store update finish while the caller is being
            // cancelled; the original throwable is then rethrown unchanged.
            withContext(NonCancellable) { cancelAndClean(ids) }
            throw cancelled
        }
        // También al terminar sin error se cierran las fotos que quedaran pendientes y se limpian los temporales.
        withContext(NonCancellable) { cancelAndClean(ids) }
    }

    private suspend fun cancelAndClean(ids: Set<String>) {
        try {
            store.update { session ->
                session.copy(
                    photos = session.photos.map {
                        // DONE and FAILED photos are left as they are, keeping their result or
                        // error.
                        if (it.id in ids && it.phase in setOf(Phase.PENDING, Phase.RUNNING)) {
                            it.copy(phase = Phase.CANCELLED, error = "Procesamiento cancelado.")
                        } else {
                            it
                        }
                    },
                    finishedAt = System.currentTimeMillis(),
                )
            }
        } finally {
            // Files are removed even if the store update throws.
            cleanUp(ids)
        }
    }

    private fun cleanUp(ids: Set<String>) {
        // The batch is read after the update, so it reflects the final phases.
        val batch = store.state.value.photos.filter { it.id in ids }
        discardUnrecordedOutputs(context, batch)
        // listFiles gives null when the directory is missing, and then nothing is deleted; every
        // .part file in results goes, not only this batch's.
        File(context.filesDir, "results").listFiles()
            ?.filter { it.extension == "part" }
            ?.forEach(File::delete)
    }
}
