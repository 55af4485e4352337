/*
 * Holds two fixed pieces of Compose UI for the router overview card: one for when no router is
 * assigned and one for the setup header. Each is stored as a `@Composable () -> Unit` value, so
 * callers can pass it straight into any slot that takes composable content, and the lambda object
 * is built once and reused rather than recreated on each recomposition. Both read colours such as
 * `Nex5Muted` and `Nex5Ink` and text styles from `JrType`, so changing those shared values
 * restyles these views too. Every icon has a null content description, so accessibility tools skip
 * it and the Spanish text next to it carries the meaning.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds no state and is only a namespace. The UI lives in the nested object's `internal` values,
 * which only code in the same module can reach.
 */
object ComposableSingletons {
    /**
     * In `routerSetupHeader`, the text column is the only child with `weight(1f)`, so it gets
     * whatever width the Row has left after its fixed parts. For example, a 360dp Row loses 36dp
     * to the 18dp padding on each side, 64dp to the circle and 14dp to the spacer, leaving 246dp
     * for text. That is why the long WiFi hint wraps onto more lines instead of pushing past the
     * Row's edge.
     */
    object Nex5RouterOverviewKt {
        // Card content shown when the account has no router assigned
        internal val noRouterAssigned: @Composable () -> Unit =
            {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 25.dp),
                    verticalArrangement = Arrangement.spacedBy(13.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = { 
                        Icon(
                            painter = painterResource(R.drawable.ic_nex5_router_off),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = Nex5Muted
                        )
                        Text(
                            text = "No hay router asignado a tu cuenta",
                            color = Nex5Text,
                            style = JrType.itemTitle,
                            textAlign = TextAlign.Center
                        )
                     }
                )
            }

        // Header: router icon in a white circle, title and hint to join the router's WiFi
        internal val routerSetupHeader: @Composable () -> Unit =
            {
                Row(
                    modifier = Modifier.padding(18.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    content = { 
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .background(
                                    color = Color.White,
                                    shape = CircleShape
                                ),
                            contentAlignment = Alignment.Center,
                            content = { 
                                Icon(
                                    painter = painterResource(R.drawable.ic_nex5_router),
                                    contentDescription = null,
                                    modifier = Modifier.size(36.dp),
                                    tint = Nex5Ink
                                )
                             }
                        )
                        Spacer(modifier = Modifier.width(14.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = { 
                                Text(
                                    text = "Configura Tu Router",
                                    color = Nex5Ink,
                                    style = JrType.heroTitle
                                )
                                Spacer(modifier = Modifier.height(5.dp))
                                Text(
                                    text = "Conéctate al WiFi del router de tu cuenta para configuración",
                                    color = Nex5Muted,
                                    style = JrType.body
                                )
                             }
                        )
                     }
                )
            }
    }
}
