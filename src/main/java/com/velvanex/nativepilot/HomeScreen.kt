/*
 * Shows the home tab: a greeting, one card per service with its status and expiry, and a summary
 * of unread alerts and open tickets, all inside pull-to-refresh. The content fades in through an
 * Animatable that starts at 0 and is driven by revealAnimation when the screen enters composition.
 * Its value is read inside graphicsLayer, so each animation frame only redraws the layer.
 */
package com.velvanex.nativepilot

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Inicio: the customer's account at a glance. It fades in once per visit.
 */
@Composable
fun HomeScreen(data: BootstrapData, isRefreshing: Boolean, onRefresh: () -> Unit) {
    // Remembered per composition, so each return to this screen starts again from invisible.
    val reveal = remember { Animatable(0f) }
    // Keyed on Unit: runs once per entry into composition, not on data refreshes.
    LaunchedEffect(Unit) { revealAnimation(reveal) }
    Nex5PullRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp).graphicsLayer { alpha = reveal.value },
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            JrPageTitle("Hola, ${data.customer.name}")
            // With no services there are no cards; the greeting and summary still show.
            data.services.forEach { service ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(service.label, color = nex5Text, style = JrType.itemTitle)
                        Text(service.displayStatus, color = nex5Accent, style = JrType.label)
                        // noExpiration wins over any date; expiresDisplay is shown as given.
                        Text(if (service.noExpiration) "Sin vencimiento" else "Vence: ${service.expiresDisplay}", color = nex5Muted, style = JrType.caption)
                    }
                }
            }
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Alertas sin leer: ${data.unreadAlerts}", color = nex5Text, style = JrType.body)
                    Text("Tickets abiertos: ${data.ticketCounts.open}", color = nex5Text, style = JrType.body)
                }
            }
        }
    }
}
