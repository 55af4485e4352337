/*
 * Exercises the signed-in app tab by tab against MobileApiStub, starting from a stored session for
 * customer 1001. Each test checks both what the screen shows and how the stub's live customer data
 * changed. Helpers wait for the greeting, scroll to a node and click it by text, and pick from
 * dropdowns found by content description. Robolectric's activity shadow exposes the intents the
 * app starts. api.stop() makes later calls fail with a connection error. Writes land
 * asynchronously, so several checks poll the stub's data with waitUntil.
 */
package com.velvanex.nativepilot

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import nex5.stubs.ints
import nex5.stubs.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The signed-in app against the API replacement. */
@RunWith(AndroidJUnit4::class)
class ShellJobsTest : AppTest() {
    /**
     * A getter, so each read fetches the live JSONObject. Arrays must be fetched again after a
     * change, because clear-read and push/register replace whole arrays.
     */
    private val ana get() = api.customer(1001)

    override fun prepare() {
        storeSession()
    }

    private fun signedIn() = waitForText("Hola, Ana Rivera")

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The option text must match exactly one node once the dropdown is open.
     */
    private fun pick(field: String, option: String) {
        rule.onNodeWithContentDescription(field).performScrollTo().performClick()
        rule.onNodeWithText(option).performClick()
    }

    /**
     * first throws if customer 1001 has no service with this key.
     */
    private fun service(key: String) = ana.getJSONArray("services").objects().first { it.getString("service_key") == key }

    @Test
    fun homeShowsTheNameAndEachServiceWithStateAndExpiry() {
        signedIn()
        // Expects a seeded service expiring in 5 days. The stub formats expiry dates with this
        // same dd/MM/yyyy pattern.
        val expiry = LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        rule.onNodeWithText("Nex5 Data Connect").assertExists()
        rule.onNodeWithText("Vence: $expiry").assertExists()
        rule.onNodeWithText("Nex5 Protect Router").performScrollTo()
        rule.onNodeWithText("Sin vencimiento").assertExists()
    }

    @Test
    fun renewalOpensTheCheckoutLinkAndRefusesOneOffTheBillingHost() {
        signedIn()
        // Drains intents started earlier, so the checks below see only the one from the payment.
        while (shadowOf(rule.activity).nextStartedActivity != null) Unit
        openTab("Servicios")
        click("Renovar")
        click("Pago mensual")
        waitForText("He renovado — actualizar estado")
        // The intent is started asynchronously after the link comes back.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("buy.stripe.com", opened.data!!.host)

        // The stub builds payment links from payment_base, so the next link's host is pay.example,
        // which isNex5PaymentUrl refuses.
        api.settings.put("payment_base", "https://pay.example")
        click("Pago mensual")
        waitForText("No pudimos abrir el pago seguro. Intenta otra vez.")
        // The queue was drained above, so null means the refused link opened nothing.
        assertEquals(null, shadowOf(rule.activity).nextStartedActivity)
    }

