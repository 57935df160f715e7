/*
 * Lets the user edit one saved parcel. A Draft is seeded from the parcel and DraftFields edits it.
 * Save hands the draft and its note to onSave through the storage-save wrapper.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Edits a saved parcel's fields; its station, source and times stay as they are. */
@Composable
fun EditParcelDialog(parcel: Parcel, busy: Boolean, onDismiss: () -> Unit, onSave: (Draft, String) -> Unit) {
    // Keyed on the parcel id, so edits survive recomposition and reset only when a different
    // parcel is shown.
    var draft by remember(parcel.id) {
        mutableStateOf(
            Draft(
                parcel.code, parcel.carrier, parcel.source, parcel.mode, parcel.locker, parcel.freeHours, parcel.location,
                parcel.note, parcel.sendMethod, parcel.pickupWindow, parcel.productName, parcel.productPhoto,
                trackingNumber = parcel.trackingNumber,
            )
        )
    }
    // Set by the photo field while a product photo is being imported; it blocks Save and the
    // fields until the import ends.
    var photoBusy by remember { mutableStateOf(false) }
    val save = rememberStorageSave()
    // Outside taps and back are ignored while busy. The first argument to save is true only for a
    // locker pickup with free hours set.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, modifier = Modifier.testTag("edit-dialog"), confirmButton = {
        Button(
            onClick = { save(draft.locker && draft.freeHours > 0 && draft.mode != "send") { onSave(draft, draft.note) } },
            modifier = Modifier.testTag("edit-save"),
            enabled = !busy && !photoBusy && draft.canSave,
        ) { Text("保存") }
    }, dismissButton = {
        TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
    }, title = { Text(if (parcel.mode == "send") "编辑寄件" else "编辑包裹") }, text = {
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
            // The mode chips offer every key of modes, while the import dialog limits its drafts
            // to a fixed few.
            DraftFields(draft, modes.keys.toList(), !busy && !photoBusy, { photoBusy = it }) { draft = it }
        }
    })
}
