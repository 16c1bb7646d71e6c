package es.evbevo.domain

/** Ajustes efectivos: el propio o el global si no tiene. */
fun effective(photo: Photo, global: Settings): Settings = photo.own ?: global

/** Nombre de salida: correlativo por posición, 001, 002, … */
fun exportName(index: Int): String = "foto_${(index + 1).toString().padStart(3, '0')}.jpg"