    @Test
    fun reminderDaysAreSavedAndComeBackWithTheNextBootstrap() {
        signedIn()
        openTab("Servicios")
        click("Recordatorios")
        click("3 días antes")
        click("Guardar preferencias")
        waitForText("Preferencias guardadas.")
        // The stub stores days_before as sent, so this also pins the order in which the app sends
        // the days.
        assertEquals(listOf(7, 3, 1), service("internet").getJSONArray("reminder_days").ints())
        waitForText("7 días antes · 3 días antes · 1 día antes")

        // Reminders off: the day chips stay disabled.
        pick("Servicio", "TV")
        click("Recordatorios")
        // TV's reminders are off, so its day chips are disabled.
        rule.onNodeWithText("3 días antes").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun reportOutageOpensSupportWithThatService() {
        signedIn()
        openTab("Servicios")
        pick("Servicio", "TV")
        click("Reportar avería")
        waitForText("Te ayudamos")
        // Report outage preselects TV in Support, which is why the TV-type dropdown appears.
        rule.onNodeWithContentDescription("Tipo de TV").assertExists()
    }

    @Test
    fun aTicketIsCreatedListedAndCountedAndAnEmptyOneIsNotSent() {
        signedIn()
        openTab("Soporte")
        waitForText("T-0001 · Nex5 Data Connect")
        // Send stays disabled while the description is empty.
        rule.onNodeWithText("Enviar").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithContentDescription("Tipo de TV").assertDoesNotExist()
        rule.onNodeWithText("Descripción").performScrollTo().performTextInput("Sin internet desde ayer")
        click("Enviar")
        waitForText("Ticket T-0002 creado.")
        waitForText("T-0002 · Nex5 Data Connect")
        // Index 1 is the ticket just created, placed after the listed T-0001.
        assertEquals("no_connection", ana.getJSONArray("tickets").getJSONObject(1).getString("category"))
        // Non-TV tickets carry no tv_variant; the stub would refuse one with 422.
        assertFalse(ana.getJSONArray("tickets").getJSONObject(1).has("tv_variant"))

        pick("Servicio", "TV")
        pick("Tipo de TV", "Nex5 EliteTV")
        rule.onNodeWithText("Descripción").performScrollTo().performTextInput("No hay señal")
        click("Enviar")
        waitForText("Ticket T-0003 creado.")
        assertEquals("elitetv", ana.getJSONArray("tickets").getJSONObject(2).getString("tv_variant"))
        // The refreshed account counts both as open.
        openTab("Inicio")
        waitForText("Tickets abiertos: 2")
    }

    @Test
    fun theMessagesSwitchSavesSurvivesARefreshAndAFailedSaveLeavesIt() {
        signedIn()
        openTab("Cuenta")
        // Counted before the click, so the wait below can detect the refresh that follows the
        // save.
        val bootstraps = api.served.count { it == "GET /api/mobile/bootstrap" }
        rule.onNode(isToggleable()).performScrollTo().assertIsOn().performClick()
        // The save refreshes the account; the switch keeps the saved value.
        rule.waitUntil(10_000) { api.served.count { it == "GET /api/mobile/bootstrap" } > bootstraps }
        // Lets the UI settle after the refresh, so the switch shows the state it ended with.
        rule.waitForIdle()
        assertFalse(ana.getBoolean("important_messages_enabled"))
        rule.onNode(isToggleable()).assertIsOff()

        // With the server stopped, the next save fails to connect.
        api.stop()
        rule.onNode(isToggleable()).performClick()
        waitForText("Failed to connect", substring = true)
        // The failed save leaves the switch as it was before the click.
        rule.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun alertsAreListedMarkedReadAndClearedWithConfirmation() {
        signedIn()
        // The badge shows the stub's unread_alerts count.
        rule.onNodeWithContentDescription("Alertas").assert(hasText("2")).performClick()
        waitForText("Bienvenida a Nex5")
        click("Mantenimiento programado")
        // Opening the second alert posts /alerts/{id}/read for it alone; the first must stay
        // unread.
        rule.waitUntil(10_000) { ana.getJSONArray("alerts").getJSONObject(1).getBoolean("is_read") }
        assertFalse(ana.getJSONArray("alerts").getJSONObject(0).getBoolean("is_read"))
        click("Marcar todas")
        rule.waitUntil(10_000) { ana.getJSONArray("alerts").objects().all { it.getBoolean("is_read") } }
        click("Borrar leídas")
        // Clearing asks for confirmation first.
        rule.onNodeWithText("Borrar").performClick()
        waitForText("No tienes alertas.")
        // clear-read keeps only unread alerts, and all had been marked read.
        assertEquals(0, ana.getJSONArray("alerts").length())

        // A failed "mark all" says why.
        api.stop()
        click("Marcar todas")
        waitForText("Failed to connect", substring = true)
    }

    @Test
    fun aReminderAlertOpensThatServicesRenewal() {
        signedIn()
        rule.onNodeWithContentDescription("Alertas").performClick()
        waitForText("Tu TV vence pronto")
        click("Tu TV vence pronto")
        waitForText("Elige cómo renovar")
        // Opening a reminder alert also marks it read.
        rule.waitUntil(10_000) { ana.getJSONArray("alerts").getJSONObject(0).getBoolean("is_read") }
        // The renewal opens with the Service dropdown set to TV.
        rule.onNodeWithContentDescription("Servicio").assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "TV"))
    }

    @Test
    fun importantMessagesAreListedAndMarkedRead() {
        signedIn()
        openTab("Cuenta")
        click("Mensajes importantes")
        waitForText("Aviso de tarifas")
        click("Nuevo horario de atención")
        rule.waitUntil(10_000) { ana.getJSONArray("important_messages").getJSONObject(0).getBoolean("is_read") }
        // Only the message that was opened is marked read.
        assertFalse(ana.getJSONArray("important_messages").getJSONObject(1).getBoolean("is_read"))
        click("Marcar todos")
        rule.waitUntil(10_000) { ana.getJSONArray("important_messages").objects().all { it.getBoolean("is_read") } }
    }

    @Test
    fun backClosesTheOverlayThenReturnsToInicioThenAsksToExit() {
        signedIn()
        // Back is dispatched on the UI thread, because the dispatcher runs the app's callbacks.
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        rule.onNodeWithContentDescription("Alertas").performClick()
        waitForText("Marcar todas")
        back()
        waitForText("Hola, Ana Rivera")
        openTab("Cuenta")
        back()
        waitForText("Hola, Ana Rivera")
        back()
        // Back on Inicio asks before leaving.
        waitForText("Salir de la aplicación")
        rule.onNodeWithText("Salir").performClick()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
    }
}
