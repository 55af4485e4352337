/*
 * Checks push behaviour against the stub API in a running MainActivity. One test activates the
 * account and waits for the stub to record the device with the token from ShadowFirebaseMessaging.
 * It checks that the token is kept in preferences and that the notification channel exists, then
 * delivers alert and important-message intents and waits for each overlay's text. The other test
 * changes the customer's name on the stub and moves the activity out of and back into RESUMED to
 * see the greeting refresh.
 */
package com.velvanex.nativepilot

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import nex5.stubs.ShadowFirebaseMessaging
import nex5.stubs.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

/** Push registration, notification intents and the resume signal. */
@RunWith(AndroidJUnit4::class)
class PushJobTest : AppTest() {
    /** A notification's intent for the running activity, delivered as Android does. */
    private fun deliver(type: String) {
        val activity = rule.activity
        // A copy of the launching intent, so the test's ActivityScenario still knows the activity.
        val intent = Intent(activity.intent).putExtra("type", type)
        // Calls onNewIntent on the main thread, as the system does for an intent that reaches an
        // existing activity.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent) }
    }

    @Test
    fun theDeviceIsRegisteredAndNotificationsOpenTheirOverlays() {
        activate()
        waitForText("Hola, Ana Rivera")
        // Registration runs in the background after sign-in, so the test polls the stub; single()
        // below also fails if more than one device was recorded.
        rule.waitUntil(10_000) { api.customer(1001).getJSONArray("devices").length() == 1 }
        val device = api.customer(1001).getJSONArray("devices").objects().single()
        assertEquals(ShadowFirebaseMessaging.TOKEN, device.getString("token"))
        assertEquals(ShadowFirebaseMessaging.TOKEN, context.getSharedPreferences("jr_native_push", Context.MODE_PRIVATE).getString("fcm_token", null))
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(JrPush.CHANNEL_ID))

        deliver("jr_alert")
        waitForText("Marcar todas")
        deliver("jr_important_message")
        waitForText("Marcar todos")
    }

    @Test
    fun aReturnToTheAppRefreshesTheAccount() {
        activate()
        waitForText("Hola, Ana Rivera")
        api.customer(1001).put("name", "Ana R. Rivera")
        // Going to STARTED from RESUMED pauses the activity, and returning to RESUMED runs
        // onResume, which is expected to pick up the changed name.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Hola, Ana R. Rivera")
    }
}
