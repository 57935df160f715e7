/*
 * Builds the about screen. AboutDialog keeps two pieces of state: which page is open, and the text
 * of the notices asset. It hands both to AboutDialogPage inside a SettingsPanel. AboutDialogBody's
 * rows switch pages by writing a title into the shared page state, and back clears that state
 * before it closes anything. AboutSection, AboutAppInfo and AboutDialogNotice are the pieces the
 * pages are drawn with.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AboutDialog(fullPage: Boolean = false, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Null shows the main about page; any other value is the title of the open page.
    val page = remember { mutableStateOf<String?>(null) }
    // Null while the notices asset is being read.
    val notices = remember { mutableStateOf<String?>(null) }
    // Runs once when the dialog enters composition, and the read happens on the IO dispatcher. A
    // missing or unreadable asset leaves an empty string rather than null, so the notices no
    // longer count as loading.
    LaunchedEffect(Unit) {
        notices.value = withContext(Dispatchers.IO) {
            runCatching { context.assets.open("third_party_notices.txt").bufferedReader().use { it.readText() } }.getOrDefault("")
        }
    }
    // Back from a page returns to the main about page; only from there does it close.
    val back = { if (page.value != null) page.value = null else onDismiss() }
    // The close button is passed only in dialog form; as a full page the back action is the only
    // way out. The title falls back to 关于 for the main page, the same title AboutDialogPage
    // receives.
    SettingsPanel(page.value ?: "关于", fullPage, back, { if (!fullPage) TextButton(onClick = onDismiss) { Text("关闭") } }) {
        AboutDialogPage(page.value ?: "关于", notices, page)
    }
}

@Composable
internal fun AboutSection(title: String, text: String) {
    Surface(Modifier.fillMaxWidth().glassCard(), color = Color.Transparent) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun AboutAppInfo() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Version name and code come from the build; the code is an integer, so it is turned into
        // text for the row.
        listOf("版本" to BuildConfig.VERSION_NAME, "版本号" to "${BuildConfig.VERSION_CODE}").forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                // The weight lets the label take the free width, which pushes the value to the
                // row's end.
                Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Text(value, color = PocketMuted)
            }
        }
    }
}

/** The rows that open the other about pages; each sets page to the title AboutDialogPage matches. */
@Composable
internal fun AboutDialogBody(page: MutableState<String?>) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        listOf("使用手册", "隐私与数据", "权限与使用范围", "第三方组件与许可").forEach { title ->
            SettingsRow(title) { page.value = title }
        }
    }
}

@Composable
internal fun AboutDialogNotice(block: String) {
    // Trimming drops the leading and trailing blank lines a notice block may carry.
    Text(block.trim(), Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall)
}
