@file:JvmName("SessionStoreKt")

package es.evbevo.data

import es.evbevo.domain.Dimensions
import es.evbevo.domain.Frame
import es.evbevo.domain.Photo
import es.evbevo.domain.Session
import es.evbevo.domain.Settings
import es.evbevo.domain.exportName
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * "metadata" is a fixed marker; settings() never reads it back.
 */
fun Settings.json() = JSONObject().put("frame", frame.name).put("side", side).put("maxMb", maxMb).put("quality", quality).put("upscale", upscale).put("zoom", zoom).put("offsetX", offsetX).put("offsetY", offsetY).put("metadata", "strip_all_including_gps")
fun JSONObject.settings() = Settings(Frame.valueOf(getString("frame")), getInt("side"), getInt("maxMb"), getInt("quality"), getBoolean("upscale"), getDouble("zoom").toFloat(), getDouble("offsetX").toFloat(), getDouble("offsetY").toFloat())
fun Dimensions.json() = JSONObject().put("width", width).put("height", height)
fun JSONObject.dimensions() = Dimensions(getInt("width"), getInt("height"))
/**
 * With privateData false, file, uri, digest and persistent are left out. exportedName comes from
 * the list position, so reordering photos changes it.
 */
fun Photo.json(privateData: Boolean, index: Int) = JSONObject().put("id", id).put("framingConfirmed", reviewed).put("originalName", name).put("originalDimensions", original?.json()).put("originalBytes", bytes).put("mime", mime).put("status", phase.name).put("error", error ?: JSONObject.NULL).put("exportedName", if (result != null) exportName(index) else JSONObject.NULL).put("override", own?.json()).also { json -> result?.let { json.put("finalDimensions", it.dimensions.json()).put("finalBytes", it.bytes).put("quality", it.quality).put("configuration", it.applied.json()); if (privateData) json.put("file", it.file) } }.also { if (privateData) it.put("uri", uri).put("digest", digest).put("persistent", persistent) }
fun Session.signature(): String {
  // startedAt, finishedAt and private fields are excluded, so the hash follows only settings and
  // public photo data, in list order; output is 64 lowercase hex characters.
  val root = JSONObject().put("global", global.json()).put("photos", JSONArray(photos.mapIndexed { index, photo -> photo.json(false, index) }))
  return MessageDigest.getInstance("SHA-256").digest(root.toString().toByteArray()).joinToString("") { "%02x".format(it) }
}
