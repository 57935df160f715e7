/*
 * Builds the activation and about rows of a settings column; tapping either one writes a key
 * string into the shared detail state.
 */
package cn.tortania.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ActivationGroupContent(private val context: Context, private val detail: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        // Any non-null saved license counts as activated; its contents are not checked here.
        val s = if (PersonalLicense.saved(context) != null) "已激活" else "未激活"
        SettingsRow("激活与授权", s) { detail.value = "activation" }
        SettingsRow("关于") { detail.value = "about" }
    }
}
