// START COMMAND (not a test): launches MainActivity under Robolectric, the app's host here, against
// the mobile API replacement (MobileApiStub) started in the same run, waits for the first screen
// past the version check, and prints the texts the screen shows. With -Dnex5.start.code=CODE it
// activates with that client code first. Run: see README.md.
package nex5.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.velvanex.nativepilot.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class Nex5Start {
    private val api = MobileApiStub()

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            api.start()
            System.setProperty("nex5.api.base", api.baseUrl)
            if (FirebaseApp.getApps(ApplicationProvider.getApplicationContext()).isEmpty()) {
                Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
            }
        }

        override fun after() {
            api.stop()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val first = listOf("Bienvenido", "Comprueba tu conexión", "Actualiza Nex5")
        rule.waitUntil(20_000) { first.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        System.getProperty("nex5.start.code")?.let { code ->
            rule.onNodeWithText("Client ID").performTextInput(code)
            rule.onNodeWithText("Activar").performClick()
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Hola,", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        println("---- Nex5 screen (API stand-in at ${api.baseUrl}) ----")
        print(rule.onRoot().fetchSemanticsNode())
    }

    private fun print(node: SemanticsNode) {
        val label = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val field = node.config.getOrNull(SemanticsProperties.EditableText)
        if (field != null) println("[$label: $field]") else label?.let(::println)
        node.children.forEach(::print)
    }
}
