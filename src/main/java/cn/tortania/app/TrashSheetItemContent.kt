/*
 * Draws one row of the trash list as a card whose look and tap handling depend on shared selection
 * state. The caller owns the three MutableState holders, and the same holders reach the click
 * handlers and the card body. A change to the selected set recomposes the row's highlight. Clicks
 * are turned off while the model reports busy.
 */
package cn.tortania.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class TrashSheetItemContent(
    private val items: List<Parcel>,
    private val model: PocketModel,
    private val selected: MutableState<Set<Long>>,
    private val selecting: MutableState<Boolean>,
    private val deleting: MutableState<List<Parcel>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val parcel = items[index]
        // Selection is keyed by parcel id, so the highlight follows the parcel even if its
        // position in the list changes.
        val isSelected = parcel.id in selected.value
        Card(
            Modifier.fillMaxWidth().glassCard().testTag("trash-${parcel.id}").combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !model.busy,
                onLongClick = remember(parcel) {
                    // Keying remember on parcel rebuilds the handler only when this row shows a
                    // different parcel. The handler captures the state holders themselves, not
                    // their current values.
                    TrashSheetItemLongClick(
                        parcel,
                        selecting,
                        selected
                    )
                },
                onClick = remember(parcel) {
                    TrashSheetItemClick(
                        parcel,
                        selecting,
                        selected
                    )
                }),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent),
            border = if (isSelected) BorderStroke(2.dp, PocketMint) else null
        ) {
            // The body gets the same holders plus deleting, which this row never reads itself.
            TrashSheetItemCardContent(
                isSelected,
                parcel,
                model,
                selecting,
                selected,
                deleting
            )
        }
    }
}
