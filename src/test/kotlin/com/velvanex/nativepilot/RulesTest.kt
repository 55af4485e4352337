/*
 * Checks the app's plain rules directly, with no UI and no server. The rules cover client-ID
 * input, Wi-Fi change validation and the exact text of the router body, the Wi-Fi editor's change
 * tracking, reminder drafts, payment links and billing parsing, alert routing, service labels,
 * ticket service options and the version policy. Each test calls the app's functions with fixed
 * inputs and compares the results with literal values, so the wording of messages and the
 * byte-exact formats are pinned here.
 */
package com.velvanex.nativepilot

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the app rests on, each group through the app's own functions. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * The call is positional. Only `enabled` and `prefs` vary; the tests below use copy to change
     * serviceKey.
     */
    private fun service(enabled: Boolean, prefs: Map<Int, Boolean>) =
        JrService(1, "internet", "Internet", "active", "Activo", "ok", null, "—", null, false, enabled, prefs)

    @Test
    fun clientIdRequestValidation() {
        // The result is a +1 number with all separators removed. "555 123 4567" gives null; its
        // exchange begins with 1, which MobileApiStub's id-request regex also refuses.
        assertEquals("+15552345678", ClientIdRequestValidation.phone("+1 (555) 234-5678"))
        assertNull(ClientIdRequestValidation.phone("555 123 4567"))
        assertNull(ClientIdRequestValidation.phone("abc"))
        // A last name that is only a space fails, even though the phone is valid.
        assertEquals("Revisa tu nombre y apellido.", ClientIdRequestValidation.error("Ana", " ", "787 555 0123"))
        assertNull(ClientIdRequestValidation.error("Ana", "Rivera", "787 555 0123"))
        // The input is trimmed and upper-cased.
        assertEquals("NEX5-ANA", ClientIdRequestValidation.clientIdInput(" nex5-ana "))
    }

    @Test
    fun wifiChangesValidationAndRouterBody() {
        // MobileApiStub.wifiAuthorize refuses the same four kinds of input with its own messages:
        // nothing to change, common and per-band names mixed, a bad name, and a bad password.
        assertEquals("No hay cambios Wi-Fi para guardar.", JrWifiChanges().validationError())
        assertEquals("Elige un nombre común o nombres por frecuencia.", JrWifiChanges(ssid = "A", ssid24 = "B").validationError())
        assertEquals("El nombre de Wi-Fi debe tener entre 1 y 32 caracteres sin acentos.", JrWifiChanges(ssid = "Cañón").validationError())
        assertEquals("El nombre de Wi-Fi debe tener entre 1 y 32 caracteres sin acentos.", JrWifiChanges(ssid = "   ").validationError())
        // Seven characters is one below the minimum of 8.
        assertEquals("La contraseña debe tener entre 8 y 63 caracteres sin acentos.", JrWifiChanges(password = "1234567").validationError())
        // A per-band body carries schema_version 2 and one update flag per band. Its fields come
        // in a fixed order with no spaces, which is the same order the stub joins them in.
        assertEquals(
            """{"schema_version":2,"update_ssid_24":false,"update_ssid_5":true,"update_password":false,"ssid_5":"Casa","apply":true}""",
            JrWifiChanges(ssid5 = "Casa").routerBody(),
        )
        // A quote and a backslash are each escaped with a backslash in the body.
        val quoted = JrWifiChanges(ssid = "a\"b\\c")
        assertEquals("""{"update_ssid":true,"update_password":false,"ssid":"a\"b\\c","apply":true}""", quoted.routerBody())
        assertTrue(quoted.matchesAuthorizedBody(quoted.routerBody()))
        // The comparison is on exact text. ", " in place of "," is equivalent JSON, but it no
        // longer matches.
        assertFalse(quoted.matchesAuthorizedBody(quoted.routerBody().replace(",", ", ")))
    }

    @Test
    fun wifiEditorChangesAndFreshReadings() {
        // Different names per band give unified = false and, untouched, no changes.
        val perBand = JrWifiEditorState.from("Casa", "Casa-5G")
        assertFalse(perBand.unified)
        assertFalse(perBand.changes().hasChanges)
        assertEquals(JrWifiChanges(ssid5 = "X"), perBand.copy(ssid5 = "X").changes())
        // Equal names start unified, so a new common name becomes ssid rather than per-band names.
        assertEquals(JrWifiChanges(ssid = "B", password = "segura-123"), JrWifiEditorState.from("A", "A").copy(commonSsid = "B", password = "segura-123").changes())
        // On an untouched state, observe gives the same result as building afresh from the new
        // readings.
        assertEquals(JrWifiEditorState.from("C", "D"), perBand.observe("C", "D"))
        val edited = perBand.copy(ssid5 = "X").observe("C", "D")
        // The edited ssid5 "X" survives the new reading, while ssid24 follows it to "C" and
        // baseline5 becomes "D".
        assertEquals(listOf("C", "X", "D"), listOf(edited.ssid24, edited.ssid5, edited.baseline5))
        val pending = JrPendingWifiChange.from(JrWifiChanges(ssid24 = "N"), perBand, 3)
        assertTrue(pending.namesMatch("N", "Casa-5G") && pending.namesChanged && !pending.passwordChanged)
        // Name matching is case-sensitive: "n" does not match "N".
        assertFalse(pending.namesMatch("n", "Casa-5G"))
    }

    @Test
    fun reminderDraftsAndChoices() {
        val draft = JrReminderDraft.from(service(true, mapOf(7 to true, 3 to false, 1 to true)))
        // Only the days whose pref is true (7 and 1) are kept.
        assertEquals(setOf(7, 1), draft.days)
        // Untouched fields follow the fresh service; edited ones stay.
        val observed = draft.copy(days = setOf(7)).observe(service(false, mapOf(3 to true)))
        assertEquals(false, observed.enabled)
        assertEquals(setOf(7), observed.days)
        // Toggling 3, a day present in the service's prefs, adds it to the draft.
        assertEquals(setOf(7, 1, 3), nex5ToggleReminder(draft, 3).days)
        // 5 is not among the prefs keys (7, 3, 1), and toggling it leaves the draft equal.
        assertEquals(draft, nex5ToggleReminder(draft, 5))
        // A disabled draft ignores toggles.
        assertEquals(draft.copy(enabled = false), nex5ToggleReminder(draft.copy(enabled = false), 3))
        // The set {0, 7} is summarised from 7 down to 0, and 0 reads "El mismo día".
        assertEquals("7 días antes · El mismo día", nex5ReminderSummary(draft.copy(days = setOf(0, 7))))
        assertEquals("Desactivados", nex5ReminderSummary(draft.copy(enabled = false)))
    }

    @Test
    fun paymentLinksAndBilling() {
        assertTrue(isNex5PaymentUrl("https://buy.stripe.com/abc"))
        // These fail in turn: plain http, an empty path, user info, an explicit port, and another
        // host. Each URL is passed as the assertion message so a failure names it.
        listOf("http://buy.stripe.com/abc", "https://buy.stripe.com/", "https://u@buy.stripe.com/abc", "https://buy.stripe.com:8443/abc", "https://pay.example/abc")
            .forEach { assertFalse(it, isNex5PaymentUrl(it)) }
        val options = JSONArray()
            .put(JSONObject().put("mode", "monthly").put("enabled", true))
            .put(JSONObject().put("mode", "weekly").put("enabled", true))
            .put(JSONObject().put("mode", "autopay"))
        val billing = parseNex5Billing(JSONObject().put("options", options).put("feedback", JSONObject().put("state", "pending")))!!
        // Weekly is dropped even though it is enabled, while autopay, which has no enabled field,
        // stays.
        assertEquals(listOf("monthly", "autopay"), billing.options.map { it.mode })
        // A "pending" feedback parses to null, and "paid" is kept.
        assertNull(billing.feedback)
        assertEquals("paid", parseNex5Billing(JSONObject().put("feedback", JSONObject().put("state", "paid")))!!.feedback!!.state)
        assertNull(parseNex5Billing(null))
    }

    @Test
    fun alertRoutingLabelsAndVersionPolicy() {
        // A reminder whose target is "service:tv" gives "tv" only when tv is among the given keys.
        // An info kind, a pdf key and a key not in the set all give null.
        assertEquals("tv", nex5AlertRenewalServiceKey("reminder", "service:tv", setOf("tv")))
        assertNull(nex5AlertRenewalServiceKey("info", "service:tv", setOf("tv")))
        assertNull(nex5AlertRenewalServiceKey("reminder", "service:pdf", setOf("pdf")))
        assertNull(nex5AlertRenewalServiceKey("reminder", "service:zero", setOf("tv")))
        // The label is trimmed before being mapped, so " Zero Mobile " still becomes "Nex5 Protect
        // Mobile".
        assertEquals("Nex5 Protect Mobile", jrServiceLabel("x", " Zero Mobile "))
        assertEquals("Nex5 TV", jrServiceLabel("x", "JR Telecom TV"))
        // The support address passes through nex5DisplayBrand unchanged.
        assertEquals("Escribe a soporte@jrtelecom.com", "Escribe a soporte@jrtelecom.com".nex5DisplayBrand())
        val services = listOf(service(true, emptyMap()), service(true, emptyMap()).copy(serviceKey = "zero_mobile"), service(true, emptyMap()).copy(serviceKey = "pdf"))
        // zero_mobile is offered through the "zero" entry, and pdf, which has no entry, is left
        // out. MobileApiStub.createTicket maps zero_mobile to zero the same way.
        assertEquals(listOf("internet", "zero_mobile"), jrTicketServiceOptions(services, mapOf("internet" to listOf(JrOption("a", "A")), "zero" to listOf(JrOption("b", "B")))).map { it.first })
        // 41 needs an update and 42 does not, so with these arguments the cut-off is the first
        // value, 42, not 40.
        assertTrue(AndroidReleasePolicy(42, 40, "x").requiresUpdate(41))
        assertFalse(AndroidReleasePolicy(42, 40, "x").requiresUpdate(42))
    }
}
