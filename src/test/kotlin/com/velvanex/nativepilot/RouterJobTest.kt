/*
 * Drives the "Mi Router" tab through Compose UI under Robolectric, with ShadowWifiNetwork
 * installed and a RouterHost rule whose wifi() readings the tests check. Each test waits for the
 * signed-in greeting, sets whether the device is on Wi-Fi through RouterHost.setWifi, and only
 * then opens the tab. The tests cover four cases: a name change that the router confirms, a short
 * password refused with no /wifi-authorize request, a router not listed for the account, and no
 * Wi-Fi at all. prepare reads the running method's name so that it can change the seeded customer
 * for one test.
 */
package com.velvanex.nativepilot

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Mi Router, with the router stand-in on the Wi-Fi's gateway. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowWifiNetwork::class])
class RouterJobTest : AppTest() {
    /**
     * The lowest order makes this the outermost rule, so the method name is already set when
     * RouterHost and any rule with a higher order begin.
     */
    @get:Rule(order = -2)
    val name = TestName()

    @get:Rule(order = -1)
    val router = RouterHost()

    override fun prepare() {
        storeSession()
        // For this test only, it rewrites the router_id of customer 1001's first router in
        // MobileApiStub's live data. GET /api/mobile/routers returns that array as it is, so the
        // app receives a different id.
        if (name.methodName == "aRouterNotAssignedToTheAccountGetsNoEditor") {
            api.customer(1001).getJSONArray("routers").getJSONObject(0).put("router_id", "JR-5G-00B2")
        }
    }

    /**
     * The Wi-Fi state is set after the greeting appears and before the tab opens, so the tab reads
     * the state chosen here.
     */
    private fun openRouterTab(onWifi: Boolean = true) {
        waitForText("Hola, Ana Rivera")
        RouterHost.setWifi(rule.activity, onWifi)
        openTab("Mi Router")
    }

    @Test
    fun theConnectedRoutersWifiNameIsChangedAndConfirmed() {
        openRouterTab()
        waitForText("Conectado a este router")
        rule.onNodeWithText("2.4 GHz: Nex5-Casa").assertExists()
        rule.onNodeWithText("5 GHz: Nex5-Casa-5G").assertExists()
        // onNode needs exactly one toggleable node. After the click, a single "Nombre Wi-Fi" field
        // is edited, and both ssid_24 and ssid_5 later receive its value.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Nombre Wi-Fi").performScrollTo().performTextClearance()
        rule.onNodeWithText("Nombre Wi-Fi").performTextInput("Casa Rivera")
        rule.onNodeWithText("Guardar cambios").performScrollTo().performClick()
        // substring = true because the shown message only contains this phrase.
        waitForText("Cambios aceptados por el router", substring = true)
        assertEquals("Casa Rivera", router.wifi().getString("ssid_24"))
        assertEquals("Casa Rivera", router.wifi().getString("ssid_5"))
        // Refreshing reads the router again. Only then does the 5 GHz line show the new name.
        rule.onNodeWithText("Actualizar estado").performScrollTo().performClick()
        waitForText("El router confirmó los cambios.")
        rule.onNodeWithText("5 GHz: Casa Rivera").assertExists()
    }

    @Test
    fun aTooShortPasswordIsRefusedBeforeAnyRequest() {
        openRouterTab()
        waitForText("Conectado a este router")
        rule.onNodeWithText("Contraseña nueva").performScrollTo().performTextInput("corta1")
        rule.onNodeWithText("Guardar cambios").performScrollTo().performClick()
        waitForText("La contraseña debe tener entre 8 y 63 caracteres sin acentos.")
        // api.served records each request as "METHOD /path", so no path ending in /wifi-authorize
        // means the password was refused before any grant was asked for.
        assertTrue(api.served.none { it.endsWith("/wifi-authorize") })
        // The router still reports a configured password, so nothing was written.
        assertEquals(true, router.wifi().getBoolean("password_configured"))
    }

    @Test
    fun aRouterNotAssignedToTheAccountGetsNoEditor() {
        openRouterTab()
        waitForText("Casa")
        // An unassigned router shows the same empty overview text as having no Wi-Fi.
        waitForText("Conecta tu router Nex5 para ver el estado.")
        rule.onNodeWithText("Conectado a este router").assertDoesNotExist()
        rule.onNodeWithText("Guardar cambios").assertDoesNotExist()
    }

    @Test
    fun withoutWifiTheEmptyOverviewShows() {
        openRouterTab(onWifi = false)
        waitForText("Casa")
        waitForText("Conecta tu router Nex5 para ver el estado.")
        rule.onNodeWithText("Conectado a este router").assertDoesNotExist()
    }
}
