/*
 * Renders the identity page as a lazy list: a heading, then one item for each pair of
 * IdentityEntry constants. Helper objects supply each row's key, content type and composable.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Page 2: the identity entries in rows of two cards. */
@Composable
internal fun IdentityPage(model: PocketModel, scroll: LazyListState, contentPadding: PaddingValues) {
    // Built once. With three entries, chunked(2) gives two rows, and the second row holds one
    // card.
    val rows = remember { IdentityEntry.values().toList().chunked(2) }
    // Recreated only when rows or model change, so every item shares one stable instance.
    val rowContent = remember(rows, model) { IdentityRowContent(rows, model) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = scroll,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = contentPadding.calculateTopPadding() + 8.dp,
            end = 16.dp,
            bottom = contentPadding.calculateBottomPadding() + 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("身份", color = PocketMuted, fontWeight = FontWeight.SemiBold) }
        // Each row is keyed by its first entry's name, which stays unique because each entry
        // belongs to exactly one row.
        items(
            rows.size,
            IdentityItemKey({ row -> row.first().name }, rows),
            IdentityItemContentType(IdentityNoContentType, rows),
        ) { index -> rowContent(this, index) }
    }
}
