package es.evbevo

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import es.evbevo.AppTest.Companion.DOCS
import es.evbevo.domain.Frame
import es.evbevo.domain.Phase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The jobs that the user drives from the screen's own controls. */
class ScreenTest : AppTest() {
    private fun preview(text: String) = until("vista previa") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun importFromThePicker() {
        val photo = jpeg("photos/a.jpg", 400, 300)
        File(Documents.root(app), "photos/a.jpg").copyTo(File(Documents.root(app), "photos/copia.jpg"))
        File(Documents.root(app), "photos/roto.jpg").writeText("no es un JPEG")
        click("Importar fotos")
        answer(photo, DocumentsContract.buildDocumentUri(DOCS, "photos/copia.jpg"), DocumentsContract.buildDocumentUri(DOCS, "photos/roto.jpg"))
        until("importación") { !vm.busy.value && photos.size == 2 }
        assertEquals(listOf(Phase.PENDING, Phase.FAILED), photos.map { it.phase })
        assertEquals("Archivo corrupto o formato no compatible con este Android.", photos[1].error)
        assertEquals("Importación terminada. 1 duplicados omitidos.", vm.message.value)
        compose.onNodeWithText("Importación terminada. 1 duplicados omitidos.").assertExists()
        vm.import(listOf(Uri.fromFile(File(Documents.root(app), "photos/a.jpg"))))
        until("rechazo") { !vm.busy.value }
        assertEquals("Selecciona un documento o fotografía del dispositivo.", vm.message.value)
        assertEquals(2, photos.size)
    }

    @Test
    fun globalSettingsToSelectionAndAll() {
        import(jpeg("photos/a.jpg", 400, 300), jpeg("photos/b.jpg", 300, 400))
        vm.select(photos[1].id)
        click(Frame.ORIGINAL.label); click("1600 px"); click("2 MB"); click("Ampliar si el original es menor")
        click("Aplicar a la selección")
        until("ajustes") { !vm.busy.value }
        assertNull(photos[0].own)
        assertEquals(listOf(Frame.ORIGINAL, 1600, 2, true), photos[1].own!!.let { listOf(it.frame, it.side, it.maxMb, it.upscale) })
        click("1024 px"); click("Aplicar a todas")
        until("ajustes") { !vm.busy.value }
        assertEquals(1024, vm.session.value.global.side)
        assertEquals(1600, photos[1].own!!.side)
        click("Sobrescribir ajustes individuales"); click("Aplicar a todas")
        until("ajustes") { !vm.busy.value }
        assertNull(photos[1].own)
    }

    @Test
    fun frameConfirmAndReviewNext() {
        import(jpeg("photos/a.jpg", 600, 400), jpeg("photos/b.jpg", 400, 300))
        preview("Cuadrado 1:1 · 400×400 px · zoom 1.00")
        compose.onNodeWithContentDescription("Vista previa del encuadre").performScrollTo().performTouchInput {
            pinch(center - Offset(10f, 0f), center - Offset(100f, 0f), center + Offset(10f, 0f), center + Offset(100f, 0f))
        }
        until("edición") { (photos[0].own?.zoom ?: 1f) > 1f }
        assertFalse(photos[0].reviewed)
        click("Usar ajustes globales")
        until("ajustes globales") { photos[0].own == null && !vm.busy.value }
        click("Confirmar encuadre")
        until("confirmación") { photos[0].reviewed && !vm.busy.value }
        assertEquals(photos[1].id, vm.active.value)
        // A change taken back within the debounce leaves the confirmed photo as it is.
        vm.session.value.global.let { vm.edit(photos[0].id, it.copy(zoom = 2f)); vm.edit(photos[0].id, it) }
        click("a.jpg")
        preview("Cuadrado 1:1 · 400×400 px · zoom 1.00")
        click("Revisar siguiente")
        assertEquals(photos[1].id, vm.active.value)
        click("Confirmar encuadre")
        until("confirmación") { photos[1].reviewed && !vm.busy.value }
        assertNull(vm.active.value)
        compose.onNodeWithText("Todos los encuadres están confirmados. Ya puedes procesar y descargar el grupo.").assertExists()
    }

    @Test
    fun removeSelected() {
        processed(jpeg("photos/a.jpg", 400, 300), jpeg("photos/b.jpg", 300, 200))
        val results = photos.map { File(it.result!!.file) }
        assertEquals(2, app.contentResolver.persistedUriPermissions.size)
        photos.forEach { vm.select(it.id) }
        click("Quitar seleccionadas")
        until("retirada") { photos.isEmpty() && !vm.busy.value }
        assertTrue(results.none { it.exists() })
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
    }

    @Test
    fun oneResultOpenShareAndGallery() {
        processed(jpeg("photos/a.jpg", 400, 300))
        val result = File(photos[0].result!!.file)
        click("a.jpg")
        preview("Cuadrado 1:1 · 300×300 px · zoom 1.00")
        click("Abrir JPEG")
        until("visor") { !vm.busy.value }
        val view = started()
        assertEquals(Intent.ACTION_VIEW to "image/jpeg", view.action to view.type)
        assertTrue(bytes(view.data!!).contentEquals(result.readBytes()))
        click("Compartir JPEG")
        until("compartir") { !vm.busy.value }
        assertTrue(bytes(streams(started()).single()).contentEquals(result.readBytes()))
        click("Guardar en galería")
        until("galería") { !vm.busy.value }
        assertEquals("Guardado en Galería · Pictures/EvbeVo", vm.message.value)
        val row = Media.rows.single()
        assertEquals("Pictures/EvbeVo" to 0, row.getAsString(MediaStore.Images.Media.RELATIVE_PATH) to row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertTrue(File(app.cacheDir, "media-0").readBytes().contentEquals(result.readBytes()))
    }

    @Test
    fun shareSelectedOrAllFinished() {
        processed(jpeg("photos/a.jpg", 400, 300), jpeg("photos/b.jpg", 300, 200))
        click("Compartir seleccionadas")
        until("compartir") { !vm.busy.value }
        assertEquals(2, streams(started()).size)
        vm.select(photos[1].id)
        click("Compartir seleccionadas")
        until("compartir") { !vm.busy.value }
        assertTrue(bytes(streams(started()).single()).contentEquals(File(photos[1].result!!.file).readBytes()))
    }
}
