/*
 * Checks the version gate in front of the app. A current build reaches the welcome screen, and a
 * higher latest_version_code shows the update screen with a download link. An unreachable server
 * offers a retry, and a 426 from any later call brings up the update screen. prepare changes
 * MobileApiStub's settings, or stops it, according to the test name.
 */
package com.velvanex.nativepilot

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The version gate in front of the app. */
@RunWith(AndroidJUnit4::class)
class VersionGateTest : AppTest() {
    @get:Rule(order = -1)
    val name = TestName()

    private var port = 0

    override fun prepare() {
        when (name.methodName) {
            "aNewerReleaseAsksForTheUpdate" -> api.settings.put("latest_version_code", 47).put("latest_version_name", "0.8.38-nex5")
            "noServerAsksToCheckTheConnectionThenRetries" -> { port = api.baseUrl.substringAfterLast(':').toInt(); api.stop() }
        }
    }

    @Test
    fun theCurrentReleaseOpensTheApp() {
        waitForText("Bienvenido")
    }

    @Test
    fun aNewerReleaseAsksForTheUpdate() {
        waitForText("Actualiza Nex5")
        rule.onNodeWithText("Descargar actualización").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("updates.example", opened.data!!.host)
    }

    @Test
    fun noServerAsksToCheckTheConnectionThenRetries() {
        waitForText("Comprueba tu conexión")
        api.start(port)
        rule.onNodeWithText("Reintentar").performClick()
        waitForText("Bienvenido")
    }

    @Test
    fun a426FromAnyCallAsksForTheUpdate() {
        waitForText("Bienvenido")
        // The stub answers 426, before routing, to any request whose X-Nex5-Version-Code is below
        // minimum_version_code. Activation therefore gets 426 as long as the app's code is below
        // 47.
        api.settings.put("latest_version_code", 47).put("minimum_version_code", 47)
        rule.onNodeWithText("Client ID").performTextInput("NEX5-ANA-1001")
        rule.onNodeWithText("Activar").performClick()
        waitForText("Actualiza Nex5")
    }
}
