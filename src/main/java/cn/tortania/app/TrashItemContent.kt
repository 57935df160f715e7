/*
 * Renders one row of the trash list for a deleted parcel. While selection mode is on, the row
 * shows a checkbox. It always shows a text column with the parcel summary, its status and when it
 * was deleted. When not selecting, it shows restore and permanent-delete actions. The row shares
 * state with its caller through three MutableState holders: selecting switches the mode, selected
 * holds the chosen parcel ids, and deleting receives parcels waiting for delete confirmation.
 * Every control is disabled while model.busy is true.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * isSelected is passed in rather than read from selected, so the checkbox shows whatever the
 * caller decided.
 */
internal class TrashItemContent(
    private val isSelected: Boolean,
    private val parcel: Parcel,
    private val model: PocketModel,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
    private val deleting: MutableState<List<Parcel>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (selecting.value) {
                // Checking adds parcel.id to the set, so adding it twice changes nothing. For
                // example, unchecking parcel 3 when selected is {3} leaves an empty set and turns
                // selecting off.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = { checked ->
                        val next = if (checked) selected.value + parcel.id else selected.value - parcel.id
                        selected.value = next
                        // Leaving selection mode once nothing is selected
                        if (next.isEmpty()) selecting.value = false
                    },
                    enabled = !model.busy,
                )
            }
            // weight(1f) gives this column all the width left in the row, which keeps the action
            // column on the right.
            Column(Modifier.weight(1f)) {
                // Falls back from code to productName to a fixed label, so description is never
                // blank.
                val description = parcel.code.ifBlank { parcel.productName.ifBlank { "寄件安排" } }
                // A blank carrier is filtered out before joining, so carrier "" and code "A12"
                // give "A12" with no leading separator.
                Text(
                    listOf(parcel.carrier, description).filter { it.isNotBlank() }.joinToString(" · "),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The station name is empty when no entry in model.parcelStations has a matching
                // id, and the filter below then leaves only the status.
                val station = model.parcelStations.find { it.id == parcel.stationId }?.name.orEmpty()
                // Chooses one of four labels from taken and whether mode equals "send". Any other
                // mode value gets the non-send labels.
                val status = if (parcel.taken) (if (parcel.mode == "send") "已寄" else "已取")
                             else (if (parcel.mode == "send") "待寄" else "待取")
                Text(listOf(station, status).filter { it.isNotBlank() }.joinToString(" · "),
                    color = PocketMuted, fontSize = 12.sp)
                if (parcel.productPhoto.isNotBlank()) {
                    ProductPhoto(parcel.productPhoto, Modifier.padding(top = 8.dp).size(56.dp))
                }
                if (parcel.note.isNotBlank()) {
                    Text(parcel.note, color = PocketMuted, fontSize = 12.sp, maxLines = 2)
                }
                Text("删除于 ${date(parcel.deletedAt)}",
                    color = PocketMuted, fontSize = 11.sp)
            }
            // Restore and delete are hidden while selecting, so only the checkbox is active in
            // that mode.
            if (!selecting.value) {
                Column {
                    // Restoring calls the model right away with no confirmation, unlike deletion.
                    TextButton(onClick = {
                        model.restore(parcel)
                    }, enabled = !model.busy) { Text("恢复") }
                    IconButton(
                        // Queues the parcel for the permanent-delete confirmation
                        onClick = { deleting.value = listOf(parcel) },
                        enabled = !model.busy
                    ) { Icon(Icons.Rounded.DeleteForever, null, tint = Color(0xFFFF5E6C)) }
                }
            }
        }
    }
}
