/*
 * Renders a carrier text field with two ways to pick a known profile from CarrierProfiles.all:
 * inline suggestion chips filtered by the typed value, and a bottom sheet with its own search box.
 * Both filters match case-insensitively on a profile's name, code or any alias, and picking a
 * profile sends its name through onChange. Three remembered flags drive the UI: show opens the
 * sheet, search holds the sheet query, and suggest turns the chips on while typing and off after a
 * pick or when the sheet opens.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CarrierField(value: String, enabled: Boolean, onChange: (String) -> Unit) {
    var show by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var suggest by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current value. Trimming means " sf " matches any
    // name, code or alias containing "SF" in any case. A blank value matches every profile, which
    // is why the chip row below also requires a non-blank value.
    val items = CarrierProfiles.all.filter {
        listOf(it.name, it.code)
            .plus(it.aliases)
            .any { a -> a.contains(value.trim(), true) }
    }
    // When true, the field shows as an error and gets the hint text, but input is still accepted.
    val unsupported = isCourierPlatform(value)
    OutlinedTextField(
        value,
        { suggest = true; onChange(it.take(60)) },
        Modifier.fillMaxWidth(),
        enabled,
        label = { Text("快递公司") },
        trailingIcon = {
            TextButton(
                {
                    // Opening the sheet starts with an empty query, so the full list shows, and
                    // hides the inline chips.
                    search = ""
                    suggest = false
                    show = true
                },
                Modifier.semantics {
                    contentDescription = "选择快递公司"
                },
                enabled
            ) {}
        },
        supportingText = if (unsupported) {
            { Text("无法获取平台细节文件，入库时建议包含单号") }
        } else null,
        isError = unsupported,
        singleLine = true
    )
    // Quick suggestions while typing, hidden once the value is exactly a known carrier name
    if (enabled && suggest && value.isNotBlank() && items.isNotEmpty() && items.none { it.name == value }) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items.forEach { profile ->
                    SuggestionChip(
                        {
                            // Hides the chips at once; they would also stay hidden once the value
                            // equals the picked name exactly.
                            suggest = false
                            onChange(profile.name)
                        },
                        { Text(profile.name) }
                    )
                }
            }
        }
    }
    // The sheet's dismiss callback clears show; the content receives close, which takes a block to
    // run for a selection.
    if (show) PocketBottomSheet({ show = false }) { close ->
        val state = rememberLazyListState()
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(.75f)
                .imePadding()
                .padding(horizontal = 20.dp)
        ) {
            Text("选择快递公司", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                search,
                { search = it.take(60) },
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                label = { Text("搜索") },
                singleLine = true
            )
            // Same matching as the inline filter but against the sheet query, so an empty or
            // all-space query lists every profile.
            val list = CarrierProfiles.all.filter {
                listOf(it.name, it.code)
                    .plus(it.aliases)
                    .any { a -> a.contains(search.trim(), true) }
            }
            if (list.isEmpty()) Text("没有匹配结果，可返回直接填写名称", style = MaterialTheme.typography.bodyMedium)
            // weight(1f) lets the list take the height left in the 75% column under the title,
            // search box and empty-result text.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .sheetScrollEdge(PocketPanel, state.canScrollForward),
                state,
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // Keys are carrier codes, so codes in CarrierProfiles.all must be unique;
                // LazyColumn rejects duplicate keys.
                items(list, key = { it.code }) { profile ->
                    TextButton(
                        {
                            // The new name and the closing of the sheet are handed to close as one
                            // block, not run directly.
                            close {
                                onChange(profile.name)
                                show = false
                            }
                        },
                        Modifier.fillMaxWidth()
                    ) {
                        Text(
                            profile.name,
                            fontWeight = if (profile.name == value) FontWeight.Bold else null
                        )
                    }
                }
                // The trailing spacer keeps the last row clear of the navigation bar.
                item { Spacer(Modifier.navigationBarsPadding()) }
            }
        }
    }
}
