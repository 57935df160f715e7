package cn.tortania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * Renders one parcel card per lazy-list index; the caller shares the mutable states, so edit
 * targets and selection changes made here are visible outside.
 */
internal class PocketAppItemContent(
    private val items: List<Parcel>,
    private val station: Station,
    private val model: PocketModel,
    private val filteredContentMotion: Modifier,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val now: State<Long>,
    private val editParcel: MutableState<Parcel?>,
    private val timeParcel: MutableState<Parcel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from this same items list, or this throws IndexOutOfBoundsException.
        val parcel = items[index]
        ParcelCard(
            parcel = parcel,
            station = station,
            isBusy = model.busy,
            nowMs = pocketAppNow(now),
            // Items only animate placement; fade in/out are switched off.
            modifier = with(scope) {
                // animateItem exists only on LazyItemScope, hence the with(scope).
                Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null)
            }.then(filteredContentMotion),
            onOpen = { model.openParcel(parcel) },
            onEdit = editParcelAction(parcel, editParcel),
            onDelete = { model.deleteParcel(parcel) },
            onEditTime = editTimeAction(parcel, timeParcel),
            onSetWantFinish = { model.markWantFinish(parcel) },
            selecting = pocketAppSelecting(selecting),
            selected = pocketAppSelectedIds(selectedIds).contains(parcel.id),
            onToggleSelect = toggleSelection(parcel, selecting, selectedIds),
        )
    }
}
