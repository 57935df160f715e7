package cn.tortania.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Click handler object. invoke forwards the captured arguments to onReminderHoursClick and returns
 * its result.
 */
internal class ReminderHoursClick(
    private val hours: Int,
    private val model: PocketModel,
    private val reminderEdit: MutableState<*>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<*, *>,
    private val pendingAction: MutableState<*>
) : () -> Any? {
    override operator fun invoke(): Any? {
        return onReminderHoursClick(hours, model, reminderEdit, context, permission, pendingAction)
    }
}

/**
 * A reminder-hours choice, as in ReminderHoursOptions's rows: pendingAction holds the action that
 * waits for the notification permission.
 */
@Suppress("UNCHECKED_CAST")
internal fun onReminderHoursClick(
    hours: Int,
    model: PocketModel,
    reminderEdit: MutableState<*>,
    context: Context,
    permission: ManagedActivityResultLauncher<*, *>,
    pendingAction: MutableState<*>,
) {
    (reminderEdit as MutableState<Boolean>).value = false
    if (hours == 0) model.changeReminderHours(0)
    else withNotificationPermission(
        context,
        permission as ManagedActivityResultLauncher<String, Boolean>,
        pendingAction as MutableState<(() -> Unit)?>
    ) { model.changeReminderHours(hours) }
}
