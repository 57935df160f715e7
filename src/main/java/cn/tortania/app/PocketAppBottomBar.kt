/*
 * Draws the bottom area. It switches between page navigation and a selection action bar by the
 * shared selecting flag, and it writes its measured height into bottomBarHeight. Every piece of
 * state is a MutableState or MutableIntState passed in by the caller, and this class only reads
 * and writes them. In selection mode, marking sends the selected ids to model.markMany and passes
 * a callback that calls exitSelection. Delete only stores the id set in deleteSelection and
 * removes nothing here.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

internal class PocketAppBottomBar(
    private val bottomBarHeight: MutableIntState,
    private val selecting: MutableState<Boolean>,
    private val model: PocketModel,
    private val selectedIds: MutableState<List<Long>>,
    private val taken: MutableState<Boolean>,
    private val page: MutableIntState,
    private val sending: MutableState<Boolean>,
    private val deleteSelection: MutableState<Set<Long>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered with no keys, so onSizeChanged gets the same lambda each time. The height
        // stored is IntSize.height, in pixels, and it is updated whenever the box is resized.
        val recordBarHeight = remember { { size: IntSize -> bottomBarHeight.intValue = size.height } }
        Box(
            modifier = Modifier.onSizeChanged(recordBarHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // Selection mode and navigation mode animate as separate categories
            val selectionCategory = remember { { isSelecting: Boolean -> if (isSelecting) 1 else 0 } }

            // The branch shown is chosen by the boolean PocketMotion hands to its content, which
            // is inSelection here.
            PocketMotion(
                target = selecting.value,
                order = selectionCategory,
                modifier = Modifier.fillMaxWidth(),
            ) { inSelection ->
                if (inSelection) {
                    val selectedCount = selectedIds.value.size
                    // Both selection buttons share this flag. With 0 ids selected, or while the
                    // model is busy, neither mark nor delete can be pressed.
                    val markEnabled = selectedCount > 0 && !model.busy
                    // The label depends on two flags, and taken is checked first. With taken and
                    // sending both true, the first label is used. With only taken true, the second
                    // is used. With only sending true, the third is used. With neither true, the
                    // last is used.
                    val label = when {
                        taken.value && sending.value -> "恢复待寄"
                        taken.value -> "恢复待取"
                        sending.value -> "标记已寄"
                        else -> "标记已取"
                    }
                    val markSelected: () -> Unit = remember(model, selectedIds, taken, selecting) {
                        {
                            // The flag is read when the button is pressed and inverted. A view of
                            // taken parcels marks them with false, and any other view marks them
                            // with true.
                            val shouldTake = !taken.value
                            // toSet drops duplicate ids before they reach markMany. exitSelection
                            // is not called here but is handed to markMany as its trailing
                            // callback.
                            model.markMany(selectedIds.value.toSet(), shouldTake) { exitSelection(this@PocketAppBottomBar.selecting, selectedIds) }
                        }
                    }
                    // The ids are copied into a Set at click time, so later changes to selectedIds
                    // do not change what is queued for deletion.
                    val onDelete = remember(selectedIds) { { deleteSelection.value = selectedIds.value.toSet() } }
                    ParcelSelectionBar(
                        enabled = markEnabled,
                        actionText = label,
                        onMarkClick = markSelected,
                        onDeleteClick = onDelete,
                    )
                } else {
                    // Writing intValue triggers recomposition, which passes the new page back into
                    // PocketNavigation.
                    val onPageSelected = remember(page) { { selected: Int -> page.intValue = selected } }
                    PocketNavigation(
                        page = page.intValue,
                        onPage = onPageSelected,
                    )
                }
            }
        }
    }
}

/**
 * The bar that replaces the navigation while selecting: mark the selection, or delete it.
 */
@Composable
internal fun ParcelSelectionBar(enabled: Boolean, actionText: String, onMarkClick: () -> Unit, onDeleteClick: () -> Unit) {
    FrostedPanel(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) on both buttons splits the row width evenly between mark and delete.
            Button(onClick = onMarkClick, enabled = enabled, modifier = Modifier.weight(1f)) { Text(actionText) }
            OutlinedButton(onClick = onDeleteClick, enabled = enabled, modifier = Modifier.weight(1f)) {
                Text("删除", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
