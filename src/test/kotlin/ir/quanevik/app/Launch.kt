package ir.quanevik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import coil3.ImageLoader
import coil3.SingletonImageLoader
import ir.quanevik.app.data.Api
import ir.quanevik.stubs.StubServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a person would see it: the stand-in server on loopback, Api pointed at it,
 * MainActivity under Robolectric (playing Android). Prints the texts on screen and saves a
 * screenshot to target/launch.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val stub = StubServer.start()
        Api.baseUrl = stub.baseUrl
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.quanevik.app.androidx-startup")
        // Robolectric's native graphics aborts at random when pictures decode off the main thread,
        // so here they decode on it.
        SingletonImageLoader.setUnsafe { ImageLoader.Builder(it).decoderCoroutineContext(Dispatchers.Main.immediate).build() }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // Settled once the home feed from the server is on screen.
                compose.waitUntil(20_000) {
                    compose.onAllNodes(hasScrollToIndexAction() or hasText("تلاش دوباره")).fetchSemanticsNodes().isNotEmpty()
                }
                compose.waitForIdle()
                val texts = mutableListOf<String>()
                collect(compose.onAllNodes(isRoot())[0].fetchSemanticsNode(), texts)
                println("== on screen ==")
                texts.forEach(::println)
                val out = File("target/launch.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("== screenshot: ${out.absolutePath}")
            }
        } finally {
            stub.stop()
        }
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.children.forEach { collect(it, out) }
    }
}
