/*
 * Drives photo processing end to end through the view model and the persisted session. Each test
 * imports generated JPEG originals, confirms framing, triggers processing and then checks
 * per-photo phases, result files and user-facing messages. Settings are applied and awaited before
 * processing, and originals are deleted or restored between runs to force failures and retries.
 * The last two tests read the stored session directly to check how a restart treats interrupted,
 * missing and unreadable state.
 */
package es.evbevo

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import es.evbevo.data.SessionStore
import es.evbevo.domain.CropEngine
import es.evbevo.domain.Dimensions
import es.evbevo.domain.Frame
import es.evbevo.domain.Phase
import es.evbevo.domain.Settings
import es.evbevo.domain.effective
import es.evbevo.presentation.PhotoEditorViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Processing, retry, cancellation and restore, through the view model and WorkManager. */
class WorkTest : AppTest() {
    /**
     * Resolves an imported original under the documents root so a test can delete or rewrite it
     * and make processing of that photo fail.
     */
    private fun original(name: String) = File(Documents.root(app), "photos/$name")
    /**
     * Recomputed on every access, so each assertion sees the current session rather than a
     * snapshot.
     */
    private val phases get() = photos.map { it.phase }

    @Test
    fun groupProcessedUnderTheLimit() {
        import(jpeg("photos/ancha.jpg", 1500, 1000), jpeg("photos/girada.jpg", 1200, 900, ExifInterface.ORIENTATION_ROTATE_90), jpeg("photos/ida.jpg", 300, 200))
        vm.draft.value = Settings(frame = Frame.ORIGINAL, side = 1600, maxMb = 1)
        vm.apply(true, false)
        until("ajustes") { !vm.busy.value }
        // Removing only the third original after import makes that photo fail while the other two
        // still finish.
        original("ida.jpg").delete()
        confirmAll()
        runWork { vm.process() }
        awaitMessage("Procesamiento terminado. Revisa la bandeja de resultados.")
        assertEquals(listOf(Phase.DONE, Phase.DONE, Phase.FAILED), phases)
        // The rotated 1200x900 source is expected as 900x1200, so the recorded original size
        // follows the EXIF orientation.
        assertEquals(Dimensions(900, 1200), photos[1].original)
        photos.take(2).forEach { photo ->
            val result = photo.result!!
            val file = File(result.file)
            assertEquals(File(app.filesDir, "results"), file.parentFile)
            assertTrue(file.length() in 1..1_000_000)
            // The result must equal what CropEngine derives from the oriented original and the
            // photo's effective settings, not the raw source size.
            assertEquals(CropEngine.dimensions(photo.original!!, effective(photo, vm.session.value.global)), result.dimensions)
            // Decoding with inJustDecodeBounds reads only the header, checking the file's real
            // pixel size against the recorded dimensions.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(result.file, bounds)
            assertEquals(result.dimensions, Dimensions(bounds.outWidth, bounds.outHeight))
        }
        // Fitting the 1500x1000 photo under the 1 MB limit is expected to push its encoding
        // quality below 93.
        assertTrue(photos[0].result!!.quality < 93)
        assertEquals("El original o destino ya no está disponible. Vuelve a seleccionarlo.", photos[2].error)
    }

    @Test
    fun singlePhotoAndRetryOfTheFailed() {
        import(jpeg("photos/a.jpg", 400, 300), jpeg("photos/b.jpg", 300, 200), jpeg("photos/c.jpg", 200, 200))
        // Processing before any framing is confirmed is rejected with a message.
        vm.process()
        until("rechazo") { !vm.busy.value }
        assertEquals("Confirma manualmente el encuadre de cada fotografía antes de procesar el grupo.", vm.message.value)
        confirmAll()
        runWork { vm.process(single = photos[0].id) }
        assertEquals(listOf(Phase.DONE, Phase.PENDING, Phase.PENDING), phases)
        val saved = original("b.jpg").readBytes()
        original("b.jpg").delete()
        // With b.jpg removed, only that photo fails; c stays pending because a single run handles
        // one photo.
        runWork { vm.process(single = photos[1].id) }
        assertEquals(listOf(Phase.DONE, Phase.FAILED, Phase.PENDING), phases)
        original("b.jpg").writeBytes(saved)
        // A retry reprocesses the failed photo only, so c, never attempted, remains pending.
        runWork { vm.process(retry = true) }
        assertEquals(listOf(Phase.DONE, Phase.DONE, Phase.PENDING), phases)
    }

    @Test
    fun cancelDuringARun() {
        import(jpeg("photos/a.jpg", 1500, 1000), jpeg("photos/b.jpg", 1500, 1000), jpeg("photos/c.jpg", 1500, 1000))
        vm.draft.value = Settings(maxMb = 1)
        vm.apply(true, false)
        until("ajustes") { !vm.busy.value }
        confirmAll()
        vm.process()
        // Waiting for the first DONE makes the cancel arrive mid-run, so at least one photo is
        // left unfinished.
        until("en curso") { photos[0].phase == Phase.DONE }
        vm.cancel()
        until("cancelación") { photos.none { it.phase == Phase.RUNNING || it.phase == Phase.PENDING } }
        awaitMessage("Procesamiento cancelado. Las fotografías pendientes se marcaron como canceladas y reutilizan su original.")
        val cancelled = photos.filter { it.phase != Phase.DONE }
        assertTrue(cancelled.isNotEmpty())
        cancelled.forEach { assertEquals(Phase.CANCELLED to "Procesamiento cancelado.", it.phase to it.error) }
        // Cancellation must not leave partially written .part files in the results folder.
        assertTrue(File(app.filesDir, "results").listFiles()!!.none { it.extension == "part" })
    }

    @Test
    fun sessionRestoredAfterARestart() {
        processed(jpeg("photos/a.jpg", 400, 300), jpeg("photos/b.jpg", 300, 200))
        // Marking the first photo as running mimics a process killed during processing.
        runBlocking { app.store.photo(photos[0].id) { it.copy(phase = Phase.RUNNING) } }
        // With its result file gone, the second photo must come back pending with no result.
        File(photos[1].result!!.file).delete()
        // A fresh SessionStore reloads from disk, independent of the running view model.
        val restored = SessionStore(app).apply { runBlocking { load() } }.state.value
        assertEquals(vm.session.value.global, restored.global)
        assertEquals(Phase.CANCELLED to "Interrumpida; puedes reanudar si el original sigue accesible.", restored.photos[0].phase to restored.photos[0].error)
        assertEquals(Phase.PENDING, restored.photos[1].phase)
        assertNull(restored.photos[1].result)
    }

    @Test
    fun unreadableSessionIsReported() {
        // A lone brace is not valid JSON, so loading the session must fail.
        File(app.filesDir, "session.json").writeText("{")
        reset.after()
        // Recreating the application and a new view model simulates the restart that must report
        // the load failure.
        app.onCreate()
        val fresh = PhotoEditorViewModel(app)
        until("recuperación") { fresh.message.value != null }
        assertEquals("No se pudo recuperar la sesión anterior. Conserva los resultados antes de importar de nuevo.", fresh.message.value)
    }
}
