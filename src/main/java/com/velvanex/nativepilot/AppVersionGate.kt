/*
 * Gates the app's UI behind a version check. AppVersionGate collects the status flow from
 * Nex5VersionAccess and runs a new check each time JrPush's resume signal changes. It renders the
 * wrapped content only when the status is Allowed and shows the startup animation while Checking.
 * Any other status shows VersionNotice, which offers either an APK download (UpdateRequired) or a
 * connection message, plus a retry that starts another check. While the status is not Allowed,
 * back finishes the activity instead of going to the screen below.
 */
package com.velvanex.nativepilot

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun AppVersionGate(content: @Composable () -> Unit) {
    val status by Nex5VersionAccess.state.collectAsState()
    // Reading intValue here subscribes this composable to the signal, so each change recomposes it
    // and supplies a new key to the LaunchedEffect below.
    val resumeSignal = JrPush.resumeSignal.intValue
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current

    // Runs once on first composition and again whenever resumeSignal changes. A check still in
    // progress is cancelled when the key changes.
    LaunchedEffect(resumeSignal) {
        Nex5VersionAccess.check()
    }

    // Enabled for every status other than Allowed, including Checking. If LocalActivity is null,
    // the safe call skips finish and back does nothing.
    BackHandler(enabled = status != AppVersionStatus.Allowed) {
        activity?.finish()
    }

    // The else branch covers UpdateRequired and any other non-Allowed status. Only UpdateRequired
    // puts VersionNotice into update mode; the rest get the connection message.
    when (status) {
        AppVersionStatus.Allowed -> content()
        AppVersionStatus.Checking -> AnimatedStartupScreen()
        else -> VersionNotice(
            updateRequired = status == AppVersionStatus.UpdateRequired,
            onRetry = { scope.launch { Nex5VersionAccess.check() } },
        )
    }
}

@Composable
private fun VersionNotice(updateRequired: Boolean, onRetry: () -> Unit) {
    val context = LocalContext.current
    // Remembered by VersionNotice, so the flag resets whenever the notice leaves composition, for
    // example after the status becomes Allowed.
    var downloadError by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            painterResource(R.drawable.nex5_connecting_background),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(26.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // aspectRatio sets the height to width / 3.547553. At the 270dp cap, the logo is about
            // 76dp tall.
            Image(painterResource(R.drawable.nex5_welcome_logo), "Nex5", Modifier.widthIn(max = 270.dp).fillMaxWidth().aspectRatio(3.547553f))
            Spacer(Modifier.height(30.dp))
            // The positional arguments are modifier, shape and background color; the near-opaque
            // white keeps text readable over the cropped background image.
            Surface(Modifier.widthIn(max = 400.dp).fillMaxWidth(), RoundedCornerShape(24.dp), Color.White.copy(alpha = .95f)) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (updateRequired) "Actualiza Nex5" else "Comprueba tu conexión", style = JrType.sectionTitle, textAlign = TextAlign.Center)
                    Text(if (updateRequired) "Necesitas la última versión para continuar." else "No pudimos verificar la versión de la app.", modifier = Modifier.padding(top = 10.dp), style = JrType.body, color = nex5Muted, textAlign = TextAlign.Center)
                    if (updateRequired) {
                        // Keyed on context, so the same click lambda is reused across
                        // recompositions and rebuilt only when the context changes.
                        val onDownloadClick = remember(context) {
                            {
                                // runCatching turns a launch failure, such as no app able to open
                                // the link, into downloadError = true. A later successful tap sets
                                // it back to false.
                                downloadError = runCatching {
                                    // Opens the APK link in the browser; the timestamp query avoids a cached copy.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/Nex5.apk?v=${BuildConfig.VERSION_CODE}&t=${System.currentTimeMillis()}")),
                                    )
                                }.isFailure
                            }
                        }
                        Button(
                            onClick = onDownloadClick,
                            modifier = Modifier.fillMaxWidth().padding(top = 22.dp), colors = nex5ButtonColors()
                        ) { Text("Descargar actualización") }
                        Text("Abre el archivo descargado y toca Actualizar.", modifier = Modifier.padding(top = 8.dp), style = JrType.caption, color = nex5Muted, textAlign = TextAlign.Center)
                        // Shown only after a failed launch, as a manual fallback for the download.
                        if (downloadError) Text("Abre updates.example/android en tu navegador.", modifier = Modifier.padding(top = 10.dp), style = JrType.body)
                    }
                    // Retry launches the check on AppVersionGate's coroutine scope. The result
                    // comes back through the collected status flow, not through this composable.
                    TextButton(onClick = onRetry, modifier = Modifier.padding(top = 10.dp)) { Text("Reintentar") }
                }
            }
        }
    }
}
