/*
 * Turns an imported photo into a JPEG under the app's results directory that fits the byte limit
 * in the settings. process loads one preview bitmap, then for each attempt renders a candidate at
 * the current longest side and passes an encoder lambda to QualitySearch.best. A non-null result
 * is written to a temporary file, checked by verify, and renamed to the final path. A null result
 * shrinks the side and tries again. On success or on any thrown error, including cancellation, the
 * preview is recycled and the temporary file is deleted.
 */
package es.evbevo.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import es.evbevo.domain.CropEngine
import es.evbevo.domain.Dimensions
import es.evbevo.domain.Frame
import es.evbevo.domain.Output
import es.evbevo.domain.Photo
import es.evbevo.domain.QualitySearch
import es.evbevo.domain.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class JpegOptimizer(private val context: Context) {
    suspend fun process(photo: Photo, s: Settings): Output = withContext(Dispatchers.Default) {
        // Without the original dimensions no target size can be computed, so processing stops
        // here.
        val source = photo.original ?: error("No se conocen las dimensiones; vuelve a importar la fotografía.")
        val target = CropEngine.dimensions(source, s)
        val loader = ImageLoader(context)
        // For square frames the preview is loaded larger by the zoom factor and cropped. For
        // example, a 1000x800 target with zoom 1.5 loads at 1500.
        val preview = loader.load(
            uri = Uri.parse(photo.uri),
            target = ceil(max(target.width, target.height) * if (s.frame == Frame.SQUARE) s.zoom else 1f).toInt(),
            crop = s.frame == Frame.SQUARE
        )
        val directory = File(context.filesDir, "results").apply { mkdirs() }
        val output = File(directory, "${photo.id}.jpg")
        val temp = File(directory, "${photo.id}.part")
        try {
            var side = max(target.width, target.height)
            // Allows at most 12 sizes before giving up.
            repeat(12) {
                // Checking cancellation between attempts lets the CancellationException reach the
                // catch below, which does the cleanup.
                currentCoroutineContext().ensureActive()
                val dimensions = CropEngine.dimensions(source, s, side)
                val candidate = ImageProcessor().render(preview, dimensions, s, source)
                val result = try {
                    QualitySearch.best(s.quality, s.limitBytes, {
                        currentCoroutineContext().ensureActive()
                        ByteArrayOutputStream().use { out ->
                            check(candidate.compress(Bitmap.CompressFormat.JPEG, it, out)) { "Falló la codificación JPEG." }
                            out.toByteArray()
                        }
                    }, { it.size.toLong() })
                } finally {
                    // The candidate is freed whether the search found bytes or threw.
                    candidate.recycle()
                }
                if (result != null) {
                    currentCoroutineContext().ensureActive()
                    // Writing to the .part file first means the final name only ever receives
                    // bytes that passed verify.
                    FileOutputStream(temp).use { it.write(result.first) }
                    verify(temp, dimensions, s.limitBytes)
                    currentCoroutineContext().ensureActive()
                    if (!temp.renameTo(output)) error("No se pudo finalizar el JPEG.")
                    preview.recycle()
                    temp.delete()
                    return@withContext Output(
                        output.absolutePath,
                        dimensions,
                        output.length(),
                        result.second,
                        s,
                    )
                }
                // Each failure cuts the side by 18%, for example 2000, then 1640, then 1345. The
                // side never goes below 1.
                side = (side * 0.82).roundToInt().coerceAtLeast(1)
            }
            error("No se pudo cumplir el límite de ${s.maxMb} MB.")
        } catch (error: Throwable) {
            preview.recycle()
            temp.delete()
            throw error
        }
    }

    /**
     * Throws if the size is outside 1..limit, the header is not JPEG or has other dimensions, a
     * 1/8-scale decode fails, or GPS latitude or longitude tags are present.
     */
    @Throws(IOException::class)
    fun verify(file: File, expected: Dimensions, limit: Long) {
        require(file.length() in 1..limit) { "El archivo no cumple el límite de peso." }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills the MIME type, width and height without allocating pixels.
        BitmapFactory.decodeFile(file.path, bounds)
        check(bounds.outMimeType == "image/jpeg" && bounds.outWidth == expected.width && bounds.outHeight == expected.height) {
            "JPEG inválido o dimensiones incorrectas."
        }
        val options = BitmapFactory.Options().apply { inSampleSize = 8 }
        val decoded = BitmapFactory.decodeFile(file.path, options) ?: error("JPEG no decodificable.")
        decoded.recycle()
        val exif = ExifInterface(file)
        check(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null && exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) == null) { "El JPEG contiene GPS." }
    }
}
