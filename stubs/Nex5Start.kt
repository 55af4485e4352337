// START COMMAND (not a test): launches MainActivity under Robolectric, the app's host here, against
// the mobile API replacement (MobileApiStub) started in the same run, waits for the first screen
// past the version check, and prints the texts the screen shows. With -Dnex5.start.code=CODE it
// activates with that client code first. The host's part is the tests' own (AppTest). Run: see
// README.md.
package nex5.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velvanex.nativepilot.AppTest
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Nex5Start : AppTest() {
    @Test
    fun start() {
        val first = listOf("Bienvenido", "Comprueba tu conexión", "Actualiza Nex5")
        rule.waitUntil(20_000) { first.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        System.getProperty("nex5.start.code")?.let { code ->
            activate(code)
            waitForText("Hola,", substring = true)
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
