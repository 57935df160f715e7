/*
 * Draws the full-width top panel, a rectangular frosted panel tagged "top-panel" for tests. Its
 * content is built by FrostedPanelContent from the same model and state holders, and it is then
 * invoked with the panel's content scope.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag

internal class PocketAppTopPanel(
    private val model: PocketModel,
    private val selecting: MutableState<Boolean>,
    private val visibleParcels: List<Parcel>,
    private val selectedIds: MutableState<List<Long>>,
    private val queryOpen: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val page: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        FrostedPanel(
            modifier = Modifier.fillMaxWidth().testTag("top-panel"),
            shape = RectangleShape,
        ) {
            // A new FrostedPanelContent is built on each recomposition and called at once with
            // this, the receiver of FrostedPanel's content lambda. The state holders are passed
            // through as they are, so writes made inside it reach the caller's state.
            FrostedPanelContent(
                model = model,
                selecting = selecting,
                visibleParcels = visibleParcels,
                selectedIds = selectedIds,
                queryOpen = queryOpen,
                settings = settings,
                page = page,
            )(this)
        }
    }
}
