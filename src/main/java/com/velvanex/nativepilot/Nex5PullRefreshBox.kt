/*
 * Hosts content in a Material3 pull-to-refresh container whose own indicator is hidden and
 * replaced by a floating white pill with a spinner and label. A local flag, not the caller's
 * isRefreshing, drives the container and the pill. A pull sets the flag, runs onRefresh in a
 * coroutine, and keeps it on for at least 1.8 s and until the caller reports the refresh is over.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pull-to-refresh que mantiene el contenido visible y muestra su propio aviso
 * flotante mientras se refresca.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Nex5PullRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // Wrapped so the running coroutine reads the latest isRefreshing on each poll rather than the
    // value captured when it launched.
    val refreshing by rememberUpdatedState(isRefreshing)
    // Set only by a pull and cleared only in the finally block, so while it is true further pulls
    // are ignored.
    var pullingDown by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Pulls are dropped when disabled, when a cycle is already running, or when the caller is
    // already refreshing.
    PullToRefreshBox(
        isRefreshing = pullingDown,
        onRefresh = {
            if (!enabled || pullingDown || refreshing) return@PullToRefreshBox
            pullingDown = true
            scope.launch {
                // El aviso dura al menos 1,8 s y sigue mientras el refresco externo no termine.
                try {
                    onRefresh()
                    delay(1_800)
                    // Polls every 60 ms. A refresh that ends at 0.5 s still shows the pill until
                    // 1.8 s, and one that ends at 3 s keeps it until the first poll after 3 s.
                    while (refreshing) delay(60)
                } finally {
                    // Runs on normal exit, cancellation of the remembered scope, or an exception
                    // from onRefresh, so the pill cannot stay stuck from those paths.
                    pullingDown = false
                }
            }
        },
        modifier = modifier,
        indicator = {},
    ) {
        // Drawn before the pill, which then sits on top with a zIndex of 20.
        content()
        if (pullingDown) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 12.dp)
                    .zIndex(20f),
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
                shadowElevation = 6.dp,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        "Revisando facturas...",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
