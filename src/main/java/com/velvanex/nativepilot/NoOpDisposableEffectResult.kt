/*
 * Gives an effect a disposal result with nothing to undo.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
