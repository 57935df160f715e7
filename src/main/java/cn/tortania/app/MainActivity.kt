/*
 * Hosts the Compose UI and routes incoming intents (widget actions, shared text and shared images)
 * into the PocketModel view model. Each intent is handled in a coroutine that first waits for
 * model startup and for any foreground refresh started in onRestart, so handling runs after both.
 * Window focus follows the same waiting order before offering clipboard content. onStart and
 * onStop keep QuickActions in step with visibility, and the quick-actions service is stopped when
 * the activity finishes.
 */
package cn.tortania.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var model: PocketModel
    private var foregroundRefresh: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        model = ViewModelProvider(this)[PocketModel::class.java]
        // Only a fresh creation handles the launch intent, because after a configuration change
        // the view model survives and the intent would be processed twice.
        if (savedInstanceState == null) receive(intent)
        setContent {
            PocketTheme(model.appearance, model.accent) { PocketApp(model) }
        }
    }
    override fun onRestart() {
        super.onRestart()
        // No refresh runs while an import or backup is open; the stored job lets receive and the
        // focus handler wait for it.
        foregroundRefresh = if (!model.importing && !model.backupOpen) model.refresh() else null
    }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); receive(intent) }
    override fun onStart() { super.onStart(); QuickActions.sync(this, false) }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && ::model.isInitialized) lifecycleScope.launch {
            model.awaitStartup()
            foregroundRefresh?.join()
            // Focus and RESUMED state are checked again because the awaits may outlast the focus
            // that launched this coroutine.
            if (hasWindowFocus() && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) model.offerClipboard()
        }
    }
    override fun onStop() {
        // A finishing activity stops the service; otherwise sync is called with true.
        if (isFinishing) stopService(Intent(this, QuickActionsService::class.java))
        else QuickActions.sync(this, true)
        super.onStop()
    }
    private fun receive(intent: Intent) { lifecycleScope.launch { model.awaitStartup(); foregroundRefresh?.join(); handleShare(intent) } }

    private fun handleShare(intent: Intent) {
        if (intent.getStringExtra("widget_action") == "screen_import") {
            // A null result from consume means there is nothing to import.
            ScreenTextService.consume()?.let { model.importRecognizedText(it, true) }
            return
        }
        intent.getStringExtra("widget_action")?.takeIf { it in listOf("taobao", "cainiao", "pinduoduo") }?.let { identity ->
            val entry = when (identity) {
                "taobao" -> IdentityEntry.TAOBAO
                "pinduoduo" -> IdentityEntry.PINDUODUO
                else -> IdentityEntry.CAINIAO
            }
            openIdentity(this, entry) { text -> model.message = text }
            return
        }
        intent.getStringExtra("widget_action")
            ?.takeIf { it in listOf("add", "add_send", "send", "identity", "home", "query", "stations") }
            ?.let { page ->
                if (model.busy) model.message = "请完成当前操作后再试" else model.widgetAction = page
                // This returns from handleShare even when busy, so a page action never falls
                // through to share handling.
                return
            }
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            // A missing extra becomes empty, and longer text is cut to 50,000 characters.
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.take(50_000).orEmpty()
            if (model.busy) { model.message = "请完成当前操作后重新分享"; return }
            // True when every parsed draft is a send-mode entry (or nothing was parsed)
            val hinted = ImportParser.screenshot(text).all { it.mode == "send" }
            model.beginImport(text, hinted)
        } else if (intent.type?.startsWith("image/") == true) {
            val uris = when (intent.action) {
                Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                else -> emptyList()
            }.filter { it.scheme == "content" }.take(20)
            // The busy check comes after filtering, so an intent with no usable images is ignored
            // silently.
            if (uris.isNotEmpty()) {
                if (model.busy) { model.message = "请完成当前操作后重新分享"; return }
                model.beginImport()
                model.images(uris, autoKind = true)
            }
        }
    }
}
