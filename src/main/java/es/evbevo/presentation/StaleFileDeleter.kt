/*
 * Deletes every listed path from disk, ignoring each delete's result.
 */
package es.evbevo.presentation

import java.io.File

fun deleteStaleFiles(stale: List<String>) = stale.forEach { File(it).delete() }
