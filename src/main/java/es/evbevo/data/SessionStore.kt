/*
 * Keeps a photo-processing session in session.json in app storage and mirrors it in a StateFlow.
 * load rebuilds the photos from JSON and downgrades states that can no longer hold after a
 * restart. update runs a transform under a mutex, writes the whole session through AtomicFile, and
 * publishes the new state only after the write succeeds; photo narrows that to one photo by id.
 * The extension functions convert settings, dimensions and photos to JSON and back, and signature
 * hashes the session without its private fields.
 */
package es.evbevo.data

import android.content.Context
import android.util.AtomicFile
import es.evbevo.domain.Dimensions
import es.evbevo.domain.Frame
import es.evbevo.domain.Output
import es.evbevo.domain.Phase
import es.evbevo.domain.Photo
import es.evbevo.domain.Session
import es.evbevo.domain.Settings
import es.evbevo.domain.exportName
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
  private val file = AtomicFile(File(context.filesDir, "session.json"))
  private val mutex = Mutex()
  /**
   * Holds the last loaded or written session; update reads it inside the mutex, so each queued
   * update sees the result of the previous one.
   */
  val state = MutableStateFlow(Session())

  suspend fun load() = withContext(Dispatchers.IO) {
    mutex.withLock {
      // With no file yet, state keeps the default empty Session.
      if (!file.baseFile.exists()) return@withLock
      val root = JSONObject(file.openRead().bufferedReader().use { it.readText() })
      val photos = root.getJSONArray("photos")
      val restored = (0 until photos.length()).map { index ->
        val item = photos.getJSONObject(index)
        // Only photos that had a result were written with "file", so its absence means no Output.
        val result = if (item.has("file")) {
          Output(item.getString("file"), item.getJSONObject("finalDimensions").dimensions(), item.getLong("finalBytes"), item.getInt("quality"), item.getJSONObject("configuration").settings())
        } else null
        val phase = Phase.valueOf(item.getString("status"))
        Photo(
          item.getString("id"), item.getString("uri"), item.getString("originalName"), item.optJSONObject("originalDimensions")?.dimensions(), item.getLong("originalBytes"), item.getString("mime"), item.getString("digest"), item.getBoolean("persistent"), item.optJSONObject("override")?.settings(), when {
            // Nothing can still be running after a reload, so RUNNING becomes CANCELLED and gets
            // the resume message below.
            phase == Phase.RUNNING -> Phase.CANCELLED
            // DONE survives only if the output file still exists; a DONE photo whose file was
            // deleted goes back to PENDING and gets a null result.
            phase == Phase.DONE && result != null && File(result.file).isFile -> phase
            phase == Phase.DONE -> Phase.PENDING
            else -> phase
          }, when {
            phase == Phase.RUNNING -> "Interrumpida; puedes reanudar si el original sigue accesible."
            // An error saved as JSONObject.NULL reads back as the string "null", so it maps to
            // null just like an empty string.
            item.optString("error").let { it == "null" || it.isEmpty() } -> null
            else -> item.optString("error")
          }, result?.takeIf { File(it.file).isFile }, item.optBoolean("framingConfirmed", false))
      }
      // optLong yields 0 when startedAt or finishedAt is missing.
      state.value = Session(restored, root.getJSONObject("global").settings(), root.optLong("startedAt"), root.optLong("finishedAt"))
    }
  }

  suspend fun update(transform: (Session) -> Session) = withContext(Dispatchers.IO) {
    mutex.withLock {
      val next = transform(state.value)
      // Passing true to Photo.json includes uri, digest, persistent and file, which load needs to
      // restore the photo.
      val root = JSONObject().put("global", next.global.json()).put("startedAt", next.startedAt).put("finishedAt", next.finishedAt).put("photos", JSONArray(next.photos.mapIndexed { index, photo -> photo.json(true, index) }))
      val output = file.startWrite()
      try {
        output.write(root.toString().toByteArray())
        file.finishWrite(output)
        // Setting state only after finishWrite means a failed write leaves both the file and the
        // flow on the previous session.
        state.value = next
      } catch (error: Throwable) {
        // failWrite drops the partial file, and the error is rethrown to the caller.
        file.failWrite(output)
        throw error
      }
    }
  }

  /**
   * An id that matches no photo leaves the list unchanged, but the file is still rewritten.
   */
  suspend fun photo(id: String, transform: (Photo) -> Photo) = update { session -> session.copy(photos = session.photos.map { if (it.id == id) transform(it) else it }) }
}

fun Settings.json() = JSONObject().put("frame", frame.name).put("side", side).put("maxMb", maxMb).put("quality", quality).put("upscale", upscale).put("zoom", zoom).put("offsetX", offsetX).put("offsetY", offsetY).put("metadata", "strip_all_including_gps")
fun JSONObject.settings() = Settings(Frame.valueOf(getString("frame")), getInt("side"), getInt("maxMb"), getInt("quality"), getBoolean("upscale"), getDouble("zoom").toFloat(), getDouble("offsetX").toFloat(), getDouble("offsetY").toFloat())
fun Dimensions.json() = JSONObject().put("width", width).put("height", height)
fun JSONObject.dimensions() = Dimensions(getInt("width"), getInt("height"))
/**
 * exportedName depends only on the list index and is set only when a result exists; with
 * privateData false, uri, digest, persistent and file are left out.
 */
fun Photo.json(privateData: Boolean, index: Int) = JSONObject().put("id", id).put("framingConfirmed", reviewed).put("originalName", name).put("originalDimensions", original?.json()).put("originalBytes", bytes).put("mime", mime).put("status", phase.name).put("error", error ?: JSONObject.NULL).put("exportedName", if (result != null) exportName(index) else JSONObject.NULL).put("override", own?.json()).also { json -> result?.let { json.put("finalDimensions", it.dimensions.json()).put("finalBytes", it.bytes).put("quality", it.quality).put("configuration", it.applied.json()); if (privateData) json.put("file", it.file) } }.also { if (privateData) it.put("uri", uri).put("digest", digest).put("persistent", persistent) }
fun Session.signature(): String {
  val root = JSONObject().put("global", global.json()).put("photos", JSONArray(photos.mapIndexed { index, photo -> photo.json(false, index) }))
  // Each byte becomes two lowercase hex digits, giving a 64-character string.
  return MessageDigest.getInstance("SHA-256").digest(root.toString().toByteArray()).joinToString("") { "%02x".format(it) }
}
