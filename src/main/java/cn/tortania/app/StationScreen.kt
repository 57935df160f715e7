/*
 * Renders the station page as one scrolling list: a heading, a row of three ways to add a station,
 * a hint when there are no stations, then one card per station. Each card reads the shared
 * selection id to decide its border and which id to report through onSelect. Each card keeps its
 * own remembered flag for its drop-down menu, and every menu action closes that menu before
 * handing the station to the caller. Failures while opening the official pages come back as short
 * Toast messages.
 */
package cn.tortania.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Page 1: ways to add a station, then one card per station. */
@Composable
internal fun StationScreen(
    stations: List<Station>,
    selectedStationId: String?,
    onSelect: (String) -> Unit,
    onRefresh: (Station) -> Unit,
    onCreate: () -> Unit,
    onImportFile: () -> Unit,
    onImportUrl: () -> Unit,
    onScanQr: () -> Unit,
    onEdit: (String) -> Unit,
    onCopyKey: (Station) -> Unit,
    onShare: (Station) -> Unit,
    onDelete: (Station) -> Unit,
    scroll: LazyListState,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    // Passed to openOfficial and openOfficialPage so that any error message they report appears as
    // a short Toast.
    val onError: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    // Keeps the caller's top and bottom insets and adds 8dp on top and 24dp at the bottom, so a
    // 64dp top inset becomes 72dp.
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
        item { Text("驿站", color = PocketMuted, fontWeight = FontWeight.SemiBold) }
        item {
            // Giving each entry weight 1f splits the row width evenly among the three buttons.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StationEntry(R.drawable.ic_qr, "扫码添加", true, Modifier.weight(1f), onScanQr)
                StationEntry(R.drawable.ic_photo, "相册识别", true, Modifier.weight(1f), onImportFile)
                StationEntry(R.drawable.ic_link, "粘贴链接", true, Modifier.weight(1f), onCreate)
            }
        }
        // The hint is added only for an empty list, and in that case the items call below adds
        // zero cards.
        if (stations.isEmpty()) item {
            Text("还没有驿站。扫描驿站的取件二维码、识别相册中的二维码，或粘贴取件页面链接即可添加。", color = PocketMuted, fontSize = 12.sp)
        }
        // StationItemKey builds each item's key from the station id, so remembered state and
        // animateItem stay with a station when the list changes.
        items(stations.size, StationItemKey({ it.id }, stations), StationItemContentType(StationNoContentType, stations)) { index ->
            val station = stations[index]
            // When this card is already selected, onSelect gets an empty string, so a second tap
            // clears the selection instead of choosing the card again.
            val selected = station.id == selectedStationId
            // The menu flag is remembered per list item and starts closed.
            val menu = remember { mutableStateOf(false) }
            // Only the selected card gets a 2dp border in the primary color, and the container
            // color is transparent.
            Card(
                modifier = Modifier.animateItem().glassCard(),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
            ) {
                StationCard(
                    station = station,
                    editingName = null,
                    onOpen = { openOfficial(context, station, onError) },
                    onSearch = { openOfficialPage(context, officialSearchIntent(station), onError) },
                    onCopyKey = { onCopyKey(station) },
                    menu = menu,
                    selected = selected,
                    onSelect = { onSelect(if (selected) "" else station.id) },
                ) {
                    // Each item sets menu.value to false before calling its handler, so the menu
                    // is closed once the action starts.
                    DropdownMenuItem(editItemLabel, { menu.value = false; onEdit(station.id) })
                    DropdownMenuItem(shareItemLabel, { menu.value = false; onShare(station) })
                    DropdownMenuItem(deleteItemLabel, { menu.value = false; onDelete(station) })
                }
            }
        }
    }
}
