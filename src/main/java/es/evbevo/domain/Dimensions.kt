package es.evbevo.domain

/** Ancho y alto en píxeles. */
data class Dimensions(val width: Int, val height: Int)
