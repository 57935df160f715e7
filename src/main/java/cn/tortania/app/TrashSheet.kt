/*
 * Shows the trash in a bottom sheet, with a multi-select mode for restoring or permanently
 * deleting parcels through PocketModel. Three remembered states are shared by every part of the
 * sheet. selecting and selected (the chosen parcel ids) are passed to each row's click handlers
 * and to TrashSheetItemContent. deleting holds the parcels waiting in the confirmation dialog.
 * Permanent deletion only happens from that dialog, whose completion callback empties deleting and
 * ends selection. Every model action is disabled while model.busy is true.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TrashSheet(model: PocketModel, onDismiss: () -> Unit) {
    // Turned on by a long press and turned off by endSelection, or by TrashSheetItemClick when the
    // last id is deselected.
    val selecting = remember { mutableStateOf(false) }
    // Holds ids rather than parcels. The filters below match them against the current trash, so an
    // id no longer in trash selects nothing.
    val selected = remember { mutableStateOf(setOf<Long>()) }
    // Parcels waiting for the permanent-delete confirmation.
    val deleting = remember { mutableStateOf(listOf<Parcel>()) }
    val items = model.trash
    // Resets both selection states together, so the mode never stays on with a stale set.
    // restoreMany and the delete confirmation receive it as their callback.
    val endSelection = { selecting.value = false; selected.value = emptySet() }
    PocketBottomSheet(onDismiss) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (selecting.value) "已选 ${selected.value.size} 件" else "回收站", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (selecting.value) {
                // Replaces the set with every id currently in the trash; ids selected earlier are
                // not merged in.
                TextButton({ selected.value = items.mapTo(mutableSetOf()) { it.id } }, enabled = !model.busy) { Text("全选") }
                TextButton(endSelection) { Text("取消") }
            }
        }
        if (selecting.value) Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End) {
            // restoreMany receives endSelection as its callback, so the selection is ended by the
            // model's completion rather than by the tap itself.
            TextButton({ model.restoreMany(items.filter { it.id in selected.value }, endSelection) }, enabled = !model.busy) { Text("恢复所选") }
            // Nothing is deleted here; this only fills deleting, which makes the dialog below
            // appear. An empty selection gives an empty list, so no dialog shows.
            TextButton({ deleting.value = items.filter { it.id in selected.value } }, enabled = !model.busy) { Text("永久删除所选") }
        }
        Text("删除的包裹保留 30 天，到期后自动清理。长按可多选。", Modifier.padding(horizontal = 20.dp), color = PocketMuted, style = MaterialTheme.typography.bodySmall)
        if (items.isEmpty()) {
            Text("回收站是空的", Modifier.padding(20.dp).padding(bottom = 24.dp), color = PocketMuted)
        } else {
            // Built once per composition and invoked per index. Keying each row by parcel id keeps
            // row state attached to its parcel when the list changes.
            val content = TrashSheetItemContent(items, model, selected, selecting, deleting)
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 560.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(items.size, key = { items[it].id }) { content(this, it) }
            }
        }
    }
    // Dismissing or cancelling empties deleting and leaves the selection as it was, so the user
    // can still restore or change it.
    if (deleting.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { deleting.value = emptyList() },
        confirmButton = {
            TextButton({
                // The parcels are turned into a set of ids for permanentlyDelete. Its callback
                // closes the dialog and ends selection in one step.
                model.permanentlyDelete(deleting.value.mapTo(mutableSetOf()) { it.id }) { deleting.value = emptyList(); endSelection() }
            }, enabled = !model.busy) { Text("永久删除") }
        },
        dismissButton = { TextButton({ deleting.value = emptyList() }) { Text("取消") } },
        title = { Text("永久删除 ${deleting.value.size} 件包裹") },
        text = { Text("删除后无法恢复。") },
    )
}

/** A tap toggles the parcel while selecting; outside selection the row's own buttons act. */
internal class TrashSheetItemClick(
    private val parcel: Parcel,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (!selecting.value) return
        // Example: with selected {1, 2}, a tap on parcel 2 gives {1}. A tap on parcel 1 then gives
        // the empty set, which also switches selecting off.
        val next = if (parcel.id in selected.value) selected.value - parcel.id else selected.value + parcel.id
        selected.value = next
        if (next.isEmpty()) selecting.value = false
    }
}

/** A long press starts selection with this parcel, or toggles it while already selecting. */
internal class TrashSheetItemLongClick(
    private val parcel: Parcel,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // While selecting, a long press does exactly what a tap does: it toggles this parcel.
        if (selecting.value) return TrashSheetItemClick(parcel, selecting, selected)()
        selecting.value = true
        selected.value = setOf(parcel.id)
    }
}

/**
 * Builds a TrashItemContent from the same shared states and renders its Content inside this
 * ColumnScope.
 */
@Composable
internal fun ColumnScope.TrashSheetItemCardContent(
    isSelected: Boolean,
    parcel: Parcel,
    model: PocketModel,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    deleting: MutableState<List<Parcel>>,
) = with(TrashItemContent(isSelected, parcel, model, selecting, selected, deleting)) { Content() }
