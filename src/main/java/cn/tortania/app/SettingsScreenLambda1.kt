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
