/*
 * Draws a source bitmap onto a new black sRGB canvas of the output size, at the rectangle that
 * CropEngine.placement computes from logicalSource, output and settings. logicalSource defaults to
 * the bitmap's pixel size, and the whole source is always scaled into the placement rectangle. The
 * new bitmap is recycled if drawing throws.
 */
package es.evbevo.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.RectF
import es.evbevo.domain.CropEngine
import es.evbevo.domain.Dimensions
import es.evbevo.domain.Settings

class ImageProcessor {
    fun render(
        source: Bitmap,
        output: Dimensions,
        settings: Settings,
        logicalSource: Dimensions = Dimensions(source.width, source.height),
    ): Bitmap {
        val result = Bitmap.createBitmap(
            output.width, output.height, Bitmap.Config.ARGB_8888, true,
            ColorSpace.get(ColorSpace.Named.SRGB)
        )
        return try {
            val p = CropEngine.placement(logicalSource, output, settings)
            Canvas(result).apply {
                drawColor(Color.BLACK)
                // With a null source rectangle the whole bitmap is scaled into the placement.
                // Anything outside the canvas is clipped, and uncovered areas stay black.
                drawBitmap(
                    source, null, RectF(p.x, p.y, p.x + p.width, p.y + p.height),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
            }
            result
        } catch (failure: Throwable) {
            result.recycle()
            throw failure
        }
    }
}
