/*
 * Calls JrApi.wifiAuthorize and JrWifiWriteClient.apply directly, without UI, to check that a
 * write is refused in five cases: a different pinned key, an expired grant, changes other than
 * those authorized, an altered authorization, and no Wi-Fi. Each refusal is checked by its message
 * and by the router still reporting "Nex5-Casa" on 2.4 GHz. start puts token "t" for customer 1001
 * straight into the stub's token map, skipping activation.
 */
package com.velvanex.nativepilot

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import nex5.stubs.MobileApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The rules the Wi-Fi write rests on, through the API replacement's grant and the router
 * stand-in: each refusal leaves the router as it was.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowWifiNetwork::class])
class WifiWriteRulesTest {
    @get:Rule
    val router = RouterHost()

    private val api = MobileApiStub()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val changes = JrWifiChanges(ssid = "Casa Rivera")

    @Before
    fun start() {
        api.start()
        System.setProperty("nex5.api.base", api.baseUrl)
        api.tokens["t"] = api.customer(1001)
        RouterHost.setWifi(context, joined = true)
    }

    @After
    fun stop() {
        api.stop()
    }

    /**
     * The cast throws when authorization is refused. The stub answers 503 unless the
     * nex5.router.grant property names an existing file.
     */
    private fun grant() = runBlocking { (JrApi.wifiAuthorize("t", "JR-5G-00A1", changes) as ApiResult.Success).value }

    private fun write(auth: JrWifiWriteAuthorization, writeChanges: JrWifiChanges = changes) =
        runBlocking { JrWifiWriteClient.apply(context, "JR-5G-00A1", auth, writeChanges) }

    private fun assertRefused(message: String, result: ApiResult<String>) {
        assertEquals(message, (result as ApiResult.Error).message)
        assertEquals("Nex5-Casa", router.wifi().getString("ssid_24"))
    }

    @Test
    fun aCertificateOtherThanThePinnedOneIsRefused() {
        val auth = grant()
        // The pin has the form of a base64 SHA-256 pin, but it is not the router's.
        assertRefused("No se pudo verificar el canal TLS seguro del router.", write(auth.copy(tlsSpki = "sha256/" + "A".repeat(43) + "=")))
    }

    @Test
    fun anExpiredGrantIsRefusedBeforeAnyRequest() {
        val auth = grant()
        // The stub sets exp 120 seconds ahead. Setting it to the current second must already count
        // as expired.
        assertRefused("La autorización expiró. Intenta nuevamente.", write(auth.copy(expiresAt = System.currentTimeMillis() / 1000)))
    }

    @Test
    fun aGrantForOtherChangesOrATamperedOneIsRefused() {
        val auth = grant()
        // The grant carries the hash of the body for "Casa Rivera", so a write of "Otra" does not
        // match it.
        assertRefused("La autorización no coincide con los cambios que elegiste.", write(auth, JrWifiChanges(ssid = "Otra")))
        assertRefused(
            "La autorización no fue aceptada. Actualiza el estado e intenta nuevamente.",
            write(auth.copy(authorization = auth.authorization.dropLast(1) + if (auth.authorization.last() == '0') "1" else "0")),
        )
    }

    @Test
    fun noWifiNetworkMeansNoWrite() {
        val auth = grant()
        // The grant is valid, so only leaving the Wi-Fi causes this refusal.
        RouterHost.setWifi(context, joined = false)
        assertRefused("Conéctate al Wi-Fi del router para guardar los cambios.", write(auth))
    }
}
