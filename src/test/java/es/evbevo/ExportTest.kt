package es.evbevo

import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.IntentCompat
import androidx.exifinterface.media.ExifInterface
import es.evbevo.AppTest.Companion.DOCS
import es.evbevo.domain.Phase
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Exports of a session with two finished photos and a failed one. */
class ExportTest : AppTest() {
    private val documents get() = Documents.root(app)

    private fun session() {
        val gone = jpeg("photos/c.jpg", 200, 200)
        import(jpeg("photos/a.jpg", 400, 300), jpeg("photos/b.jpg", 300, 200), gone)
        File(documents, "photos/c.jpg").delete()
        confirmAll()
        runWork { vm.process() }
        assertEquals(listOf(Phase.DONE, Phase.DONE, Phase.FAILED), photos.map { it.phase })
    }

    private fun result(index: Int) = File(photos[index].result!!.file).readBytes()

    @Test
    fun folderExportNamesByPosition() {
        session()
        File(documents, "salida").mkdirs()
        File(documents, "salida/foto_001.jpg").writeText("ya estaba")
        runWork("exports") {
            click("Exportar a carpeta")
            answer(DocumentsContract.buildTreeDocumentUri(DOCS, "salida"))
        }
        assertEquals(listOf("foto_001.jpg", "foto_001_1.jpg", "foto_002.jpg"), File(documents, "salida").list()!!.sorted())
        assertEquals("ya estaba", File(documents, "salida/foto_001.jpg").readText())
        assertTrue(File(documents, "salida/foto_001_1.jpg").readBytes().contentEquals(result(0)))
        assertTrue(File(documents, "salida/foto_002.jpg").readBytes().contentEquals(result(1)))
        awaitMessage("2 JPEG guardados en la carpeta elegida.")
    }

    @Test
    fun zipExportToTheChosenDocument() {
        session()
        runWork("exports") {
            click("Guardar ZIP")
            answer(DocumentsContract.buildDocumentUri(DOCS, "lote.zip"))
        }
        awaitMessage("ZIP guardado en la ubicación elegida.")
        ZipFile(File(documents, "lote.zip")).use { zip ->
            assertEquals(listOf("foto_001.jpg", "foto_002.jpg", "manifest.json"), zip.entries().toList().map { it.name })
            assertTrue(zip.getInputStream(zip.getEntry("foto_002.jpg")).readBytes().contentEquals(result(1)))
            assertNull(ExifInterface(zip.getInputStream(zip.getEntry("foto_001.jpg"))).getAttribute(ExifInterface.TAG_GPS_LATITUDE))
            val manifest = JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText())
            val listed = manifest.getJSONArray("photos")
            assertEquals(3, listed.length())
            assertEquals(listOf("DONE", "DONE", "FAILED"), (0 until 3).map { listed.getJSONObject(it).getString("status") })
            assertEquals(2048, listed.getJSONObject(2).getJSONObject("configuration").getInt("side"))
            assertTrue((0 until 3).none { listed.getJSONObject(it).has("uri") || listed.getJSONObject(it).has("file") })
        }
        assertTrue(File(app.cacheDir, "shares").listFiles()!!.none { it.extension == "part" })
    }

    @Test
    fun preparedZipSharedWhileTheSessionMatches() {
        session()
        runWork("exports") { click("Preparar ZIP") }
        until("ZIP preparado") { vm.preparedZip.value != null }
        val zip = vm.preparedZip.value!!
        click("Compartir ZIP")
        until("compartir") { !vm.busy.value }
        val chooser = started()
        assertEquals("application/zip", IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertTrue(bytes(streams(chooser).single()).contentEquals(zip.readBytes()))
        vm.remove(setOf(photos[2].id))
        until("retirada") { !vm.busy.value }
        assertNull(vm.preparedZip.value)
        compose.onNodeWithText("Compartir ZIP").assertDoesNotExist()
        runWork("exports") { click("Preparar ZIP") }
        until("ZIP preparado") { vm.preparedZip.value != null && !vm.exporting.value }
        click("a.jpg")
        click("Ajustes propios")
        until("ajustes propios") { !vm.busy.value && photos[0].own != null }
        assertNull(vm.preparedZip.value)
        compose.onNodeWithText("Compartir ZIP").assertDoesNotExist()
    }

    @Test
    fun exportWithoutResultsFails() {
        import(jpeg("photos/a.jpg", 400, 300))
        runWork("exports") { vm.export("shareZip") }
        awaitMessage("No hay resultados válidos.")
        assertNull(vm.preparedZip.value)
    }
}
