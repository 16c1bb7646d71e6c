package es.evbevo.domain

/** @param persistent si se concedió acceso persistente al URI. */
data class Photo(
    val id: String,
    val uri: String,
    val name: String,
    /** Dimensiones del original; null si no se conocen. */
    val original: Dimensions?,
    val bytes: Long,
    val mime: String,
    /** Huella del contenido del archivo. */
    val digest: String,
    val persistent: Boolean,
    /** Ajustes propios de esta imagen; null = usa los globales. */
    val own: Settings? = null,
    val phase: Phase = Phase.PENDING,
    val error: String? = null,
    val result: Output? = null,
    /** Pasó por la revisión manual. */
    val reviewed: Boolean = false
)
