/*
 * Draws the summary block above the parcel list. It counts the shown parcels by taken state and
 * the stations in play, then passes those counts to PickupOverview. While the shared filterShift
 * animation runs, the block is moved sideways by its x value. The counts are worked out again on
 * each composition from the list given at construction.
 */
package cn.tortania.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class PickupOverviewItem(
    private val filterShift: Animatable<Offset, AnimationVector2D>,
    private val displayedParcels: List<Parcel>,
    private val model: PocketModel,
    private val displaySending: Boolean,
    private val selectedStation: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // filterShift keeps its x in dp, and translationX takes pixels, so the value is converted
        // inside graphicsLayer.
        Box(
            modifier = Modifier
                .graphicsLayer { translationX = filterShift.value.x.dp.toPx() }
                .testTag("parcel-overview"),
            contentAlignment = Alignment.TopStart,
        ) {
            // pending and done split displayedParcels by taken, so together they always equal its
            // size.
            val pending = displayedParcels.count { !it.taken }
            // A blank selection counts every saved station, and any chosen station counts as 1;
            // three saved stations with none chosen gives 3.
            val stationCount = if (selectedStation.value.isBlank()) model.stations.size else 1
            val done = displayedParcels.count { it.taken }
            PickupOverview(pending, stationCount, done, displaySending)
        }
    }
}
