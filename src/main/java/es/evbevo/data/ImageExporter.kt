package es.evbevo.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Locale.ROOT keeps digits ASCII; calls within one second give equal names.
 */
fun datedName(prefix: String, extension: String) = prefix + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date()) + "." + extension
