/*
 * Suspends until the reveal value animates to 1 over a 1600-millisecond tween.
 */
package com.velvanex.nativepilot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun revealAnimation(reveal: Animatable<Float, AnimationVector1D>) {
    reveal.animateTo(1f, tween(1600))
}
