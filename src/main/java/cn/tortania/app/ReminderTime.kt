/*
 * Decides when an automatic reminder may fire given a quiet-hours window, and supplies the Compose
 * dialogs for editing that window and for picking a reminder moment. automaticReminderAt turns an
 * epoch timestamp into a local minute-of-day, tests it against a window that may wrap past
 * midnight, and moves a match to the window's end. QuietHoursDialog holds four text states,
 * re-parses them through minuteOf on every recomposition, and enables saving only when both times
 * parse and differ. QuietTimeRow draws one hour/minute pair and filters keystrokes.
 * ReminderTimeDialog steps from a date page to a time page and rejects instants that are not in
 * the future before calling onTime.
 */
package cn.tortania.app

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

/**
 * Defers a reminder timestamp that falls inside the quiet-hour window to the
 * window's exact end. Equal start and end times are treated as an invalid range
 * and never suppress a reminder.
 */
internal fun automaticReminderAt(
    at: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    quiet: QuietHours = QuietHours(),
): Long {
    // A disabled window or a zero-length window returns the input unchanged, so equal start and
    // end never shift anything.
    if (!quiet.enabled || quiet.startMinute == quiet.endMinute) return at
    val local = Instant.ofEpochMilli(at).atZone(zone)
    // Minute of the local day, from 0 to 1439, compared directly against startMinute and
    // endMinute.
    val minute = local.hour * 60 + local.minute
    // A window wraps midnight when start is later than end, e.g. 22:00 (1320) to 07:00 (420).
    val crosses = quiet.startMinute > quiet.endMinute
    // The window is half-open: the start minute is inside and the end minute is outside, so a
    // reminder already at the end time stays put.
    val inside =
        if (crosses) minute >= quiet.startMinute || minute < quiet.endMinute
        else minute >= quiet.startMinute && minute < quiet.endMinute
    if (!inside) return at
    // Only the part after start in a wrapping window belongs to the next day's end: with
    // 22:00–07:00, 23:30 moves to the next day at 07:00, while 02:00 moves to 07:00 the same day.
    val endDate =
        if (crosses && minute >= quiet.startMinute) local.toLocalDate().plusDays(1)
        else local.toLocalDate()
    // Seconds and nanoseconds of the input are dropped, because the result is built from the end
    // hour and minute alone.
    return endDate
        .atTime(quiet.endMinute / 60, quiet.endMinute % 60)
        .atZone(zone)
        .toInstant()
        .toEpochMilli()
}

/**
 * Formats a minute-of-day as zero-padded HH:mm, e.g. 420 gives "07:00"; Locale.ROOT keeps the
 * digits ASCII.
 */
internal fun clockMinute(value: Int): String {
    return String.format(Locale.ROOT, "%02d:%02d", value / 60, value % 60)
}

@Composable
internal fun QuietHoursDialog(
    initial: QuietHours,
    onDismiss: () -> Unit,
    onSave: (QuietHours) -> Unit,
) {
    // Hours and minutes are kept as separate raw strings so partial input such as an empty field
    // can exist while typing; remember has no key, so a new initial after the first composition is
    // not picked up.
    var startText by remember { mutableStateOf("%02d".format(initial.startMinute / 60)) }
    var startMinuteText by remember { mutableStateOf("%02d".format(initial.startMinute % 60)) }
    var endText by remember { mutableStateOf("%02d".format(initial.endMinute / 60)) }
    var endMinuteText by remember { mutableStateOf("%02d".format(initial.endMinute % 60)) }
    val focusManager = LocalFocusManager.current
    // Both values are recomputed on every recomposition; null means that field pair is empty or
    // out of range.
    val startInput = minuteOf(startText, startMinuteText)
    val endInput = minuteOf(endText, endMinuteText)
    // Equal times are refused here, matching automaticReminderAt, which ignores a zero-length
    // window.
    val canSave = startInput != null && endInput != null && startInput != endInput
    // The save handler's non-null assertions hold because the button is only enabled when canSave
    // is true; copy keeps the other fields of initial, and onSave runs before onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    focusManager.clearFocus()
                    onSave(initial.copy(startMinute = startInput!!, endMinute = endInput!!))
                    onDismiss()
                },
                modifier = Modifier.testTag("quiet-save"),
                enabled = canSave,
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("免打扰时段") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .testTag("quiet-time-input"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                QuietTimeRow("开始", "quiet-start", startText, startMinuteText, { startText = it }, { startMinuteText = it })
                QuietTimeRow("结束", "quiet-end", endText, endMinuteText, { endText = it }, { endMinuteText = it })
                // A smaller end than start means the window wraps, e.g. 22:00–07:00 reports that
                // it ends the next day at 07:00.
                val message =
                    if (startInput == null || endInput == null) "小时 00–23，分钟 00–59"
                    else if (startInput == endInput) "请选择不同的开始和结束时间"
                    else if (endInput < startInput) "结束于次日 ${clockMinute(endInput)}"
                    else "结束于当天 ${clockMinute(endInput)}"
                // The hint takes the error colour exactly when saving is disabled.
                Text(
                    text = message,
                    color = if (canSave) PocketMuted else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "此时段内的自动提醒会顺延，单独设置的提醒不受影响。",
                    color = PocketMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        containerColor = PocketPanel,
    )
}

