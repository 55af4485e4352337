/*
 * Turns the billing JSON from the backend into a Nex5Billing and renders it as a collapsible
 * renewal panel for one service. parseNex5Billing keeps only the payment modes and feedback states
 * the UI knows about. Nex5RenewalOptions reads that parsed billing from the service. Picking a
 * card option asks the backend for a checkout link, checks it with isNex5PaymentUrl and only then
 * opens it in the browser. The panel's busy flag and message are shared by every button, so one
 * request at a time locks the other payment buttons and the refresh button.
 */
package com.velvanex.nativepilot

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

// Only non-root https links on the Stripe payment host, without user info or explicit port, are accepted.
fun isNex5PaymentUrl(value: String): Boolean = runCatching {
  // The URI constructor throws on malformed input, and runCatching turns that into false, so
  // callers never see an exception.
  val uri = URI(value)
  uri.scheme == "https" &&
    uri.host == "buy.stripe.com" &&
    uri.rawUserInfo == null &&
    uri.port == -1 &&
    !uri.path.isNullOrBlank() &&
    uri.path != "/"
}.getOrDefault(false)

/**
 * A null object yields null billing, and org.json's opt* getters return defaults for missing keys,
 * so a sparse object still parses instead of throwing.
 */
fun parseNex5Billing(obj: JSONObject?): Nex5Billing? {
  if (obj == null) return null
  // A missing or non-array "options" makes the range below 0 until 0, which gives an empty option
  // list.
  val options: JSONArray? = obj.optJSONArray("options")
  return Nex5Billing(
    obj.optString("plan_label"),
    obj.optBoolean("autopay_active"),
    (0 until (options?.length() ?: 0)).mapNotNull { index ->
      val item = options?.optJSONObject(index) ?: return@mapNotNull null
      // Entries that are not JSON objects are dropped above. Here any mode other than "monthly" or
      // "autopay" is dropped, so an entry with mode "yearly" never reaches the UI.
      val mode = item.optString("mode")
      if (mode !in listOf("monthly", "autopay")) return@mapNotNull null
      Nex5PaymentOption(
        mode,
        item.optString("label"),
        item.optString("description"),
        item.optBoolean("enabled"),
      )
    },
    obj.optJSONObject("feedback")?.let { feedback ->
      feedback.optString("state").takeIf { it in setOf("paid", "autopay") }?.let { state ->
        Nex5PaymentFeedback(state, feedback.optString("title"), feedback.optString("detail"))
      }
    },
  )
}

/**
 * Draws nothing when the service has no billing, is the "pdf" service or has no options. Otherwise
 * it shows confirmed-payment feedback, a toggle button and an animated panel of payment choices.
 */
