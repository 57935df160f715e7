/*
 * Shows the quiet-hours window as the start and end times joined by a dash; tapping sets
 * quietEdit, unless the model is busy.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class QuietHoursContent(private val model: PocketModel, private val quietEdit: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
        val window = clockMinute(model.quietHours.startMinute) + "–" + clockMinute(model.quietHours.endMinute)
        SettingsRow("生效时段", window, !model.busy, { quietEdit.value = true })
    }
}
