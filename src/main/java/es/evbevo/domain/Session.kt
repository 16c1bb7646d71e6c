/*
 * Immutable record of photos, one Settings value and start and finish times, all defaulted.
 */
package es.evbevo.domain

data class Session(
  val photos: List<Photo> = emptyList(),
  val global: Settings = Settings(),
  val startedAt: Long = 0,
  val finishedAt: Long = 0,
)
