/*
 * Hides the sheet and runs after only if the sheet is then no longer visible.
 */
package cn.tortania.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideBottomSheet(
    state: SheetState,
    after: () -> Unit,
    closing: MutableState<Boolean>,
) {
    try {
        state.hide()
        if (!state.isVisible) after()
    } finally {
        // Runs even on cancellation or an exception, so closing never stays true.
        closing.value = false
    }
}
