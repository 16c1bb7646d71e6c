package es.evbevo

import es.evbevo.data.friendlyError
import es.evbevo.domain.CropEngine
import es.evbevo.domain.Dimensions
import es.evbevo.domain.Frame
import es.evbevo.domain.Placement
import es.evbevo.domain.QualitySearch
import es.evbevo.domain.Settings
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on. */
class RulesTest {
    private val landscape = Dimensions(4000, 3000)

    @Test
    fun cropSizesPerFrame() {
        assertEquals(Dimensions(2000, 2000), CropEngine.dimensions(landscape, Settings(zoom = 1.5f)))
        assertEquals(Dimensions(2048, 2048), CropEngine.dimensions(landscape, Settings(zoom = 1.5f, upscale = true)))
        assertEquals(Dimensions(1024, 768), CropEngine.dimensions(landscape, Settings(frame = Frame.ORIGINAL, side = 1024)))
        assertEquals(Dimensions(768, 1024), CropEngine.dimensions(Dimensions(3000, 4000), Settings(frame = Frame.ORIGINAL, side = 1024)))
        assertEquals(Dimensions(800, 600), CropEngine.dimensions(Dimensions(800, 600), Settings(frame = Frame.ORIGINAL)))
        assertEquals(Dimensions(800, 800), CropEngine.dimensions(Dimensions(800, 600), Settings(frame = Frame.CONTAIN)))
        assertEquals(Dimensions(2048, 2048), CropEngine.dimensions(Dimensions(800, 600), Settings(frame = Frame.CONTAIN, upscale = true)))
    }

    @Test
    fun placementAndOffsetsPerFrame() {
        val square = Dimensions(1000, 1000)
        assertEquals(Placement(1000f, 750f, 0f, 125f), CropEngine.placement(landscape, square, Settings(frame = Frame.CONTAIN)))
        val panned = Settings(offsetX = 1f, offsetY = -1f)
        val p = CropEngine.placement(landscape, square, panned)
        assertEquals(listOf(1333.3f, 1000f, 0f, 0f), listOf(p.width, p.height, p.x, p.y).map { Math.round(it * 10) / 10f })
        val normalized = CropEngine.normalized(landscape, panned)
        assertEquals(0.1667f, Math.round(normalized.offsetX * 10000) / 10000f)
        assertEquals(0f, normalized.offsetY)
        assertEquals(0f to 0f, CropEngine.normalized(landscape, panned.copy(frame = Frame.ORIGINAL)).let { it.offsetX to it.offsetY })
    }

    @Test
    fun qualitySearchTakesTheHighestThatFits() {
        val tried = mutableListOf<Int>()
        val search = { limit: Long -> runBlocking { QualitySearch.best(90, limit, { q: Int -> tried += q; q }, { it * 10L }) } }
        assertEquals(90 to 90, search(900))
        tried.clear()
        assertEquals(61 to 61, search(615))
        assertTrue(tried.size <= 8)
        assertNull(search(5))
    }

    @Test
    fun settingsBounds() {
        listOf({ Settings(side = 1000) }, { Settings(maxMb = 4) }, { Settings(quality = 47) }, { Settings(quality = 101) },
            { Settings(zoom = 3.5f) }, { Settings(offsetX = Float.NaN) }).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        assertEquals(2_000_000L, Settings(maxMb = 2).limitBytes)
    }

    @Test
    fun friendlyErrorTexts() {
        assertEquals("Android ha retirado el acceso al original. Vuelve a seleccionarlo.", friendlyError(SecurityException("x")))
        assertEquals("El original o destino ya no está disponible. Vuelve a seleccionarlo.", friendlyError(FileNotFoundException("/a")))
        assertEquals("Error de lectura o escritura. Comprueba el archivo y el espacio disponible.", friendlyError(IOException()))
        assertEquals("No se pudo acceder a la fotografía o destino seleccionado.", friendlyError(IllegalStateException("content://x")))
        assertEquals("No se pudo procesar la fotografía.", friendlyError(IllegalStateException()))
        assertEquals("Elige una carpeta.", friendlyError(IllegalStateException("Elige una carpeta.")))
    }
}
