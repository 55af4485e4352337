/*
 * Stacks the caller's content in a full-size Box over a cropped background image, so the content
 * draws above the picture.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * The city background, cropped to the screen, behind the signed-in app.
 */
@Composable
fun Nex5CityBackdrop(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.nex5_city_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Drawn after the image, so it lies on top of it.
        content()
    }
}
