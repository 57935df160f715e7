/*
 * Lays out the app's main screen and its switch to settings. PocketAppContent holds no state of
 * its own. It takes every hoisted state and launcher from its caller and passes them positionally
 * into PocketAppBody, inside a crossfade keyed on the settings flag. PocketAppBody shows either
 * the settings screen or a scaffold with a top bar, a bottom bar, an add button and a sliding
 * pager that picks the parcel, station or identity page from page.intValue. A snackbar host
 * overlays the scaffold, and the station page's callbacks write the dialog, share and delete
 * states supplied by the caller.
 */
package cn.tortania.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.getSystemService
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Arguments are forwarded in the same order as PocketAppBody's parameters, after the settings flag
 * and the Box scope. The call is positional, and several parameters share one type: settings,
 * selecting, queryOpen, taken, sending and stationDialog are all MutableState<Boolean>. So a
 * parameter added or moved in one list but not the other can still compile while wiring states to
 * the wrong roles.
 */
@Composable
internal fun PocketAppContent(
    snackbar: SnackbarHostState,
    snackbarBottom: Dp,
    model: PocketModel,
    settings: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    visibleParcels: List<Parcel>,
    selectedIds: MutableState<List<Long>>,
    queryOpen: MutableState<Boolean>,
    page: MutableIntState,
    bottomBarHeight: MutableIntState,
    taken: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    deleteSelection: MutableState<Set<Long>?>,
    addParcel: () -> Unit,
    backdrop: PocketBackdrop,
    parcelScroll: LazyListState,
    stationScroll: LazyListState,
    identityScroll: LazyListState,
    selectedStation: MutableState<String>,
    filterShift: Animatable<Offset, AnimationVector2D>,
    context: Context,
    now: State<Long>,
    filteredContentMotion: Modifier,
    scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    album: ManagedActivityResultLauncher<Array<String>, Uri?>,
    stationEditId: MutableState<String?>,
    stationLink: MutableState<String>,
    stationDialog: MutableState<Boolean>,
    editParcel: MutableState<Parcel?>,
    timeParcel: MutableState<Parcel?>,
    sharingStation: MutableState<Station?>,
    deletingStation: MutableState<Station?>,
) {
    // This Box exists so its BoxScope can be handed down as this@Box.
    Box(Modifier.fillMaxSize()) {
        // Fade-in takes 170 ms and fade-out 130 ms, running together, so the old screen is gone 40
        // ms before the new one is fully shown. Each copy renders from its own showingSettings
        // value rather than reading settings.value. During the fade, the outgoing screen keeps
        // drawing the branch it had.
        AnimatedContent(
            targetState = settings.value,
            transitionSpec = { fadeIn(tween(170)) togetherWith fadeOut(tween(130)) },
            modifier = Modifier.fillMaxSize(),
            label = "screen",
        ) { showingSettings ->
            PocketAppBody(
                showingSettings, this@Box,
                snackbar,
                snackbarBottom,
                model,
                settings,
                selecting,
                visibleParcels,
                selectedIds,
                queryOpen,
                page,
                bottomBarHeight,
                taken,
                sending,
                deleteSelection,
                addParcel,
                backdrop,
                parcelScroll,
                stationScroll,
                identityScroll,
                selectedStation,
                filterShift,
                context,
                now,
                filteredContentMotion,
                scan,
                album,
                stationEditId,
                stationLink,
                stationDialog,
                editParcel,
                timeParcel,
                sharingStation,
                deletingStation,
            )
        }
    }
}

/**
 * The screen inside the settings transition; boxScope is the full-screen Box around it. The
 * transition does not apply that Box's alignment, so the snackbar aligns in a Box of its own.
 */
