/*
 * Immutable settings whose constructor rejects unsupported values.
 */
package es.evbevo.domain

data class Settings(
  val frame: Frame = Frame.SQUARE,
  val side: Int = 2048,
  val maxMb: Int = 5,
  val quality: Int = 93,
  val upscale: Boolean = false,
  val zoom: Float = 1f,
  val offsetX: Float = 0f,
  val offsetY: Float = 0f,
) {
  /**
   * require throws IllegalArgumentException, so no invalid Settings can be built, not even through
   * copy().
   */
  init {
    require(side in listOf(2048, 1600, 1200, 1024))
    require(maxMb in listOf(5, 3, 2, 1))
    require(quality in 48..100)
    require(zoom.isFinite() && zoom in 1f..3f)
    require(offsetX.isFinite() && offsetY.isFinite())
  }

  /**
   * Uses decimal megabytes, so a maxMb of 5 gives 5,000,000 bytes; the Long literal makes the
   * multiplication happen in Long.
   */
  val limitBytes: Long get() = maxMb * 1_000_000L
}
