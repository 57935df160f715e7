/*
 * Draws the station at index inside a transparent glass Card that animates as the list changes,
 * handing it to StationCardContent with the edit, link, dialog, share and delete states, model and
 * context.
 */
package cn.tortania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Item content for the station list: one transparent glass card per station.
internal class StationItemContent(
    private val items: List<Station>,
    private val stationEditIdState: MutableState<String?>,
    private val stationLinkState: MutableState<String>,
    private val stationDialogState: MutableState<Boolean>,
    private val sharingStationState: MutableState<Station?>,
    private val deletingStationState: MutableState<Station?>,
    private val model: PocketModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item   = items[index]
        // Per-item flag for inline name editing; kept by remember, so it is lost once the item
        // leaves composition.
        val editingName = remember { mutableStateOf(false) }
        // animateItem is a LazyItemScope member, so the modifier is built inside
        // with(lazyItemScope).
        Card(
            modifier = with(lazyItemScope) { Modifier.animateItem() }
                .glassCard(),
            colors   = CardDefaults.cardColors(containerColor = Color.Transparent),
        ) {
            // Every index gets the same MutableState instances, so a change from one card is seen
            // by all cards.
            StationCardContent(
                item, editingName,
                stationEditIdState, stationLinkState, stationDialogState,
                sharingStationState, deletingStationState, model, context
            )
        }
    }
}