/**
 * Returns minutes since midnight, or null when either part fails to parse or is out of range, e.g.
 * "7" and "05" give 425, and "" gives null.
 */
private fun minuteOf(hourText: String, minuteText: String): Int? {
    val hour = hourText.toIntOrNull()?.takeIf { it in 0..23 } ?: return null
    val minute = minuteText.toIntOrNull()?.takeIf { it in 0..59 } ?: return null
    return hour * 60 + minute
}

@Composable
private fun QuietTimeRow(
    label: String,
    tag: String,
    hourValue: String,
    minuteValue: String,
    onHour: (String) -> Unit,
    onMinute: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        // Index 0 is the hour field and index 1 the minute field; the colon goes before the minute
        // field, and each field's test tag gets a matching suffix.
        listOf(
            Triple("小时", hourValue, onHour),
            Triple("分钟", minuteValue, onMinute),
        ).forEachIndexed { index, (field, value, set) ->
            if (index == 1) Text(":", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = value,
                onValueChange = {
                    if (it.length <= 2 && it.all { char -> char.isDigit() }) set(it)
                },
                modifier = Modifier
                    .width(68.dp)
                    .testTag("$tag-${if (index == 0) "hour" else "minute"}"),
                singleLine = true,
                textStyle = MaterialTheme.typography.titleMedium.copy(textAlign = TextAlign.Center),
                label = { Text(field) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(14.dp),
            )
        }
    }
}

/**
 * Two-step bottom sheet: choose a date first, then a clock time.
 * It cannot submit a time that has already elapsed.
 */
@Composable
internal fun ReminderTimeDialog(
    epochMillis: Long = System.currentTimeMillis() + 60 * 60 * 1000,
    onDismiss: () -> Unit,
    onTime: (Long) -> Unit,
) {
    // The zone is read on each composition and used both to split the initial time and to rebuild
    // the result.
    val zone = ZoneId.systemDefault()
    val initial = Instant.ofEpochMilli(epochMillis).atZone(zone)
    // The date picker works in UTC-midnight millis, so the local date is moved to UTC start of day
    // here and read back with UTC further down, which keeps the calendar date from shifting.
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = initial.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // The time picker starts at the initial local hour and minute in 24-hour mode.
    val timeState = rememberTimePickerState(initial.hour, initial.minute, true)
    // 0 shows the date page and 1 the time page; the back button, the action button and the title
    // all branch on it.
    var editingTime by remember { mutableIntStateOf(0) }
    // A blank string means no error is shown; going back to the date page clears it.
    var error by remember { mutableStateOf("") }
    val scrollState = rememberScrollState()

    PocketBottomSheet(onDismiss) { requestDismiss ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .sheetScrollEdge(PocketPanel, scrollState.canScrollForward)
                .verticalScroll(scrollState)
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("设置提醒", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 8.dp))
            // Null when no date is selected, which disables the action button on both pages.
            val selectedDate = dateState.selectedDateMillis?.let {
                Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
            }
            Text(
                if (editingTime == 0) "选择日期"
                else "${(selectedDate ?: initial.toLocalDate())} · 选择时间",
                color = PocketMuted,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // The page content is chosen from editingTime: page 0 renders the date picker and any
            // other value the time picker.
            PocketMotion(
                editingTime,
                { it },
                Modifier.fillMaxWidth().animateContentSize(tween(190)),
            ) { page ->
                if (page == 0) DatePicker(state = dateState)
                else TimePicker(state = timeState)
            }
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // On the time page this returns to the date page; on the date page it closes the
                // sheet through requestDismiss.
                TextButton(onClick = {
                    if (editingTime == 1) {
                        editingTime = 0
                        error = ""
                    } else requestDismiss(onDismiss)
                }) { Text(if (editingTime == 1) "返回" else "取消") }
                Button(
                    enabled = selectedDate != null,
                    onClick = {
                        if (editingTime == 0) {
                            if (selectedDate != null) editingTime = 1
                        } else {
                            // Joins the chosen date with the picked hour and minute in the system
                            // zone; the 0L fallback is never in the future, so it is always
                            // rejected below.
                            val result = selectedDate?.atTime(timeState.hour, timeState.minute)
                                ?.atZone(zone)?.toInstant()?.toEpochMilli() ?: 0L
                            // The time must be strictly later than now; on success onTime receives
                            // the millis and onDismiss follows, both run through requestDismiss.
                            if (result <= System.currentTimeMillis()) { error = "请选择未来的提醒时间" }
                            else requestDismiss { onTime(result); onDismiss() }
                        }
                    },
                ) { Text(if (editingTime == 0) "下一步" else "确定") }
            }
        }
    }
}
