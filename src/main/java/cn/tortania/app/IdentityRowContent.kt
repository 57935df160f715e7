/*
 * Draws row index of items as IdentityCards of equal weight, spaced 12dp apart, each reporting
 * errors to a remembered IdentityActionHandler.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row of identity cards; a row holding a single card is padded with an empty weighted spacer.
internal class IdentityRowContent(
    private val items: List<List<IdentityEntry>>,
    private val model: PocketModel
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // items[index] throws if index falls outside items.
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { identityEntry ->
                val actionHandler = remember(model) { IdentityActionHandler(model) }
                IdentityCard(
                    entry = identityEntry,
                    onError = actionHandler,
                    modifier = Modifier.weight(1f)
                )
            }
            // With one card, the weight-1 spacer takes the other half of the width (1:1), so a
            // lone card matches the cards in a two-card row.
            if (row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
