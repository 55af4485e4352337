/*
 * Shows a full-screen loading screen: a cropped background image behind a scrollable, horizontally
 * centered column holding a logo, a "Conectando" label and three pulsing dots. One infinite
 * transition produces a single phase value that all three dots share. Each dot turns that phase
 * into its own opacity and scale inside its graphics layer. BoxWithConstraints supplies the height
 * used to place the column.
 */
package com.velvanex.nativepilot

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun AnimatedStartupScreen() {
    val transition = rememberInfiniteTransition(label = "nex5_loading")
    // dotPhase rises linearly from 0 to 1 every 1200 ms, then jumps back to 0. The dots treat it
    // as one full sine period, so the jump gives the same wave value and no visible snap.
    val dotPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1_200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "nex5_dots",
    )

    // maxHeight is the whole box height, measured before the column applies safe-drawing insets.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Drawn first so it sits behind the column; Crop fills the screen and trims the
        // overflowing edges.
        Image(
            painter = painterResource(R.drawable.nex5_connecting_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Example for the top padding: maxHeight 800dp gives 800*0.43-90 = 254dp, while maxHeight
        // 200dp gives -4dp, which is raised to 30dp. Scrolling keeps content reachable when it
        // overflows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 33.dp, vertical = 0.dp)
                // Place the content a little above the vertical center, never closer than 30dp to the top
                .padding(top = (maxHeight * 0.43f - 90.dp).coerceAtLeast(30.dp), bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The width is capped at 290dp and the height follows the fixed ratio, so at 290dp the
            // logo is about 82dp tall.
            Image(
                painter = painterResource(R.drawable.nex5_welcome_logo),
                contentDescription = "Nex5",
                modifier = Modifier
                    .widthIn(max = 290.dp)
                    .fillMaxWidth()
                    .aspectRatio(3.547553f),
            )

            Spacer(modifier = Modifier.height(38.dp))

            Text(
                "Conectando",
                color = Nex5Ink,
                style = JrType.itemTitle,
            )

            Spacer(modifier = Modifier.height(18.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Example at dotPhase 0: dot 0 gives sin(0), so wave 0.5; dot 1 gives
                // sin(0.4π)≈0.95, so wave≈0.98; dot 2 gives sin(0.8π)≈0.59, so wave≈0.79.
                repeat(3) { index ->
                    // Each dot pulses on a sine wave, shifted by a fifth of the cycle per dot
                    val wave = ((sin((dotPhase + index * 0.2f) * 2.0 * PI) + 1.0) / 2.0).toFloat()
                    Surface(
                        modifier = Modifier
                            .size(8.dp)
                            .graphicsLayer {
                                // Opacity runs from 0.28 at wave 0 to 1.0 at wave 1.
                                alpha = 0.28f + wave * 0.72f
                                // Scale runs from 0.7 to 1.04. It changes only drawing, so the
                                // row's layout and spacing stay fixed.
                                scaleX = 0.7f + wave * 0.34f
                                // The same factor on both axes keeps the dot circular.
                                scaleY = scaleX
                            },
                        shape = CircleShape,
                        color = Nex5Orange,
                    ) {}
                }
            }
        }
    }
}
