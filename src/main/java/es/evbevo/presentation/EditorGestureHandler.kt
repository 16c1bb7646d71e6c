/*
 * Turns pinch and drag gestures into crop settings. Each transform event scales the stored zoom,
 * shifts the offsets and passes the result through CropEngine.normalized with the image dimensions
 * before writing it back to the shared settings state. Events are ignored while the handler is
 * disabled or the frame is not SQUARE.
 */
package es.evbevo.presentation

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import es.evbevo.domain.CropEngine
import es.evbevo.domain.Dimensions
import es.evbevo.domain.Frame
import es.evbevo.domain.Settings

class EditorGestureHandler(
    private val enabled: Boolean,
    private val dimensions: Dimensions?,
    private val settingsState: MutableState<Settings>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            if (!enabled) return@detectTransformGestures
            val current = settingsState.value
            if (current.frame != Frame.SQUARE) return@detectTransformGestures

            // Pan is stored as a fraction of the pointer area's size.
            val next = current.copy(
                zoom = (current.zoom * zoom).coerceIn(1f, 3f),
                offsetX = current.offsetX + pan.x / size.width,
                offsetY = current.offsetY + pan.y / size.height,
            )
            // Zoom is multiplied by the gesture factor and kept within 1 to 3, so 2.5 times 1.5
            // gives 3. When dimensions is null, the event is dropped without writing anything.
            settingsState.value = CropEngine.normalized(dimensions ?: return@detectTransformGestures, next)
        }
    }
}
