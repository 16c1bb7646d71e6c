/*
 * Holds the scaled image size and its top-left offset in the output, as computed by
 * CropEngine.placement.
 */
package es.evbevo.domain

/**
 * With SQUARE, x and y are zero or negative (the image overflows the frame); with the other
 * frames, the image is centred and may leave margins.
 */
data class Placement(val width: Float, val height: Float, val x: Float, val y: Float)
