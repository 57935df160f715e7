/*
 * Renders the settings area for one destination string: the grouped settings list when the string
 * is empty, or a single dialog for a known key. The constructor captures the callbacks and state
 * holders, and each invoke passes them on to the groups and dialogs. Each dialog closes by setting
 * detail to an empty string, and the backup dialog also sets model.backupOpen to false.
 */
package cn.tortania.app

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The MutableState fields are shared with the groups and dialogs, so a write in one is seen by
 * every other holder of the same state.
 */
internal class SettingsDestinationContent(
    private val onDismiss: () -> Unit,
    private val settingsScroll: ScrollState,
    private val model: PocketModel,
    private val detail: MutableState<String>,
    private val screenEnabled: Boolean,
    private val screenEdit: MutableState<Boolean>,
    private val context: Context,
    private val reminderEdit: MutableState<Boolean>,
    private val quietEdit: MutableState<Boolean>,
    private val widgetHelp: MutableState<Boolean>,
    private val trashOpen: MutableState<Boolean>
) {
    // An empty destination shows the settings list; any other value opens the matching dialog.
    @Composable
    operator fun invoke(destination: String) {
        if (destination.isEmpty()) SettingsPage("设置", onDismiss, settingsScroll, "settings-scroll", model.message) {
            SettingsGroup("识别与快捷操作") { RecognitionGroup(screenEnabled, detail, screenEdit, context) }
            SettingsGroup("外观与显示") { AppearanceGroup(model) }
            SettingsGroup("通知与提醒") { NotificationGroup(model, context, reminderEdit, quietEdit) }
            SettingsGroup("数据与工具") { ToolsGroup(context, model, detail, widgetHelp, trashOpen) }
            SettingsGroup("关于与授权") { ActivationGroup(context, detail) }
            Spacer(Modifier.height(4.dp))
        }
        // An unknown non-empty key matches no branch, so nothing at all is drawn, and the empty
        // key falls through here after the list.
        when (destination) {
            "backup" -> BackupDialog(model, true) { model.backupOpen = false; detail.value = "" }
            "quick" -> QuickActionsDialog(true) { detail.value = "" }
            "activation" -> ActivationDialog(null, true) { detail.value = "" }
            "about" -> AboutDialog(true) { detail.value = "" }
        }
    }
}
