/*
 * Shows a Compose radio group for picking a reminder delay in hours and writes the choice to
 * PocketModel. A tap first sets reminderEdit to false. Choosing 0 updates the model at once. Any
 * other value is passed as a callback to withNotificationPermission, along with the permission
 * launcher and the pendingAction holder. The class holds these state holders and is drawn by
 * calling the instance as a function.
 */
package cn.tortania.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

class ReminderHoursOptions(
    private val model: PocketModel,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val reminderEdit: MutableState<Boolean>,
    private val pendingAction: MutableState<(() -> Unit)?>
) {
    // Radio group for choosing the reminder delay; 0 turns reminders off.
    @Composable
    operator fun invoke() {
        Column(Modifier.selectableGroup()) {
            // These are the only offered values. If the stored reminderHours is not one of them,
            // no button shows as selected.
            listOf(0, 6, 12, 24, 48).forEach { hours ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).selectable(
                        selected = model.reminderHours == hours,
                        role = Role.RadioButton,
                        onClick = {
                            reminderEdit.value = false
                            if (hours == 0) model.changeReminderHours(0)
                            else withNotificationPermission(context, permission, pendingAction) { model.changeReminderHours(hours) }
                        }
                    ).padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null so the row's selectable handles clicks, giving one touch
                    // target and one accessibility node.
                    RadioButton(selected = model.reminderHours == hours, onClick = null)
                    // 0 shows the off label; other values show their hour count, so 12 shows
                    // "12小时后".
                    Text(if (hours == 0) "关闭" else "${hours}小时后", modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