@Composable
internal fun Nex5RenewalOptions(
  service: JrService,
  token: String,
  onChanged: () -> Unit,
  initiallyOpen: Boolean = false,
) {
  // The elvis return exits the composable entirely, so none of the state below is created for
  // services without billing.
  val billing = service.billing ?: return
  if (service.serviceKey == "pdf" || billing.options.isEmpty()) return

  // Keyed on service.id, so showing a different service resets the panel to initiallyOpen instead
  // of carrying over the previous open state.
  var isOpen by remember(service.id) { mutableStateOf(initiallyOpen) }
  // Not keyed, so busy and message survive recomposition for the same call site and are set by the
  // checkout coroutine and the ATH button.
  var busy by remember { mutableStateOf(false) }
  var message by remember { mutableStateOf<String?>(null) }
  // The state is checked again here even though parseNex5Billing already filters it, so a
  // Nex5PaymentFeedback built elsewhere with another state is not shown.
  val feedback = billing.feedback?.takeIf { it.state in setOf("paid", "autopay") }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // Fades the toggle between the two colours over 220 ms whenever isOpen flips, rather than
  // switching at once.
  val buttonFill by animateColorAsState(
    targetValue = if (isOpen) nex5Ink else nex5Orange,
    animationSpec = tween(220),
    label = "renewFill",
  )

  Column(
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Confirmed payment feedback
    if (feedback != null) {
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFEDF7F0),
      ) {
        Row(
          modifier = Modifier.padding(12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(
            imageVector = Icons.Rounded.CheckCircleOutline,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF32614B),
          )
          Spacer(Modifier.width(9.dp))
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(feedback.title, color = Color(0xFF32614B), style = JrType.label)
            Text(feedback.detail, color = Color(0xFF32614B), style = JrType.caption)
          }
        }
      }
    }

    // Main toggle, expands options
    Button(
      onClick = { isOpen = !isOpen },
      modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
      shape = RoundedCornerShape(14.dp),
      colors = ButtonDefaults.buttonColors(
        containerColor = buttonFill,
        contentColor = if (isOpen) Color.White else nex5Ink,
      ),
    ) {
      Text("Renovar", style = JrType.button)
      Spacer(Modifier.width(9.dp))
      Icon(
        if (isOpen) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
        null,
        Modifier.size(28.dp),
      )
    }

    // Expanded panel
    AnimatedVisibility(
      visible = isOpen,
      enter = fadeIn(tween(320)) + expandVertically(tween(320)),
      exit = fadeOut(tween(180)) + shrinkVertically(tween(180)),
    ) {
      Column(
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            "Elige cómo renovar",
            modifier = Modifier.weight(1f),
            color = nex5Text,
            style = JrType.caption,
          )
          Icon(Icons.Rounded.Lock, null, Modifier.size(12.dp), tint = nex5Muted)
          Spacer(Modifier.width(4.dp))
          Text("Pago seguro", color = nex5Muted, style = JrType.caption)
        }

        // Card options (Monthly, Auto-Pay)
        billing.options.sortedBy { when (it.mode) { "monthly" -> 0; else -> 1 } }.forEach { option ->
          val isAutopay = option.mode == "autopay"
          // A card is enabled only if the server allows it and no checkout is in flight, which
          // stops double taps from starting two requests.
          val enabled = option.enabled && !busy
          OutlinedButton(
            onClick = {
              busy = true
              message = null
              scope.launch {
                // The catch covers a failed request, a missing checkout_url (getString throws) and
                // startActivity failing when no browser can handle the link. All three end in the
                // same retry message.
                runCatching {
                  // The blocking request runs on the IO dispatcher. The rest of the block resumes
                  // on the composition scope's dispatcher, so the state writes after it happen off
                  // the IO thread.
                  val checkout = withContext(Dispatchers.IO) {
                    authorizedJsonRequest(
                      token,
                      "/app/native/service/${service.serviceKey}/${service.id}/checkout",
                      JSONObject().put("mode", option.mode),
                    )
                  }
                  val url = checkout.getString("checkout_url")
                  // The link is opened only if it passes the payment-host check. Any other URL
                  // returned by the backend is never launched.
                  if (isNex5PaymentUrl(url)) {
                    context.startActivity(
                      Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addCategory(Intent.CATEGORY_BROWSABLE) },
                    )
                    // Only autopay leaves a note, because activation waits for payment
                    // confirmation. Monthly clears the message.
                    message = if (option.mode == "autopay") "Activaremos Auto-Pay cuando confirmemos el pago." else null
                  } else {
                    message = "No pudimos abrir el pago seguro. Intenta otra vez."
                  }
                }.onFailure { message = "No pudimos abrir el pago seguro. Intenta otra vez." }
                // Runs after both success and failure, so the buttons always unlock once the
                // request ends, unless the scope is cancelled first.
                busy = false
              }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
            enabled = enabled,
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.outlinedButtonColors(
              containerColor = if (isAutopay) Color(0xFFFFF6EF) else Color.White.copy(alpha = 0.68f),
              contentColor = nex5Ink,
              disabledContainerColor = if (isAutopay) Color(0xFFFFF6EF) else Color.White,
              disabledContentColor = nex5Muted.copy(alpha = 0.6f),
            ),
            border = BorderStroke(1.dp, if (isAutopay) Color(0xFFF4D2BA) else Color(0xFFDCE2E4)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 13.dp),
          ) {
            // Icon in tinted square
            Box(
              modifier = Modifier.size(34.dp)
                .background(
                  color = if (isAutopay) Color(0xFFFFE8D7) else Color(0xFFF0F3F4),
                  shape = RoundedCornerShape(11.dp),
                ),
              contentAlignment = Alignment.Center,
            ) {
              Icon(
                imageVector = if (isAutopay) Icons.Rounded.Refresh else Icons.Rounded.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (isAutopay) nex5Accent else nex5Ink,
              )
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
              Text(option.label, style = JrType.label)
              Text(
                option.description,
                color = if (enabled) nex5Muted else nex5Muted.copy(alpha = 0.6f),
                style = JrType.caption,
              )
            }
            Spacer(Modifier.width(6.dp))
            Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, Modifier.size(16.dp))
          }
        }

        // ATH Móvil option (static, shows linking page)
        OutlinedButton(
          onClick = {
            try {
              context.startActivity(
                Intent(
                  Intent.ACTION_VIEW,
                  Uri.parse("https://static-web-site.athmovilapp.com/athmovildeeplinking/Deep-Linking/deep.html?ATH_MOVIL_BUSINESS_TOKEN"),
                ),
              )
              message = "Tu pago por ATH Móvil requiere confirmación manual."
            } catch (e: Exception) {
              message = "No pudimos abrir ATH Móvil. Intenta otra vez."
            }
          },
          modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
          enabled = !busy && !billing.autoPayActive,
          shape = RoundedCornerShape(15.dp),
          colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = nex5Ink),
          border = BorderStroke(1.dp, Color(0xFFDCE2E4)),
          contentPadding = PaddingValues(horizontal = 12.dp, vertical = 13.dp),
        ) {
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Image(
              painterResource(R.drawable.ath_movil_logo),
              "ATH Móvil",
              Modifier.width(112.dp).height(27.dp),
              Alignment.CenterStart,
              alpha = if (billing.autoPayActive) 0.5f else 1f,
            )
            Text(
              if (billing.autoPayActive) "Auto-Pago activo" else "Confirmación manual",
              color = nex5Muted,
              style = JrType.caption,
            )
          }
          Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, Modifier.size(16.dp))
        }

        // Shown for the whole time the checkout coroutine runs, between busy = true and busy =
        // false.
        if (busy) {
          Text("Abriendo pago…", color = nex5Muted, style = JrType.caption)
        }
        // The last message stays visible until the next card tap clears it or the ATH button
        // replaces it.
        message?.let { Text(it, color = nex5Muted, style = JrType.caption) }
        // Leaves the refresh to the caller through onChanged. It is disabled during a checkout, so
        // a refresh cannot start while a payment link is still being fetched.
        TextButton(onClick = onChanged, enabled = !busy, modifier = Modifier.align(Alignment.CenterHorizontally)) {
          Text("He renovado — actualizar estado", style = JrType.label)
        }
      }
    }
  }
}
