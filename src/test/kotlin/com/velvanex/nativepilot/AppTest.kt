/*
 * Base for the app tests. Each test gets a fresh MobileApiStub, started and named through the
 * nex5.api.base property before MainActivity launches. Rule order makes the host rule the outer
 * one, so the stub, the reset push signals, Firebase and prepare() are in place when the compose
 * rule starts the activity, and the stub stops after it. Subclasses override prepare() to seed
 * state such as a stored session, and use the helpers to wait for text, activate with a code and
 * switch tabs.
 */
package com.velvanex.nativepilot

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import nex5.stubs.MobileApiStub
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Runs MainActivity as Android would, against a fresh API replacement: the host's part that
 * Robolectric skips (FirebaseInitProvider) is done first, and prepare() may seed the session.
 */
abstract class AppTest {
    val api = MobileApiStub()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val session get() = context.getSharedPreferences("jr_native_session", Context.MODE_PRIVATE)

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            api.start()
            System.setProperty("nex5.api.base", api.baseUrl)
            // These signals live on JrPush, not on one activity, so without the reset a value from
            // an earlier test would carry into this one.
            listOf(JrPush.openAlertsSignal, JrPush.openImportantMessagesSignal, JrPush.resumeSignal).forEach { it.intValue = 0 }
            if (FirebaseApp.getApps(context).isEmpty()) Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
            prepare()
        }

        override fun after() {
            api.stop()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    open fun prepare() {}

    /** A session the server knows, stored as the app stores it. */
    fun storeSession(customerId: Int = 1001): String {
        val token = "stored-session-$customerId"
        api.tokens[token] = api.customer(customerId)
        // commit writes synchronously, so the token is stored before the activity starts; for
        // customer 1001 the token is stored-session-1001.
        session.edit().putString("token", token).commit()
        return token
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) =
        rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun activate(code: String = "NEX5-ANA-1001") {
        waitForText("Bienvenido")
        rule.onNodeWithText("Client ID").performTextInput(code)
        rule.onNodeWithText("Activar").performClick()
    }

    fun openTab(label: String) {
        // Takes the first match, since a label may appear more than once.
        rule.onAllNodesWithText(label)[0].performClick()
        rule.waitForIdle()
    }
}
