/*
 * Builds the scrolling content for the app's three pages (parcels, stations and identity) inside
 * one LazyColumn. ParcelListContent receives the screen's state holders, scroll states and
 * activity launchers as constructor fields. Invoking it with a page index reads the filter states,
 * filters the model's parcels, picks that page's scroll state and emits the items. The private
 * composables below are thin adapters: each wraps one entry in a single-element list, or passes
 * its LazyItemScope to an item-content builder, and calls the returned function with index 0. Taps
 * write back into the shared state holders, such as the link dialog fields or the filter switches.
 */
package cn.tortania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Holds no state of its own; every MutableState here belongs to the caller. Reads and writes made
 * through this class are therefore seen by the rest of the screen, and the same holders stay valid
 * across recompositions.
 */
internal class ParcelListContent(
    private val model: PocketModel,
    private val parcelScroll: LazyListState,
    private val stationScroll: LazyListState,
    private val identityScroll: LazyListState,
    private val padding: PaddingValues,
    private val sendingState: MutableState<Boolean>,
    private val takenState: MutableState<Boolean>,
    private val selectedStationState: MutableState<String>,
    private val filterShift: Animatable<Offset, AnimationVector2D>,
    private val context: Context,
    private val nowState: State<Long>,
    private val filteredContentMotion: Modifier,
    private val selectingState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<List<Long>>,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val albumLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val stationEditIdState: MutableState<String?>,
    private val stationLinkState: MutableState<String>,
    private val stationDialogState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val editParcelState: MutableState<Parcel?>,
    private val timeParcelState: MutableState<Parcel?>,
    private val sharingStationState: MutableState<Station?>,
    private val deletingStationState: MutableState<Station?>,
) {
    @Composable
    operator fun invoke(page: Int) {
        // Reading the three filter values at the top subscribes this composable to them. A change
        // recomputes selectedList and, through the remember keys, rebuilds the item lambda.
        val sending = sendingState.value
        val taken = takenState.value
        val selected = selectedStationState.value
        // selectedList keeps both taken and untaken parcels. ParcelOverview receives it whole, and
        // the taken split happens later in stationParcels.
        val selectedList: List<Parcel> = model.parcels.filter { parcel ->
            when {
                // A blank selected station means no station filter. Otherwise a parcel must match
                // it exactly. The second rule keeps only parcels whose mode equals "send" while
                // sending, and only the others while not sending. For example, sending=true with
                // selected="" keeps every "send" parcel from any station.
                selected.isNotBlank() && parcel.stationId != selected -> false
                (parcel.mode == "send") != sending -> false
                else -> true
            }
        }
        // Top padding adds 8dp to the scaffold inset. Bottom padding adds 96dp on page 0 and 24dp
        // elsewhere, so an inset of 48dp gives 144dp on the parcel page.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("parcel-list"),
            state = when (page) {
                // Each page has its own LazyListState, so switching pages keeps every page's
                // scroll position.
                0 -> parcelScroll
                1 -> stationScroll
                else -> identityScroll
            },
            contentPadding = PaddingValues(
                start = 16.dp,
                top = padding.calculateTopPadding() + 8.dp,
                end = 16.dp,
                bottom = padding.calculateBottomPadding() + if (pageState.intValue == 0) 96.dp else 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = remember<LazyListScope.() -> Unit>(
                sendingState, page, takenState, model, selectedStationState, filterShift, selectedList,
                sending, taken, context, nowState, filteredContentMotion, selectingState, selectedIdsState,
                scanLauncher, albumLauncher, stationEditIdState, stationLinkState, stationDialogState,
            ) {
                {
                    // This lambda is rebuilt only when one of the remember keys above changes.
                    // State holders that are passed in but are not keys are still read live inside
                    // the items.
                    when (page) {
                        0 -> {
                            item { ParcelHeader(sendingState, takenState, model, selectedStationState) }
                            item { ParcelOverview(filterShift, selectedList, model, sending, selectedStationState) }
                            item { ParcelSummary(takenState, sendingState) }
                            // This is the taken split. The list holds only collected parcels when
                            // taken is true and only uncollected ones otherwise, and both the
                            // station groups and the empty message use it.
                            val stationParcels = selectedList.filter { it.taken == taken }
                            if (sending) {
                                // A stable key lets this one section title keep its identity as
                                // items around it appear or disappear when filters change.
                                item(key = "send-arrangements") {
                                    SendArrangements(filterShift)
                                }
                            }
                            // While sending with no station filter, a placeholder station collects parcels without one
                            val listedStations = model.parcelStations.filter { station ->
                                !(selectedStationState.value.isNotBlank() && station.id != selectedStationState.value)
                            } + if (sending && selectedStationState.value.isBlank()) listOf(Station("", "寄件安排", "")) else emptyList()
                            // Stations are listed in model order, then the placeholder if it was
                            // added. Each station gets the rows of stationParcels whose stationId
                            // equals its id.
                            listedStations.forEach { station ->
                                val stationRows = stationParcels.filter { it.stationId == station.id }
                                // A removed station still shows while it has matching rows, so its
                                // parcels are never hidden. A removed station with zero rows is
                                // skipped entirely.
                                if (!station.removed || stationRows.isNotEmpty()) {
                                    // Per-station headers appear only in pickup mode. In send mode
                                    // the single SendArrangements title stands above all groups.
                                    if (!sending) {
                                        item(key = "station-${station.id}") {
                                            StationHeader(station, filterShift, sending, context, model)
                                        }
                                    }
                                    // Rows are keyed by parcel id, which the lazy list needs to be
                                    // unique. A parcel lands under a station only when its
                                    // stationId matches that station's id.
                                    items(stationRows, key = { it.id }) { parcel ->
                                        ParcelRow(
                                            parcel = parcel,
                                            station = station,
                                            model = model,
                                            editParcelState = editParcelState,
                                            timeParcelState = timeParcelState,
                                            selectingState = selectingState,
                                            selectedIdsState = selectedIdsState,
                                            nowState = nowState,
                                            filteredContentMotion = filteredContentMotion,
                                        )
                                    }
                                }
                            }
                            // The empty card depends only on the taken split, not on which
                            // stations survived the removed check.
                            if (stationParcels.isEmpty()) {
                                item {
                                    EmptyParcels(filteredContentMotion, takenState)
                                }
                            }
                        }

                        1 -> {
                            item {
                                // The upward offset of 10dp moves only the drawn text, not the
                                // space the item takes in the list.
                                Text("站点", color = PocketMuted, fontWeight = FontWeight.SemiBold, modifier = Modifier.offset(y = 10.dp))
                            }
                            item {
                                StationActions(
                                    model = model,
                                    pickLauncher = scanLauncher,
                                    albumLauncher = albumLauncher,
                                    context = context,
                                    editIdState = stationEditIdState,
                                    linkState = stationLinkState,
                                    dialogState = stationDialogState,
                                )
                            }
                            // Shown only when the model has no stations; the action row above is
                            // always present.
                            if (model.stations.isEmpty()) item { EmptyCard("还没有站点", "也可把自己的 Android 设备标为一个站点。") }
                            // Station ids serve as item keys, so each station row keeps its state
                            // while the list changes.
                            items(model.stations, key = { it.id }) { station ->
                                StationRow(
                                    station = station,
                                    model = model,
                                    context = context,
                                    editIdState = stationEditIdState,
                                    linkState = stationLinkState,
                                    dialogState = stationDialogState,
                                    sharingState = sharingStationState,
                                    deletingState = deletingStationState,
                                )
                            }
                        }

                        else -> {
                            // Identity entries are laid out two per row in enum order. An odd
                            // count leaves the last row with one entry, so five entries give rows
                            // of 2, 2 and 1.
                            val identityRows = IdentityEntry.values().toList().chunked(2)
                            item { Text("身份", color = PocketMuted, fontWeight = FontWeight.SemiBold) }
                            items(identityRows) { row ->
                                IdentityRow(row, model)
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Passes the pair as a one-row list and calls the returned builder at index 0, so each lazy item
 * renders exactly one row.
 */
@Composable
private fun LazyItemScope.IdentityRow(entries: List<IdentityEntry>, model: PocketModel) {
    IdentityRowContent(listOf(entries), model)(this, 0)
}

/**
 * Three equal-width entries share the row through weight(1f). Each one is disabled while
 * model.busy is true, so no new station can be started during a pending operation.
 */
@Composable
private fun StationActions(
    model: PocketModel,
    pickLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    albumLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    editIdState: MutableState<String?>,
    linkState: MutableState<String>,
    dialogState: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        StationEntry(R.drawable.ic_qr, "扫码添加", !model.busy, Modifier.weight(1f)) {
            // The scan is limited to QR codes and uses StationScanActivity as its capture screen,
            // with no beep and free rotation. The result is handled by the callback the caller
            // registered on pickLauncher.
            pickLauncher.launch(ScanOptions().apply {
                setCaptureActivity(StationScanActivity::class.java)
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("扫描站点二维码")
                setBeepEnabled(false)
                setOrientationLocked(false)
            })
        }
        // The launcher input is the list of accepted MIME types, here any image.
        StationEntry(R.drawable.ic_photo, "相册二维码", !model.busy, Modifier.weight(1f)) { albumLauncher.launch(arrayOf("image/*")) }
        StationEntry(R.drawable.ic_link, "粘贴链接", !model.busy, Modifier.weight(1f)) {
            // Clearing the edit id and the link before opening the dialog makes it start as an
            // empty new-station entry rather than editing an existing one.
            editIdState.value = null
            linkState.value = ""
            dialogState.value = true
        }
    }
}

@Composable
private fun LazyItemScope.StationRow(
    station: Station,
    model: PocketModel,
    context: Context,
    editIdState: MutableState<String?>,
    linkState: MutableState<String>,
    dialogState: MutableState<Boolean>,
    sharingState: MutableState<Station?>,
    deletingState: MutableState<Station?>,
) {
    // Like the other adapters, this hands one station to the list-based builder and renders index
    // 0 in this item's scope.
    StationItemContent(listOf(station), editIdState, linkState, dialogState, sharingState, deletingState, model, context)(this, 0)
}

@Composable
private fun LazyItemScope.ParcelHeader(
    sendingState: MutableState<Boolean>,
    takenState: MutableState<Boolean>,
    model: PocketModel,
    selectedStationState: MutableState<String>,
) {
    // The header builder gets the filter state holders themselves, not their values, so it can
    // change the sending mode, taken split and station filter.
    StationFilterItem(sendingState, takenState, model, selectedStationState)(this)
}

@Composable
private fun LazyItemScope.ParcelOverview(
    filterShift: Animatable<Offset, AnimationVector2D>,
    list: List<Parcel>,
    model: PocketModel,
    sending: Boolean,
    selectedStationState: MutableState<String>,
) {
    // The overview gets selectedList before the taken split, so it sees both collected and
    // uncollected parcels for the current mode and station.
    PickupOverviewItem(filterShift, list, model, sending, selectedStationState)(this)
}

@Composable
private fun LazyItemScope.ParcelSummary(takenState: MutableState<Boolean>, sendingState: MutableState<Boolean>) {
    // The status row gets the holders for the taken and sending switches, so it can show and
    // change them.
    ParcelStatusRow(takenState, sendingState)(this)
}

@Composable
private fun SendArrangements(filterShift: Animatable<Offset, AnimationVector2D>) {
    // The horizontal part of filterShift, taken as dp, is turned into pixels inside graphicsLayer.
    // That read happens in the layer phase, so the title slides with the filter animation without
    // recomposing.
    Text(
        "寄件安排",
        Modifier.graphicsLayer { translationX = filterShift.value.x.dp.toPx() },
        color = PocketMuted,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun StationHeader(
    station: Station,
    filterShift: Animatable<Offset, AnimationVector2D>,
    sending: Boolean,
    context: Context,
    model: PocketModel,
) {
    // This uses the same translation as SendArrangements, so station titles move in step with the
    // filter animation. Both lines are cut to one line with an ellipsis.
    Column(Modifier.graphicsLayer { translationX = filterShift.value.x.dp.toPx() }.padding(top = 6.dp)) {
        Text(station.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank location adds no second line, so the header is shorter for such stations.
        if (station.location.isNotBlank()) Text(station.location, color = PocketMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun LazyItemScope.ParcelRow(
    parcel: Parcel,
    station: Station,
    model: PocketModel,
    editParcelState: MutableState<Parcel?>,
    timeParcelState: MutableState<Parcel?>,
    selectingState: MutableState<Boolean>,
    selectedIdsState: MutableState<List<Long>>,
    nowState: State<Long>,
    filteredContentMotion: Modifier,
) {
    // The parcel is wrapped in a single-element list together with its station, and the returned
    // builder is called at index 0. The edit, time and selection state holders reach the row
    // content this way.
    PocketAppItemContent(
        listOf(parcel), station, model, filteredContentMotion, selectingState, selectedIdsState, nowState, editParcelState, timeParcelState,
    )(this, 0)
}

@Composable
private fun EmptyParcels(modifier: Modifier, takenState: MutableState<Boolean>) {
    Box(modifier) {
        // The title follows the taken switch, reading "no records" for collected parcels and "no
        // parcels" otherwise. The hint text is the same in both cases.
        EmptyCard(if (takenState.value) "还没有记录" else "还没有包裹", "点右下角的 + 添加包裹信息。")
    }
}
