/*
 * Decodes a content URI into an sRGB ARGB_8888 bitmap, reduced by a power-of-two sample size, then
 * turned upright using its EXIF orientation. A bounds-only decode first gives the pixel size,
 * which sets the sample size and a heap-budget check before the real decode. The stream is opened
 * again for the full decode and once more in orientation(), which ImageMetadataReader also calls.
 * Cancellation is checked between the costly steps, and the decoded bitmap is recycled if
 * orientation fails.
 */
package es.evbevo.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ImageLoader(private val context: Context) {
    suspend fun load(uri: Uri, target: Int, preview: Boolean = false, crop: Boolean = false): Bitmap =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Archivo corrupto o formato no compatible." }
            // With crop the shorter side is used, so that side is what must stay at or above
            // target.
            val maxSide = if (crop) minOf(bounds.outWidth, bounds.outHeight) else max(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // Doubles the sample while the side after the next halving still reaches target. For
            // 4000x3000 and target 1000 this gives 4 without crop (1000x750) and 2 with crop
            // (2000x1500). A side already below target keeps sample 1.
            while (maxSide / (sample * 2) >= target) sample *= 2
            // Previews are downsampled further, down to about twice the target size.
            if (preview) while (max(bounds.outWidth, bounds.outHeight) / sample > target * 2) sample *= 2
            // Integer division approximates the decoded size: 4000x3000 at sample 4 gives 750,000
            // pixels, or 9,000,000 estimated bytes.
            val projectedPixels = (bounds.outWidth.toLong() / sample) * (bounds.outHeight.toLong() / sample)
            val runtime = Runtime.getRuntime()
            // A heap under 512 MiB or fewer than 4 cores counts as constrained, so the budget
            // assumes one concurrent job instead of two.
            val constrained = runtime.maxMemory() < 512L * 1024L * 1024L || runtime.availableProcessors() < 4
            val activeJobs = if (constrained) 1 else 2
            // 70% of the max heap is split across the jobs and capped at 256 MiB. A 512 MiB heap
            // on 4 cores gives about 179 MiB per job.
            val budget = (runtime.maxMemory() * 0.70 / activeJobs).toLong().coerceAtMost(256L * 1024L * 1024L)
            // Rough estimate of 12 bytes per decoded pixel has to fit within this job's share of the heap.
            require(projectedPixels * 12L <= budget) { "Memoria insuficiente para este encuadre. Reduce resolución o zoom." }
            // Stops before the full decode if the job was cancelled during the bounds pass.
            currentCoroutineContext().ensureActive()
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
            }
            // A new stream is needed because the bounds pass used up the first one.
            val raw = resolver.openInputStream(uri)!!.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: throw IllegalStateException("No se pudo decodificar la fotografía.")
            // Everything after the decode runs here, so raw is recycled if cancellation, EXIF
            // reading or createBitmap throws.
            try {
                currentCoroutineContext().ensureActive()
                val matrix = Matrix()
                // Values not listed, such as normal or undefined, leave the identity matrix.
                when (orientation(uri)) {
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                    // postScale applies the mirror after the rotation, so the order of these two
                    // calls matters.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        matrix.setRotate(90f)
                        matrix.postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        matrix.setRotate(-90f)
                        matrix.postScale(-1f, 1f)
                    }
                }
                // With an identity matrix, createBitmap can return raw itself, which is why raw is
                // recycled only when a new bitmap came back.
                val oriented = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
                if (oriented !== raw) raw.recycle()
                oriented
            } catch (failure: Throwable) {
                raw.recycle()
                throw failure
            }
        }

    /**
     * IOException while reading EXIF falls back to normal orientation instead of failing the
     * caller.
     */
    fun orientation(uri: Uri): Int = try {
        context.contentResolver.openInputStream(uri)!!.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
        }
    } catch (e: IOException) {
        ExifInterface.ORIENTATION_NORMAL
    }
}
