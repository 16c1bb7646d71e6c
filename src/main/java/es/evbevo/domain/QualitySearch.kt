package es.evbevo.domain

/** Búsqueda de la calidad más alta cuyo resultado cabe.
 *
 *  Es búsqueda binaria, no una bajada de uno en uno. */
object QualitySearch {
    /**
     * Primero intenta la calidad inicial para conservar detalle.
     * Si no cabe, busca la mejor calidad que sí cabe.
     *
     * Devuelve:
     * - el objeto generado por la mejor calidad que cumple el límite;
     * - esa calidad.
     *
     * El tamaño real se mide después de codificar. Devuelve `null` si ni la
     * calidad más baja consigue entrar.
     */
    suspend fun <T> best(
        initial: Int,
        limit: Long,
        encode: suspend (quality: Int) -> T,
        size: (T) -> Long
    ): Pair<T, Int>? {
        val top = encode(initial)
        if (size(top) <= limit) return top to initial
        // Búsqueda binaria entre 1 e initial - 1.
        var low = 1
        // If initial is 1 or less, the range is empty and null is returned.
        var high = initial - 1
        var found: Pair<T, Int>? = null
        while (low <= high) {
            // Assumes size grows with quality. found keeps the highest fitting quality probed, and
            // 1..89 takes at most 7 encodes.
            val quality = (low + high) / 2
            val candidate = encode(quality)
            if (size(candidate) <= limit) {
                found = candidate to quality
                low = quality + 1
            } else {
                high = quality - 1
            }
        }
        return found
    }
}
