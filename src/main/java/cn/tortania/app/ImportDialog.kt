/*
 * Hosts the add dialog for pickups or sends. Text is parsed by the model, images go through
 * ImportImageInput, and every resulting draft is shown as editable DraftFields. All drafts live in
 * model.drafts, which the dialog replaces as a whole on each edit, addition or removal. Save is
 * enabled only when every draft can save and, for pickups, a known station is chosen; it calls
 * model.saveDrafts through the storage-save wrapper. ProductPhotoField lets a draft pick and crop
 * a product photo, and it reports its busy state up so the dialog locks while it works.
 */
package cn.tortania.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Paste, parse, correct and save; images go through ImportImageInput. onDismiss closes the import
 * for adding a station first, which pickup parcels need.
 */
@Composable
fun ImportDialog(model: PocketModel, stationId: String, sending: Boolean, onDismiss: () -> Unit) {
    // The given station if it still exists; otherwise a pickup takes the only station and a send none.
    var station by rememberSaveable {
        // rememberSaveable keeps the choice across configuration changes. The start value is
        // computed once, so later changes to the station list do not reset it.
        mutableStateOf(stationId.takeIf { id -> model.stations.any { it.id == id } } ?: if (sending) "" else model.stations.singleOrNull()?.id.orEmpty())
    }
    // Set by the image input and by any draft's photo field; together with model.busy it locks
    // every control.
    var inputBusy by remember { mutableStateOf(false) }
    val save = rememberStorageSave()
    val enabled = !model.busy && !inputBusy
    // Closing sets model.importing to false rather than calling onDismiss, and it is ignored while
    // the model is busy.
    AlertDialog(onDismissRequest = { if (!model.busy) model.importing = false }, modifier = Modifier.testTag("import-dialog"), confirmButton = {
        Button(
            onClick = {
                save(model.drafts.any { it.locker && it.freeHours > 0 && it.mode != "send" }) { model.saveDrafts(station, "") }
            },
            modifier = Modifier.testTag("import-save"),
            enabled = enabled && model.drafts.isNotEmpty() && model.drafts.all { it.canSave } && (sending || model.stations.any { it.id == station }),
        ) { Text("保存") }
    }, dismissButton = {
        TextButton(onClick = { model.importing = false }, enabled = !model.busy) { Text("取消") }
    }, title = { Text(if (sending) "添加寄件" else "添加取件") }, text = {
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Sends with no stations hide the selector, since they need none. Pickups always show
            // it, and only sends may create a station from it.
            if (!sending || model.stations.isNotEmpty()) StationSelector(model.stations, station, { station = it }, Modifier.testTag("import-station"), enabled = enabled, enableCreate = sending)
            // A pickup cannot be saved without a station, so this offers to leave and add one.
            if (!sending && model.stations.isEmpty()) TextButton(onClick = onDismiss) { RecognizedImportNoStationsLabel() }
            // Pasted text is cut to 50,000 characters.
            OutlinedTextField(
                model.importText,
                { model.importText = it.take(50_000) },
                Modifier.fillMaxWidth().heightIn(min = 96.dp).testTag("import-text"),
                enabled = enabled,
                label = { Text(if (sending) "粘贴寄件页面文字" else "粘贴取件短信或页面文字") },
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { model.parse() }, Modifier.testTag("import-parse"), enabled = enabled) { Text("识别") }
                // Appending keeps the drafts already corrected and clears the text for the next paste.
                if (model.drafts.isNotEmpty()) OutlinedButton(onClick = { model.parse(true) }, enabled = enabled) { Text("追加识别") }
                // A blank draft starts in send mode when sending and in self mode otherwise.
                TextButton(
                    onClick = { model.drafts = model.drafts + Draft("", "", "", if (sending) "send" else "self") },
                    enabled = enabled,
                ) { Text("手动填写") }
            }
            // Reports its busy state through inputBusy, so the fields lock while images are read.
            ImportImageInput(model, sending) { inputBusy = it }
            // Messages otherwise wait until the import closes; a blank paste reports here.
            model.message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Non-error feedback appears muted beneath the message.
            if (model.feedback.isNotBlank()) Text(model.feedback, color = PocketMuted, style = MaterialTheme.typography.bodySmall)
            // Sends offer no mode chips, so each send draft stays in send mode; pickups choose
            // between code, light and self.
            val choices = if (sending) emptyList() else listOf("code", "light", "self")
            // Each draft is edited by its index, so a change rebuilds the list with that position
            // replaced, and a removal shifts the later indexes.
            model.drafts.forEachIndexed { index, draft ->
                Surface(Modifier.fillMaxWidth().glassCard(), color = Color.Transparent) {
                    Column(Modifier.padding(12.dp)) {
                        DraftFields(draft, choices, enabled, { inputBusy = it }) { changed ->
                            model.drafts = model.drafts.toMutableList().also { it[index] = changed }
                        }
                        TextButton(
                            onClick = { model.drafts = model.drafts.filterIndexed { i, _ -> i != index } },
                            Modifier.align(Alignment.End),
                            enabled = enabled,
                        ) { Text("移除", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    })
}

/**
 * The editable fields of one draft. modeChoices lists the modes offered; the send fields show when
 * the draft is a send.
 */
@Composable
internal fun DraftFields(draft: Draft, modeChoices: List<String>, enabled: Boolean, onBusy: (Boolean) -> Unit, onChange: (Draft) -> Unit) {
    // Send drafts swap the locker and free-hours fields for a shipping method and a pickup window,
    // and they relabel the code and location fields.
    val send = draft.mode == "send"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (modeChoices.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            modeChoices.forEach { mode ->
                FilterChip(draft.mode == mode, { onChange(draft.copy(mode = mode)) }, { Text(modes[mode].orEmpty()) }, enabled = enabled)
            }
        }
        if (send) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            shippingMethods.forEach { (method, label) ->
                // Tapping the chosen method again clears it.
                FilterChip(draft.sendMethod == method, { onChange(draft.copy(sendMethod = if (draft.sendMethod == method) "" else method)) }, { Text(label) }, enabled = enabled)
            }
        }
        // Each text field caps its input: 80 characters for code, window and location, 120 for
        // product name and 200 for note.
        OutlinedTextField(
            draft.code,
            { onChange(draft.copy(code = it.take(80))) },
            Modifier.fillMaxWidth().testTag("draft-code"),
            enabled,
            label = { Text(if (send) "寄件码" else if (draft.mode == "light") "亮灯码" else "取件码") },
            singleLine = true,
        )
        // A carrier typed by hand clears carrierAutoFilled.
        CarrierField(draft.carrier, enabled) { onChange(draft.copy(carrier = it, carrierAutoFilled = false)) }
        // The tracking number goes through withTrackingNumber instead of a plain copy.
        OutlinedTextField(draft.trackingNumber, { onChange(draft.withTrackingNumber(it)) }, Modifier.fillMaxWidth(), enabled, label = { Text("快递单号") }, singleLine = true)
        if (send) {
            OutlinedTextField(draft.pickupWindow, { onChange(draft.copy(pickupWindow = it.take(80))) }, Modifier.fillMaxWidth(), enabled, label = { Text("上门时间") }, singleLine = true)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Switch(draft.locker, { onChange(draft.copy(locker = it)) }, enabled = enabled)
                Text("快递柜")
            }
            // Only digits up to three long are accepted. Typing 48 stores 48, and a fourth digit
            // is ignored. An empty field stores 0, which shows as blank, so 0 and no value look
            // the same.
            if (draft.locker) OutlinedTextField(
                if (draft.freeHours > 0) draft.freeHours.toString() else "",
                { text -> if (text.all { it.isDigit() } && text.length <= 3) onChange(draft.copy(freeHours = text.toIntOrNull() ?: 0)) },
                Modifier.fillMaxWidth(),
                enabled,
                label = { Text("免费存放（小时）") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        OutlinedTextField(draft.location, { onChange(draft.copy(location = it.take(80))) }, Modifier.fillMaxWidth(), enabled, label = { Text(if (send) "寄件地点" else "取件地点") }, singleLine = true)
        OutlinedTextField(draft.productName, { onChange(draft.copy(productName = it.take(120))) }, Modifier.fillMaxWidth(), enabled, label = { Text("商品名称") }, singleLine = true)
        ProductPhotoField(draft, enabled, onBusy, onChange)
        OutlinedTextField(draft.note, { onChange(draft.copy(note = it.take(200))) }, Modifier.fillMaxWidth().testTag("draft-note"), enabled, label = { Text("备注") })
    }
}

/**
 * Keeps its own busy, crop and error state for each draft card. rememberUpdatedState lets the
 * picker callback and the crop result use the latest draft and onChange, even if the card
 * recomposed while the picker was open.
 */
@Composable
private fun ProductPhotoField(draft: Draft, enabled: Boolean, onBusy: (Boolean) -> Unit, onChange: (Draft) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val crop = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val change = rememberUpdatedState(onChange)
    val current = rememberUpdatedState(draft)
    // OpenDocument returns null when the picker is cancelled, and then nothing happens.
    val album = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Busy is raised here, before the coroutine starts, so the buttons lock at once;
            // importProductPhoto receives the same flags.
            busy.value = true
            onBusy(true)
            scope.launch { importProductPhoto(onBusy, context, uri, change, current, crop, error, busy) }
        }
    }
    // A 72 dp preview shows only when a photo is set.
    if (draft.productPhoto.isNotBlank()) ProductPhoto(draft.productPhoto, Modifier.size(72.dp))
    FlowRow { ProductPhotoEditorActions(enabled, album, draft, onChange, busy, crop) }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    // Cropping starts again from the whole recognized image when there is one.
    if (crop.value) ProductCropDialog(draft.imageSource.ifBlank { draft.productPhoto }, { crop.value = false }, false) { name ->
        change.value(current.value.copy(productPhoto = name))
        // The new name was written into the latest draft through current, so edits made in the
        // meantime are kept; then the crop dialog closes.
        crop.value = false
    }
}
