package es.evbevo.domain

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Motor de recorte puro.
 *
 *  Tamaño final y posición de la imagen se calculan a partir de los
 *  ajustes, sin tocar Android.
 *
 *  Solo con "Cuadrado sin recortar" quedan márgenes alrededor de la imagen. */
object CropEngine {

    /**
     * side defaults to settings.side. The result is never below 1×1.
     */
    fun dimensions(source: Dimensions, settings: Settings, side: Int = settings.side): Dimensions = when (settings.frame) {
        Frame.ORIGINAL, Frame.CONTAIN -> {
            val longest = maxOf(source.width, source.height)
            // Without upscale the output never exceeds the source's longest side.
            val l = if (settings.upscale) side else side.coerceAtMost(longest)
            // ORIGINAL conserva la proporción; CONTAIN sale siempre cuadrado.
            if (settings.frame == Frame.ORIGINAL) sized(source, l)
            else l.coerceAtLeast(1).let { Dimensions(it, it) }
        }
        Frame.SQUARE -> {
            // Zoom shrinks the usable crop. For example, 4000×3000 at zoom 1.5 gives a base of
            // 2000.
            val base = floor(minOf(source.width, source.height) / settings.zoom).toInt()
            val s = (if (settings.upscale) side else side.coerceAtMost(base)).coerceAtLeast(1)
            Dimensions(s, s)
        }
    }

    /** Conserva la proporción del original con el lado mayor indicado. */
    private fun sized(source: Dimensions, longest: Int): Dimensions {
        val l = longest.coerceAtLeast(1)
        return if (source.width >= source.height)
            // For example, 4000×3000 with a longest side of 1000 gives 1000×750.
            Dimensions(l, max(1, (l.toDouble() * source.height / source.width).roundToInt()))
        else Dimensions(max(1, (l.toDouble() * source.width / source.height).roundToInt()), l)
    }

    fun placement(source: Dimensions, output: Dimensions, settings: Settings): Placement {
        val fitW = output.width.toFloat() / source.width
        val fitH = output.height.toFloat() / source.height
        // SQUARE covers the output and then applies zoom, while the other frames fit the whole
        // image. For example, 4000×3000 into 1000×1000 gives a scale of 0.333 and a width of
        // 1333.3.
        val scale = if (settings.frame == Frame.SQUARE) max(fitW, fitH) * settings.zoom else min(fitW, fitH)
        val width = source.width * scale
        val height = source.height * scale
        val centeredX = (output.width - width) / 2f
        val centeredY = (output.height - height) / 2f
        // Fuera de SQUARE el desplazamiento no se aplica: la imagen queda centrada.
        val x = if (settings.frame == Frame.SQUARE)
            (centeredX + settings.offsetX * output.width).coerceIn(output.width - width, 0f) else centeredX
        val y = if (settings.frame == Frame.SQUARE)
            (centeredY + settings.offsetY * output.height).coerceIn(output.height - height, 0f) else centeredY
        return Placement(width, height, x, y)
    }

    /** Los ajustes con el desplazamiento ajustado a los límites. */
    fun normalized(source: Dimensions, settings: Settings): Settings {
        val output = dimensions(source, settings)
        val p = placement(source, output, settings)
        // This is the offset left after clamping. Outside SQUARE it is 0, so normalized resets the
        // offsets there.
        val dx = p.x - (output.width - p.width) / 2f
        val dy = p.y - (output.height - p.height) / 2f
        return settings.copy(offsetX = dx / output.width, offsetY = dy / output.height)
    }
}
