package es.evbevo.domain

/** Fase del trabajo asociada a una foto en la cola. */
enum class Phase(val label: String) {
    /**
     * A new Photo starts in this phase by default.
     */
    PENDING("Pendiente"),
    RUNNING("Procesando"),
    DONE("Completada"),
    FAILED("Fallida"),
    CANCELLED("Cancelada")
}
