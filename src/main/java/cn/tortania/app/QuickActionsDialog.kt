/*
 * Renders the quick-actions settings panel: a switch that turns the floating overlay on only once
 * the draw-over-apps permission is granted, an entry point to the screen-text permission
 * explanation, and an expandable list for reordering the chosen actions. The on/off flag and the
 * action list are persisted through QuickActions on every change. The error text and the selected
 * list are held as State objects, so QuickActionsColumnContent reads and writes the same values
 * this panel shows. When permission is missing, the switch hands off to system settings, and the
 * launcher callback decides the final state.
 */
package cn.tortania.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun QuickActionsDialog(fullPage: Boolean = false, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The switch starts on only when the stored flag is on and overlay permission is still
    // granted, so a revoked permission shows as off.
    var enabled by remember { mutableStateOf(QuickActions.enabled(context) && Settings.canDrawOverlays(context)) }
    // The State holders are kept alongside their delegates because QuickActionsColumnContent
    // receives the holders themselves.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val selectedState = remember { mutableStateOf(QuickActions.actions(context)) }
    var selected by selectedState
    // Only the expanded/collapsed flag survives configuration changes; the other values are
    // re-read from QuickActions when the composable is remembered again.
    var customOpen by rememberSaveable { mutableStateOf(false) }
    val screenTextEnabled = rememberScreenTextPermission()
    var permissionExplanation by remember { mutableStateOf(false) }
    // Runs whatever result the settings screen returns and re-checks the permission directly, then
    // stores that outcome and either syncs the overlay or shows an error.
    val overlayPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        enabled = Settings.canDrawOverlays(context)
        QuickActions.setEnabled(context, enabled)
        if (enabled) QuickActions.sync(context, false) else error = "尚未允许悬浮显示，快捷操作保持关闭"
    }
    SettingsPanel("快捷操作", fullPage, onDismiss, { if (!fullPage) TextButton(onClick = onDismiss) { Text("关闭") } }) {
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("开启快捷操作", modifier = Modifier.weight(1f))
            // Any earlier error is cleared first; turning off needs no permission check.
            Switch(checked = enabled, onCheckedChange = { on ->
                error = ""
                if (!on) { enabled = false; QuickActions.setEnabled(context, false) }
                else if (Settings.canDrawOverlays(context)) {
                    enabled = true; QuickActions.setEnabled(context, true); QuickActions.sync(context, false)
                } else runCatching {
                    overlayPermissionLauncher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
                }.onFailure { error = "请在系统设置中允许取件口袋悬浮显示" }
            }, modifier = Modifier.testTag("quick-actions-enabled"))
        }
        Text("拖动可调整位置，松手后贴边并记住位置，长按可隐藏。", style = MaterialTheme.typography.bodySmall)
        Text("从最近任务移除取件口袋后停止显示，下次打开应用时恢复。", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { permissionExplanation = true }, Modifier.fillMaxWidth()) { Text(if (screenTextEnabled) "✓ 允许使用屏幕文字" else "允许使用屏幕文字") }
        Surface(onClick = { customOpen = !customOpen }, shape = RoundedCornerShape(16.dp), color = Color.Transparent) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) { Text("自定义快捷操作 · ${selected.size}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall); Text(if (customOpen) "收起" else "展开") }
        }
        PocketExpand(customOpen) {
            Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                // Clears the error, updates the shown list and persists it in one step, so the
                // stored order always matches the screen.
                val updateActions = { next: List<String> ->
                    error = ""
                    selected = next
                    QuickActions.setActions(context, next)
                }
                selected.forEachIndexed { index, action ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // getValue throws if an action is not a key in QuickActions.options.
                        Text(QuickActions.options.getValue(action), modifier = Modifier.weight(1f).testTag("qa-label-${index + 1}"))
                        // Moving up removes the item and reinserts it one slot earlier; for [a, b,
                        // c] at index 2 the result is [a, c, b]. The button is disabled at index
                        // 0, so index - 1 never goes negative.
                        IconButton(enabled = index > 0, onClick = {
                            updateActions(selected.toMutableList().also { it.add(index - 1, it.removeAt(index)) })
                        }) { Icon(Icons.Default.KeyboardArrowUp, "上移") }
                        // Disabled on the last row, so index + 1 never goes past the list end.
                        IconButton(enabled = index < selected.lastIndex, onClick = {
                            updateActions(selected.toMutableList().also { it.add(index + 1, it.removeAt(index)) })
                        }) { Icon(Icons.Default.KeyboardArrowDown, "下移") }
                    }
                }
                if (selected.isEmpty()) Text("还没有快捷操作。", style = MaterialTheme.typography.labelSmall)
                // Choosing which actions the overlay lists.
                QuickActionsColumnContent(selectedState, context, errorState)
            }
        }
        // Blank strings count as no error, so clearing to "" hides this line.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
    // Shown outside the panel content, so the explanation dialog appears on top of either the
    // dialog or full-page layout.
    if (permissionExplanation) ScreenTextPermissionDialog { permissionExplanation = false }
}
