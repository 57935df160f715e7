/*
 * Builds the top of the pocket screen: a header that switches between a title row and a selection
 * header, with a progress bar under it while the model is busy. FrostedPanelContent reads and
 * writes states it is given, so clicks here change state the caller also holds. selecting and
 * selectedIds drive the selection header, queryOpen and settings are only ever set to true, and
 * page decides whether the add button shows. SelectionHeader keeps no state; it shows a count and
 * forwards clicks to its callbacks.
 */
package cn.tortania.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * visibleParcels is a plain list fixed at construction, so select-all works on the parcels passed
 * in, not on any later list.
 */
internal class FrostedPanelContent(
    private val model: PocketModel,
    private val selecting: MutableState<Boolean>,
    private val visibleParcels: List<Parcel>,
    private val selectedIds: MutableState<List<Long>>,
    private val queryOpen: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Column(Modifier.statusBarsPadding()) {
        // The selection flag becomes a key of 1 or 0, and the content lambda gets the flag back as
        // isSelection to choose which header to draw.
        PocketMotion(selecting.value, { if (it) 1 else 0 }, Modifier.fillMaxWidth()) { isSelection ->
            if (isSelection) {
                // allSelected also needs a non-empty list, so with 0 visible and 0 selected it is
                // false. onAll compares sizes only: with 3 visible, 1 selected gives all 3 ids,
                // and 3 selected clears to empty.
                SelectionHeader(
                    count = selectedIds.value.size,
                    allSelected = visibleParcels.isNotEmpty() && selectedIds.value.size == visibleParcels.size,
                    onCancel = { exitSelection(selecting, selectedIds) },
                    onAll = { selectedIds.value = if (selectedIds.value.size == visibleParcels.size) emptyList() else visibleParcels.map { it.id } },
                )
            } else {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 18.dp, top = 6.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("取件口袋", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The add button appears only on page 0; other pages show just the title and
                    // settings.
                    if (page.intValue == 0) {
                        TextButton(
                            onClick = { queryOpen.value = true },
                            modifier = Modifier.testTag("parcel-query"),
                            content = { Text("添加") },
                        )
                    }
                    IconButton(
                        onClick = { settings.value = true },
                        content = { Text("设置") },
                    )
                }
            }
        }
        // The progress bar animates in and out as model.busy changes.
        AnimatedVisibility(
            visible = model.busy,
            content = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)) },
        )
    }
    }
}

/**
 * Header shown while selecting: the count, select all (or none) and leaving selection.
 */
@Composable
internal fun SelectionHeader(count: Int, allSelected: Boolean, onCancel: () -> Unit, onAll: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCancel) { Text("取消") }
        Text("已选 $count 件", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The label follows allSelected, so it reads select none only when every visible parcel is
        // selected.
        TextButton(onClick = onAll) { Text(if (allSelected) "全不选" else "全选") }
    }
}