@Composable
internal fun PocketAppBody(
    showSettings: Boolean,
    boxScope: BoxScope,
    snackbar: SnackbarHostState,
    snackbarBottom: Dp,
    model: PocketModel,
    settings: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    visibleParcels: List<Parcel>,
    selectedIds: MutableState<List<Long>>,
    queryOpen: MutableState<Boolean>,
    page: MutableIntState,
    bottomBarHeight: MutableIntState,
    taken: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    deleteSelection: MutableState<Set<Long>?>,
    addParcel: () -> Unit,
    backdrop: PocketBackdrop,
    parcelScroll: LazyListState,
    stationScroll: LazyListState,
    identityScroll: LazyListState,
    selectedStation: MutableState<String>,
    filterShift: Animatable<Offset, AnimationVector2D>,
    context: Context,
    now: State<Long>,
    filteredContentMotion: Modifier,
    scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    album: ManagedActivityResultLauncher<Array<String>, Uri?>,
    stationEditId: MutableState<String?>,
    stationLink: MutableState<String>,
    stationDialog: MutableState<Boolean>,
    editParcel: MutableState<Parcel?>,
    timeParcel: MutableState<Parcel?>,
    sharingStation: MutableState<Station?>,
    deletingStation: MutableState<Station?>,
) = with(boxScope) {
        // While this branch is chosen, nothing in the else branch is composed, including the
        // SnackbarHost below.
        if (showSettings) {
            // Clearing settings.value changes the AnimatedContent target, which fades back to the
            // main branch. Because page and the other states are left untouched here, the main
            // screen returns on the page it showed before.
            SettingsScreen(model) { settings.value = false }
        } else Box(Modifier.fillMaxSize()) {
            // The Scaffold pads only for horizontal safe-drawing insets and passes zero
            // contentWindowInsets, so the padding it hands to content covers just the bars' own
            // sizes. PocketAppTopPanel, PocketAppBottomBar and AddParcelButtonVisibility each
            // return a composable lambda, which is invoked at once with (). The content Box below
            // takes no padding itself, so it and its backdrop fill the space behind the bars. Each
            // page receives the padding as contentPadding instead.
            Scaffold(
                modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
                topBar = { PocketAppTopPanel(model, selecting, visibleParcels, selectedIds, queryOpen, settings, page)() },
                bottomBar = { PocketAppBottomBar(bottomBarHeight, selecting, model, selectedIds, taken, page, sending, deleteSelection)() },
                floatingActionButton = { AddParcelButtonVisibility(page, selecting, model, addParcel)() },
            ) { padding ->
                Box(Modifier.fillMaxSize().recordPocketBackdrop(backdrop).pocketBackdrop()) {
                    // indexOf maps page 0 to position 0, page 2 to 1 and page 1 to 2, and gives -1
                    // for any other index. On the station page, onImportUrl nulls stationEditId as
                    // onCreate does but leaves stationLink as it is, whereas onCreate clears it.
                    // onCopyKey copies importKey when it is non-null and the station id otherwise.
                    // ParcelListContent is built from the shared states and returns a function,
                    // which is then called with pageIndex.
                    PocketMotion(
                        target = page.intValue,
                        // Pages slide in the order 0, 2, 1.
                        order = { pageIndex -> listOf(0, 2, 1).indexOf(pageIndex) },
                        modifier = Modifier.fillMaxSize(),
                    ) { pageIndex ->
                        when (pageIndex) {
                            // Only 1 and 2 map to their own screens. Every other index,
                            // including any outside the slide order, renders ParcelListContent.
                            // There, starting a selection on an id that is already selected
                            // empties the list, and otherwise selects just that id. Toggling
                            // goes through a Set, so ids never repeat.
                            2 -> IdentityPage(model, scroll = identityScroll, contentPadding = padding)
                            // onCreate nulls stationEditId and onEdit sets it, so the shared
                            // dialog can tell creating from editing.
                            1 -> StationScreen(
                                stations = model.stations,
                                selectedStationId = selectedStation.value,
                                onSelect = { selectedStation.value = it },
                                onRefresh = { model.refresh() },
                                onCreate = { stationEditId.value = null; stationLink.value = ""; stationDialog.value = true },
                                onImportFile = { album.launch(arrayOf("application/json", "text/*", "*/*")) },
                                onImportUrl = { stationEditId.value = null; stationDialog.value = true },
                                onScanQr = {
                                    scan.launch(ScanOptions().apply {
                                        // Station scanning accepts only QR codes, stays silent
                                        // and leaves orientation unlocked.
                                        setCaptureActivity(StationScanActivity::class.java)
                                        // The same scan launcher is also passed to
                                        // ParcelListContent, so the single result callback it was
                                        // registered with receives these station scans as well as
                                        // any scan launched from there.
                                        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                        setPrompt("扫描站点二维码")
                                        setBeepEnabled(false)
                                        setOrientationLocked(false)
                                    })
                                },
                                onEdit = {
                                    stationLink.value = ""
                                    stationEditId.value = it
                                    stationDialog.value = true
                                },
                                onCopyKey = {
                                    val stationCode = it.importKey ?: it.id
                                    context.getSystemService<ClipboardManager>()
                                        ?.setPrimaryClip(ClipData.newPlainText("站点识别码", stationCode))
                                    Toast.makeText(context, "站点识别码已复制", Toast.LENGTH_SHORT).show()
                                },
                                onShare = { sharingStation.value = it },
                                onDelete = { deletingStation.value = it },
                                scroll = stationScroll,
                                contentPadding = padding,
                            )
                            else -> ParcelListContent(
                                model, parcelScroll, stationScroll, identityScroll, padding, sending, taken, selectedStation,
                                filterShift, context, now, filteredContentMotion, selecting, selectedIds, scan, album,
                                stationEditId, stationLink, stationDialog, page, editParcel, timeParcel, sharingStation, deletingStation,
                            )(pageIndex)
                        }
                    }
                }
            }
            // Placed in its own inner Box, align(BottomCenter) puts the host at the bottom of the
            // screen, raised by snackbarBottom. On page 0 outside selection mode, the end inset
            // widens to 96 dp; elsewhere both sides get 16 dp. For example, on a 360 dp wide
            // screen, page 0 leaves 360 − 16 − 96 = 248 dp. The 440 dp cap only limits width once
            // the screen is wider than 472 dp with 16 dp insets. Because this reads page.intValue
            // and selecting.value, it recomposes when either changes.
            SnackbarHost(
                hostState = snackbar,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 16.dp, end = if (page.intValue == 0 && !selecting.value) 96.dp else 16.dp, bottom = snackbarBottom)
                    .widthIn(max = 440.dp),
                snackbar = { Snackbar(it) },
            )
        }
}
