package cn.tortania.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The five groups SettingsDestinationContent lays out; each hands on to its group content.

@Composable
internal fun ColumnScope.RecognitionGroup(
    screenEnabled: Boolean,
    detail: MutableState<String>,
    screenEdit: MutableState<Boolean>,
    context: Context,
) {
    val clipboard = remember { mutableStateOf(ClipboardAssist.enabled(context)) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("识别复制内容", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(clipboard.value, { ClipboardAssist.setEnabled(context, it); clipboard.value = it })
    }
    // Once the permission is ready, the accessibility settings open directly. Otherwise an
    // explanation dialog is shown first.
    SettingsRow("从屏幕文字识别", if (screenEnabled) "已开启" else "未开启") {
        if (screenEnabled) runCatching { context.startActivity(screenTextSettingsIntent(context, false)) }
            .onFailure { screenEdit.value = true }
        else screenEdit.value = true
    }
    SettingsRow("快捷操作") { detail.value = "quick" }
}

@Composable
internal fun ColumnScope.AppearanceGroup(model: PocketModel) {
    AppearanceOptions(model.appearance) { model.changeAppearance(it) }
    Row(Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        val dark = PocketPanel.luminance() < 0.5f
        accents.forEach { (value, label) ->
            val active = model.accent == value
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .selectable(active, role = Role.RadioButton) { model.changeAccent(value) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Box(
                    Modifier.size(26.dp).clip(CircleShape).background(pocketAccentColor(dark, value))
                        .border(2.dp, if (active) PocketText else Color.Transparent, CircleShape)
                )
                Text(label, color = if (active) PocketMint else PocketText, fontSize = 11.sp)
            }
        }
    }
}

@Composable
internal fun ColumnScope.NotificationGroup(
    model: PocketModel,
    context: Context,
    reminderEdit: MutableState<Boolean>,
    quietEdit: MutableState<Boolean>,
) = with(NotificationGroupContent(model, context, reminderEdit, quietEdit)) { Content() }

@Composable
internal fun ColumnScope.ToolsGroup(
    context: Context,
    model: PocketModel,
    detail: MutableState<String>,
    widgetHelp: MutableState<Boolean>,
    trashOpen: MutableState<Boolean>,
) = with(ToolsGroupContent(context, model, detail, widgetHelp, trashOpen)) { Content() }

@Composable
internal fun ColumnScope.ActivationGroup(context: Context, detail: MutableState<String>) =
    with(ActivationGroupContent(context, detail)) { Content() }
