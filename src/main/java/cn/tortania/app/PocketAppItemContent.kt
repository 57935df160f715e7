/*
 * Renders one row of a lazy list as a ParcelCard and wires the card's callbacks to the model or to
 * shared Compose state. Edit and remind taps only store the parcel in editParcel or timeParcel for
 * other UI to act on. Mark, delete and cancel-reminder go straight to the model. Selection taps go
 * through toggleSelection, which turns on selecting at the first tap and then edits selectedIds.
 */
package cn.tortania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

internal class PocketAppItemContent(
    private val items: List<Parcel>,
    private val station: Station,
    private val model: PocketModel,
    private val filteredContentMotion: Modifier,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<List<Long>>,
    private val now: State<Long>,
    private val editParcel: MutableState<Parcel?>,
    private val timeParcel: MutableState<Parcel?>,
) {
    /**
     * Reading now.value, selecting.value and selectedIds.value here makes the card recompose when
     * any of them changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must come from this same
        // list.
        val parcel = items[index]
        ParcelCard(
            parcel = parcel,
            station = station,
            busy = model.busy,
            now = now.value,
            // Items only animate placement; fade in/out are switched off.
            modifier = with(scope) {
                Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null)
            }.then(filteredContentMotion),
            onMark = { model.mark(parcel) },
            onEdit = { editParcel.value = parcel },
            onDelete = { model.delete(parcel) },
            onRemind = { timeParcel.value = parcel },
            onCancelReminder = { model.cancelReminder(parcel) },
            selecting = selecting.value,
            selected = parcel.id in selectedIds.value,
            onSelect = toggleSelection(parcel, selecting, selectedIds),
        )
    }
}

/**
 * Starting a selection on an id that is already selected empties the list, and otherwise selects
 * just that id. Toggling goes through a Set, so ids never repeat.
 */
internal fun toggleSelection(parcel: Parcel, selecting: MutableState<Boolean>, selectedIds: MutableState<List<Long>>): () -> Unit = {
    if (selecting.value) {
        // With ids [3, 5], tapping 5 leaves [3] and tapping 7 gives [3, 5, 7], because toSet keeps
        // insertion order.
        selectedIds.value = selectedIds.value.toSet().let { ids -> if (parcel.id in ids) ids - parcel.id else ids + parcel.id }.toList()
    } else {
        selecting.value = true
        selectedIds.value = if (parcel.id in selectedIds.value) emptyList() else listOf(parcel.id)
    }
}
