/*
 * Renders one lazy-list row of parcel filters: a mode switch bound to sending and, when the model
 * has stations, a station selector with a reset option bound to selectedStation. All state is
 * caller-owned MutableState, so writes here recompose any other reader, and the LazyItemScope
 * argument is unused.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class StationFilterItem(
    private val sending: MutableState<Boolean>,
    private val taken: MutableState<Boolean>,
    private val model: PocketModel,
    private val selectedStation: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        FlowRow(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The callback acts only when the reported mode differs, so reporting the current mode
            // again leaves taken untouched.
            ParcelModeSwitch(sending.value) { isSending ->
                // Switching the mode clears the "taken" filter
                if (sending.value != isSending) {
                    sending.value = isSending
                    taken.value = false
                }
            }
            // With an empty station list no selector is shown, and selectedStation keeps whatever
            // value it had.
            if (model.stations.isNotEmpty()) {
                StationSelector(
                    stations = model.stations,
                    selected = selectedStation.value,
                    onSelected = { id -> selectedStation.value = id },
                    modifier = Modifier.widthIn(max = 180.dp).testTag("station-filter"),
                    showReset = true,
                )
            }
        }
    }
}
