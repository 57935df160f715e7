/*
 * Fills one settings row inside a flow row. The title takes the leftover width through weight. An
 * optional value follows in PocketMint, then a chevron.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("FunctionName")
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SettingsRowContent(
    title: String,
    value: String?
) {
    Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    // When value is null, the row shows only the title and the chevron.
    value?.let { Text(text = it, color = PocketMint, style = MaterialTheme.typography.bodyMedium) }
    Chevron()
}
