package cn.tortania.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Click handler object. invoke forwards the captured arguments to onSettingsItemClick and returns
 * its result.
 */
internal class SettingsScreenLambda1(
    private val index: Int,
    private val model: PocketModel,
    private val state: MutableState<*>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val otherState: MutableState<*>
) : () -> Any? {
    override operator fun invoke(): Any? {
        return onSettingsItemClick(index, model, state, context, launcher, otherState)
    }
}

/**
 * A reminder-hours choice: index is the hour count, state the open editor and otherState the action
 * waiting for the notification permission (the same as PocketControlsSettingsScreen12's rows).
 */
@Suppress("UNCHECKED_CAST")
internal fun onSettingsItemClick(
    index: Int,
    model: PocketModel,
    state: MutableState<*>,
    context: Context,
    launcher: ManagedActivityResultLauncher<*, *>,
    otherState: MutableState<*>,
) {
    (state as MutableState<Boolean>).value = false
    if (index == 0) model.changeReminderHours(0)
    else settingsScreenWithNotification(
        context,
        launcher as ManagedActivityResultLauncher<String, Boolean>,
        otherState as MutableState<(() -> Unit)?>
    ) { model.changeReminderHours(index) }
}
