package es.evbevo.domain

/** Orientación EXIF -> intercambio de ejes. */
object ExifOrientation {
    /** 5, 6, 7 y 8 rotan 90 o 270 grados: el ancho físico es la altura
     *  lógica y viceversa. */
    fun swapsAxes(value: Int): Boolean = value in 5..8

    /** Dimensiones lógicas de una imagen de píxeles (w, h) con esa orientación. */
    fun dimensions(w: Int, h: Int, value: Int): Dimensions =
        if (swapsAxes(value)) Dimensions(h, w) else Dimensions(w, h)
}
