/*
 * Builds a Photo record for a content URI the user picked. The name and size come from the
 * provider, and the code tries to take a persistable read grant. It hashes the full content with
 * SHA-256, then reads the bounds to get the MIME type and orientation-adjusted dimensions. Errors
 * in the hashing and bounds stage become a FAILED photo with a friendly message, while
 * cancellation is rethrown.
 */
package es.evbevo.data

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import es.evbevo.domain.Dimensions
import es.evbevo.domain.ExifOrientation
import es.evbevo.domain.Phase
import es.evbevo.domain.Photo
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ImageMetadataReader(private val context: Context) {
    suspend fun read(uri: Uri): Photo = withContext(Dispatchers.IO) {
        // Non-content URIs throw before any I/O, so no Photo is returned for them.
        require(uri.scheme == "content") { "Selecciona un documento o fotografía del dispositivo." }
        val resolver = context.contentResolver
        var displayName = "fotografia"
        var bytes = -1L
        // The defaults stay when the query returns null, no row, or null columns.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    displayName = cursor.getString(0) ?: displayName
                    if (!cursor.isNull(1)) bytes = cursor.getLong(1)
                }
            }
        // persistent is false when the provider refuses a persistable grant by throwing
        // SecurityException.
        val persistent = try {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            true
        } catch (e: SecurityException) {
            false
        }

        var dimensions: Dimensions? = null
        var mime = resolver.getType(uri) ?: "image/*"
        var failure: String? = null
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            var total = 0L
            // Reads in 64 KiB chunks and checks cancellation on each chunk, so large files can be
            // abandoned midway.
            resolver.openInputStream(uri)!!.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    total += read
                }
            }
            // The counted length replaces the provider's SIZE once the whole stream has been read.
            bytes = total
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth > 0 && bounds.outHeight > 0) {
                "Archivo corrupto o formato no compatible con este Android."
            }
            mime = bounds.outMimeType ?: mime
            // Raw bounds and the EXIF orientation go to ExifOrientation.dimensions, so original
            // reflects both.
            dimensions = ExifOrientation.dimensions(
                bounds.outWidth, bounds.outHeight, ImageLoader(context).orientation(uri)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After a failure, dimensions may stay null and bytes may still hold the provider's
            // size.
            failure = friendlyError(e)
        }

        // On failure the URI string is stored as digest instead of a partial hash. The name keeps
        // only the text after the last '/' or '\' and is capped at 200 characters, so "a/b\c.jpg"
        // becomes "c.jpg".
        Photo(
            id = UUID.randomUUID().toString(),
            uri = uri.toString(),
            name = displayName.substringAfterLast('/').substringAfterLast('\\').take(200),
            original = dimensions,
            bytes = bytes,
            mime = mime,
            digest = failure?.let { uri.toString() }
                ?: digest.digest().joinToString("") { "%02x".format(it) },
            persistent = persistent,
            phase = if (failure == null) Phase.PENDING else Phase.FAILED,
            error = failure,
        )
    }
}
