/*
 * Copies a Session's processed photos out of app storage: into a cached ZIP, a picked document or
 * folder, the shared gallery, or a share Intent. Each path uses only photos in phase DONE that
 * have a result. Files are streamed through the cancellable copy helper, so cancellation stops a
 * write between 64 KiB chunks. save is the common sink: folder and gallery first create a
 * destination URI and then call it, and save removes that destination again if writing fails.
 */
package es.evbevo.data

import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import es.evbevo.domain.Phase
import es.evbevo.domain.Session
import es.evbevo.domain.effective
import es.evbevo.domain.exportName
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Manages exports of processed images, copying their bytes as streams. */
class ImageExporter(private val context: Context) {
    private val resolver = context.contentResolver

    /**
     * The archive is built under a random .part name and renamed only after the stream closes, so
     * a file with the final dated name is always complete. Any error, including cancellation,
     * deletes the .part and rethrows. At least one DONE photo with a result is required.
     */
    suspend fun zip(session: Session): File = withContext(Dispatchers.IO) {
        require(session.photos.any { it.phase == Phase.DONE && it.result != null }) { "No hay resultados válidos." }
        val dir = File(context.cacheDir, "shares").apply { mkdirs() }
        val file = File(dir, datedName("evbevo_lote_", "zip"))
        val part = File(dir, UUID.randomUUID().toString() + ".part")
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(part))).use { zip ->
                session.photos.forEachIndexed { index, photo ->
                    currentCoroutineContext().ensureActive()
                    val result = photo.result
                    // exportName receives the index in the full photo list, so entry names follow
                    // each photo's list position even when earlier photos are skipped.
                    if (result == null || photo.phase != Phase.DONE) return@forEachIndexed
                    // Each file is checked against its recorded dimensions and byte limit before
                    // it is added. If verify throws, the whole ZIP is discarded.
                    JpegOptimizer(context).verify(File(result.file), result.dimensions, result.applied.limitBytes)
                    zip.putNextEntry(ZipEntry(exportName(index)))
                    File(result.file).inputStream().use { it.copy(zip) }
                    zip.closeEntry()
                }
                zip.putNextEntry(ZipEntry("manifest.json"))
                val root = JSONObject().put("version", 1).put("globalConfiguration", session.global.json())
                // Unlike the image entries, the manifest lists every photo. Its configuration is
                // the one applied when a result exists, and otherwise the one effective from the
                // photo and the global settings.
                val photos = session.photos.mapIndexed { index, photo ->
                    photo.json(false, index).put(
                        "configuration",
                        photo.result?.applied?.json() ?: effective(photo, session.global).json(),
                    )
                }
                zip.write(root.put("photos", JSONArray(photos)).toString(2).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
            check(part.renameTo(file)) { "No se pudo finalizar el ZIP." }
        } catch (error: Throwable) {
            part.delete()
            throw error
        }
        part.delete()
        file
    }

    /**
     * Reads until read returns -1, checking for cancellation before each chunk. The output stream
     * is left open.
     */
    private suspend fun InputStream.copy(output: OutputStream) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            currentCoroutineContext().ensureActive()
            val count = read(buffer)
            if (count < 0) break
            output.write(buffer, 0, count)
        }
    }

    suspend fun save(source: File, destination: Uri) {
        withContext(Dispatchers.IO) {
            require(destination.scheme == ContentResolver.SCHEME_CONTENT) { "Destino no válido." }
            try {
                resolver.openOutputStream(destination, "wt").use { output ->
                    checkNotNull(output) { "No se puede escribir en el destino." }
                    source.inputStream().use { it.copy(output) }
                }
            } catch (error: Throwable) {
                // Best effort: remove the partially written document.
                try {
                    // Errors from this delete are swallowed so that the original write error is
                    // the one rethrown.
                    DocumentsContract.deleteDocument(resolver, destination)
                } catch (_: Exception) {
                }
                throw error
            }
        }
    }

    /**
     * Returns a summary message with the count of files written. A failure on one photo is
     * recorded with that photo's name and the loop continues, but cancellation is rethrown and
     * ends the loop.
     */
    suspend fun folder(session: Session, tree: Uri): String = withContext(Dispatchers.IO) {
        val root = checkNotNull(DocumentFile.fromTreeUri(context, tree)) { "Carpeta no válida." }
        var written = 0
        val errors = mutableListOf<String>()
        session.photos.forEachIndexed { index, photo ->
            val result = photo.result
            if (result == null || photo.phase != Phase.DONE) return@forEachIndexed
            try {
                var name = exportName(index)
                var suffix = 1
                // Finds a free name by adding a counter before .jpg. If base.jpg and base_1.jpg
                // both exist, the next name tried is base_2.jpg. The string is built with the
                // current suffix before also increments it.
                while (root.findFile(name) != null) name = exportName(index).removeSuffix(".jpg") + "_$suffix.jpg".also { suffix += 1 }
                val output = checkNotNull(root.createFile("image/jpeg", name)) { "No se puede crear el archivo." }
                save(File(result.file), output.uri)
                written += 1
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                errors += "${photo.name}: ${friendlyError(error)}"
            }
        }
        "$written JPEG guardados en la carpeta elegida." + if (errors.isEmpty()) "" else " Fallos de escritura: ${errors.joinToString()}"
    }

    suspend fun gallery(source: File): Uri = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, datedName("pokeparada_", "jpg"))
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/EvbeVo")
                // IS_PENDING 1 keeps the new entry hidden from other apps until it is reset to 0
                // after the copy.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            } else {
                @Suppress("DEPRECATION")
                val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EvbeVo").apply {
                    check(isDirectory || mkdirs()) { "No se puede crear la carpeta de galería." }
                }
                @Suppress("DEPRECATION")
                put(MediaStore.Images.Media.DATA, File(directory, datedName("pokeparada_", "jpg")).path)
            }
        }
        val destination = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) { "No se pudo crear el archivo en la galería." }
        try {
            save(source, destination)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); resolver.update(destination, values, null, null)
            }
            destination
        } catch (error: Throwable) {
            // A failed or cancelled copy removes the MediaStore row, so no partial entry remains.
            resolver.delete(destination, null, null); throw error
        }
    }

    /**
     * The authority packageName + ".files" must belong to a FileProvider configured to serve this
     * file, or getUriForFile throws.
     */
    fun uri(file: File): Uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)

    /**
     * One file gives ACTION_SEND with a single stream, and several give ACTION_SEND_MULTIPLE with
     * a list. The zip flag only changes the MIME type. The URIs also go into ClipData, so the
     * read-permission flag covers every one of them.
     */
    fun share(files: List<File>, zip: Boolean = false): Intent {
        require(files.isNotEmpty()) { "No hay imágenes procesadas seleccionadas." }
        val uris = ArrayList(files.map(::uri))
        val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
            .setType(if (zip) "application/zip" else "image/jpeg")
        if (uris.size == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.first()) else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        val clip = ClipData.newUri(resolver, "EvbeVo", uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        intent.setClipData(clip)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
}

/**
 * Uses Locale.ROOT so the digits are not localised. The timestamp resolves to one second, so calls
 * within the same second return the same name.
 */
fun datedName(prefix: String, extension: String) = prefix + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date()) + "." + extension
