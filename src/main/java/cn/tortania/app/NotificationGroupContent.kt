/*
 * Renders the notification settings group: a reminder-delay row, a quiet-hours switch with an
 * expandable window row, and a link to the system notification settings. Changes go through the
 * shared PocketModel, and the two MutableState flags only signal that an editor should open. The
 * reminder row, the switch and the quiet window row are disabled while model.busy is true.
 */
package cn.tortania.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class NotificationGroupContent(
    private val model: PocketModel,
    private val context: Context,
    private val reminderEdit: MutableState<Boolean>,
    private val quietEdit: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Zero hours shows the off label; any other value, such as 3, shows that number followed
        // by the hours-later suffix.
        val reminderLabel = if (model.reminderHours == 0) "关闭" else "${model.reminderHours}小时后"
        SettingsRow("新包裹录入后提示", reminderLabel, !model.busy, { reminderEdit.value = true })
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("提醒免打扰", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // Toggling copies the current quiet hours with only the enabled flag changed, so the
            // start and end minutes are kept.
            Switch(checked = model.quietHours.enabled, onCheckedChange = { model.changeQuietHours(model.quietHours.copy(enabled = it)) }, enabled = !model.busy)
        }
        PocketExpand(model.quietHours.enabled) { with(QuietHoursContent(model, quietEdit)) { Content() } }
        SettingsRow("通知设置") { openNotificationSettings(context, model) }
    }

    private fun openNotificationSettings(context: Context, model: PocketModel) {
        // Any failure to launch the system screen is caught and reported through model.message
        // instead of crashing.
        try {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            )
        } catch (t: Throwable) { model.message = "无法打开通知设置，请从系统设置中查看" }
    }
}
