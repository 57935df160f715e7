/*
 * Launches MainActivity under Robolectric on a fixed 411×891 dp screen and waits until PocketModel
 * is no longer busy. It then prints every text and content description in the unmerged semantics
 * tree and saves a PNG of the whole window. The waits must come first: the texts and the
 * screenshot only show the loaded screen once the model's work has finished and Compose has
 * settled.
 */
package cn.tortania.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test of a job: the README "Start" command. It launches MainActivity, prints the texts on
 * screen and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartScreen {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val model = ViewModelProvider(rule.activity)[PocketModel::class.java]
        // Each poll drains the paused main looper before it reads busy, so posted work can run
        // between checks. waitUntil fails after 10 seconds if busy never clears.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !model.busy }
        rule.waitForIdle()
        // Collects depth-first: a node's own texts, then its content descriptions, then each
        // child's list in turn, so the printed order follows the tree.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.children.flatMap(::texts)
        println("Start screen texts:")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val file = File("target", "start.png").apply { parentFile?.mkdirs() }
        // Compose draws its layers as render nodes, which only the hardware renderer draws.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The listener is empty. The idle that follows runs whatever the request posted to the
        // main handler, before the bitmap is written.
        PixelCopy.request(rule.activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // PNG is lossless, so Android ignores the quality value 100 for this format.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
