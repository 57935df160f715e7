/*
 * Shows a dialog that previews recognized pickup or send drafts, lets the user choose a station,
 * and saves all the drafts at once. The dialog reads importSending, drafts, stations, busy and
 * feedback from PocketModel. It passes the chosen station id to saveDrafts, or stores it in
 * importStationId and clears recognizedPreview when the user switches to per-item editing.
 * RecognizedDraftContent draws each draft as read-only lines, and the small label composables
 * supply the button and empty-state texts.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RecognizedImportDialog(model: PocketModel, selectedStation: String, onAddStation: () -> Unit) {
    val send = model.importSending
    // A station matches when any draft with a non-blank location equals either the station's name
    // or its location.
    val matchedStations = model.stations.filter { station ->
        model.drafts.any { draft -> draft.location.isNotBlank() && (draft.location == station.name || draft.location == station.location) }
    }
    // singleOrNull yields null when no station or several stations match, so an ambiguous match
    // falls through to the next choices.
    val matchedStation = matchedStations.singleOrNull()
    // Prefer the station matched by the drafts, then the selected one if it still exists, then the only station.
    val stationId = rememberSaveable { mutableStateOf(if (send) "" else matchedStation?.id ?: selectedStation.takeIf { id -> model.stations.any { it.id == id } } ?: model.stations.singleOrNull()?.id.orEmpty()) }
    val saveImportedRecords = rememberStorageSave()
    // Outside taps close the dialog only when not busy. Save needs at least one draft, every draft
    // passing canSave, and, outside send mode, a station id that is still in the list.
    AlertDialog(onDismissRequest = { if (!model.busy) model.importing = false }, modifier = Modifier.testTag("recognized-preview"), confirmButton = {
        Button(
            onClick = {
                saveImportedRecords(model.drafts.any { it.locker && it.freeHours > 0 && it.mode != "send" }) {
                    // In send mode the id can still be empty, because it starts as "" and the
                    // enabled check does not require a station for sends.
                    model.saveDrafts(stationId.value, "")
                }
            },
            enabled = !model.busy && model.drafts.isNotEmpty() && model.drafts.all { it.canSave } && (send || model.stations.any { it.id == stationId.value })
        ) { RecognizedImportSaveLabel(model) }
    }, dismissButton = { TextButton(
        onClick = {
            model.importStationId = stationId.value
            model.recognizedPreview = false
        },
        enabled = !model.busy
    ) { RecognizedImportCancelLabel() } }, title = { Text(if (send) "添加寄件" else "添加取件") }, text = {
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Pickups always get the selector, even with no stations; sends get it only when
            // stations exist. Creating a station from the selector is allowed only for sends.
            if (!send || model.stations.isNotEmpty()) StationSelector(model.stations, stationId.value, { stationId.value = it }, Modifier.testTag("recognized-station"), enabled = !model.busy, enableCreate = send)
            // A pickup import with no stations offers a button that calls onAddStation.
            if (!send && model.stations.isEmpty()) TextButton(onClick = onAddStation) { RecognizedImportNoStationsLabel() }
            model.drafts.forEach { draft -> Surface(Modifier.fillMaxWidth().glassCard(), color = Color.Transparent) { RecognizedDraftContent(draft, send) } }
            if (model.feedback.isNotBlank()) Text(model.feedback, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    })
}

@Composable
internal fun RecognizedImportSaveLabel(model: PocketModel) {
    // Three drafts give "保存 3 件"; one draft shows the plain label.
    Text(if (model.drafts.size > 1) "保存 ${model.drafts.size} 件" else "保存")
}

@Composable
internal fun RecognizedImportCancelLabel() {
    Text("逐条修改")
}

@Composable
internal fun RecognizedImportNoStationsLabel() {
    Text("还没有驿站，先添加驿站")
}

/** One recognized draft as read-only lines; blank fields are left out. */
@Composable
internal fun RecognizedDraftContent(draft: Draft, send: Boolean) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The photo is drawn only when the draft has a non-blank photo value.
        if (draft.productPhoto.isNotBlank()) ProductPhoto(draft.productPhoto, Modifier.padding(end = 10.dp).size(48.dp))
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Sends look up sendMethod with a fallback label. For pickups, a locker draft
            // overrides the mode, and an unknown mode gives an empty string.
            val kind = if (send) shippingMethods[draft.sendMethod] ?: "寄件" else if (draft.locker) "快递柜" else modes[draft.mode].orEmpty()
            // The pickup code is the headline; without one, the kind takes its place.
            Text(draft.code.ifBlank { kind }, color = PocketMint, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // The kind is repeated in small text only when the code took the headline, so it never
            // shows twice.
            if (draft.code.isNotBlank() && kind.isNotBlank()) Text(kind, color = PocketMuted, fontSize = 12.sp)
            // With only a carrier, just the carrier is shown; with both blank, the line is
            // skipped.
            listOf(draft.carrier, draft.trackingNumber).filter { it.isNotBlank() }.joinToString(" · ").takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
            listOf(draft.pickupWindow, draft.productName, draft.location, draft.note).filter { it.isNotBlank() }.forEach {
                Text(it, color = PocketMuted, fontSize = 12.sp)
            }
        }
    }
}
