/*
 * Supplies a disposable-effect result whose dispose step does nothing.
 */
package es.evbevo.presentation

import androidx.compose.runtime.DisposableEffectResult

class EditorDisposableEffect : DisposableEffectResult {

    override fun dispose() = Unit
}
