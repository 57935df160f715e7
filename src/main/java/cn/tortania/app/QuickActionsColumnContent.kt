/*
 * Draws one checkbox row per quick action, with the selected actions first and the rest after
 * them. Each row's checkbox adds or removes its action, and each selected row after the first gets
 * an up button that swaps it with the action before it. Both handlers write the shared selected
 * list and then persist it through QuickActions.setActions. The error message is cleared on each
 * toggle and set when the change would leave no action selected.
 */
package cn.tortania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun QuickActionsColumnContent(
    selected: MutableState<List<String>>,
    context: Context,
    errorMsg: MutableState<String>,
) {
    Column {
        val selectedNow = selected.value
        val options = QuickActions.options.keys.toList()
        // Selected actions first, in their saved order, then the remaining options.
        val ordered = selectedNow + options.filterNot { it in selectedNow }
        // Example: options [a, b, c] and selected [c, a] give rows c, a, b.
        ordered.forEach { key ->
            val selectedIdx = selected.value.indexOf(key)
            val isSelected = key in selected.value
            // The handler reads selected.value when it runs, not when it is remembered, so it acts
            // on the current list.
            val toggle = remember(key, context) { toggle@{ checked: Boolean ->
                errorMsg.value = ""
                // Checking appends the key at the end of the order, and unchecking removes its
                // first occurrence.
                val updated = if (checked) selected.value + key else selected.value - key
                // A refused change leaves the state as it was, so the checkbox stays checked.
                if (updated.isEmpty()) {
                    errorMsg.value = "请至少保留一项快捷操作"
                    return@toggle
                }
                selected.value = updated
                QuickActions.setActions(context, updated)
            } }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = toggle,
                    modifier = Modifier.semantics { contentDescription = QuickActions.options.getValue(key) },
                )
                Text(
                    QuickActions.options.getValue(key),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Unselected keys give an index of -1 and the first selected key gives 0, so
                // neither gets an up button.
                if (selectedIdx > 0) {
                    TextButton(
                        onClick = remember(key, context) {
                            {
                                val updated = selected.value.toMutableList()
                                // Example: [c, a] with key a becomes [a, c].
                                java.util.Collections.swap(
                                    updated,
                                    updated.indexOf(key),
                                    updated.indexOf(key) - 1,
                                )
                                selected.value = updated
                                QuickActions.setActions(context, updated)
                            }
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "上移" + QuickActions.options.getValue(key)
                        },
                    ) { Text("↑") }
                }
            }
        }
    }
}
