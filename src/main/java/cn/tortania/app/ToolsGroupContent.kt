/*
 * Renders the tools group of settings, with rows for widget pinning, backup and restore, and the
 * recycle bin.
 */
package cn.tortania.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ToolsGroupContent(
    private val context: Context,
    private val model: PocketModel,
    private val detail: MutableState<String>,
    private val widgetHelp: MutableState<Boolean>,
    private val trashOpen: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // widgetHelp becomes true only when PocketWidget.pin returns false.
        SettingsRow("添加桌面小组件") { widgetHelp.value = !PocketWidget.pin(context) }
        // This row sets both the detail key and model.backupOpen, and is disabled while the model
        // is busy.
        SettingsRow("备份与恢复", null, !model.busy, { detail.value = "backup"; model.backupOpen = true })
        SettingsRow("回收站") { trashOpen.value = true }
    }
}
