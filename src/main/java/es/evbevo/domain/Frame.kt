package es.evbevo.domain

/** Tipos de marco disponibles: el marco decide qué formato de salida se usa. */
enum class Frame(val label: String) {
    /**
     * The only frame that crops, and the only one using zoom and offsets.
     */
    SQUARE("Cuadrado 1:1"),

    /** Conserva la proporción del original. */
    ORIGINAL("Proporción original · recomendada"),

    /** Cuadrado sin deformar: la foto se encaja entera en el cuadrado;
     *  la zona sobrante es margen, no imagen. */
    CONTAIN("Cuadrado sin recortar")
}
