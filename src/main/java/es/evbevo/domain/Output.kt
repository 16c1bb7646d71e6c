package es.evbevo.domain

/**
 * Attached to a Photo as its result, which is null until set.
 */
data class Output(
    val file: String,
    val dimensions: Dimensions,
    val bytes: Long,
    /** Calidad JPEG realmente usada. */
    val quality: Int,
    val applied: Settings
)
