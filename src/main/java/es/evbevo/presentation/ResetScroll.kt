/*
 * Scrolls the given scroll state back to position zero.
 */
package es.evbevo.presentation

import androidx.compose.foundation.ScrollState

suspend fun resetScroll(
    scroll: ScrollState,
) {
    scroll.scrollTo(0)
}
