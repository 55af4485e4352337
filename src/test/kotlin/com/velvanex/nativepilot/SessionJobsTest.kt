/*
 * Runs activation, the client-ID request form, a stored session whose token is revoked, and logout
 * through the UI. The results are checked in MobileApiStub's token and request maps and in
 * `session`'s stored token. prepare stores a session only for tests whose name starts with
 * "storedSession"; the others wait for the welcome screen.
 */
package com.velvanex.nativepilot

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith

/** Activation, the client-ID request and the session. */
@RunWith(AndroidJUnit4::class)
class SessionJobsTest : AppTest() {
    override fun prepare() {
        if (name.methodName.startsWith("storedSession")) storeSession()
    }

    /**
     * Order -1 puts this rule outside rules with the default order, so the name is known before
     * they start.
     */
    @get:Rule(order = -1)
    val name = TestName()

    @Test
    fun activationOpensTheCustomersAccount() {
        activate()
        waitForText("Hola, Ana Rivera")
        rule.onNodeWithText("Nex5 Data Connect").assertExists()
        // single() also asserts that exactly one token was issued, and the stored token must be
        // that one.
        assertEquals(api.tokens.keys.single(), session.getString("token", null))
    }

    @Test
    fun aWrongCodeShowsTheServersMessage() {
        activate("NEX5-NOBODY")
        waitForText("El Client ID no existe o no está activo.")
        // The stub issues a token only after a customer matches, so a refused code leaves the map
        // empty.
        assertTrue(api.tokens.isEmpty())
    }

    @Test
    fun clientIdRequestIsValidatedThenSent() {
        waitForText("Bienvenido")
        rule.onNodeWithText("Solicitar Client ID").performClick()
        rule.onNodeWithText("Nombre").performTextInput("Luis")
        rule.onNodeWithText("Apellido").performTextInput("Ortiz Vega")
        // Five digits is too short for the 10-digit rule.
        rule.onNodeWithText("Teléfono").performTextInput("78755")
        rule.onNodeWithText("Enviar solicitud").performScrollTo().performClick()
        waitForText("Escribe un teléfono válido de 10 dígitos.")
        // The refusal happens in the app, so no request reached the stub.
        assertTrue(api.clientIdRequests.isEmpty())

        // The field is found by its current text and the rest is appended, giving 7875550199,
        // which is sent as +17875550199.
        rule.onNodeWithText("78755").performTextInput("50199")
        rule.onNodeWithText("Enviar solicitud").performScrollTo().performClick()
        waitForText("Solicitud enviada")
        assertEquals("+17875550199", api.clientIdRequests.values.single().getString("phone"))
        assertEquals("Ortiz Vega", api.clientIdRequests.values.single().getString("last_name"))
    }

    @Test
    fun storedSessionStartsThenARevokedTokenReturnsToActivation() {
        waitForText("Conectando")
        waitForText("Hola, Ana Rivera")
        // With no tokens, the stub answers 401 to every authorised call.
        api.tokens.clear()
        // A later resume refreshes the data, and the 401 drops the session.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Bienvenido")
        assertNull(session.getString("token", null))
    }

    @Test
    fun logoutForgetsTheTokenHereAndOnTheServer() {
        activate()
        waitForText("Hola, Ana Rivera")
        openTab("Cuenta")
        rule.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        waitForText("Bienvenido")
        assertNull(session.getString("token", null))
        // The stub's logout removes the token, so the server-side map is empty too.
        assertTrue(api.tokens.isEmpty())
    }
}
