/*
 * Draws the app's root screen as a composable function object: a full-screen box painted with
 * PocketBackground, holding PocketMotion keyed on whether settings are shown. Every constructor
 * value is forwarded unchanged to PocketAppBody, together with the flag that PocketMotion supplies
 * and the outer box scope. The MutableState and MutableIntState holders are passed by reference,
 * so the body and the code that built this object share the same state objects, not copies.
 * Because invoke is @Composable, an instance only runs when it is called from inside composition.
 */
package cn.tortania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

private class PocketAppContentMotion(
    private val settings: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val snackbarBottom: Dp,
    private val model: PocketModel,
    private val selecting: MutableState<Boolean>,
    private val visibleParcels: List<Parcel>,
    private val selectedIds: MutableState<List<Long>>,
    private val queryOpen: MutableState<Boolean>,
    private val page: MutableIntState,
    private val bottomBarHeight: MutableIntState,
    private val taken: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val deleteSelection: MutableState<Set<Long>?>,
    private val addParcel: () -> Unit,
    private val backdrop: PocketBackdrop,
    private val parcelScroll: LazyListState,
    private val stationScroll: LazyListState,
    private val identityScroll: LazyListState,
    private val selectedStation: MutableState<String>,
    private val filterShift: Animatable<Offset, AnimationVector2D>,
    private val context: Context,
    private val now: State<Long>,
    private val filteredContentMotion: Modifier,
    private val scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val album: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val stationEditId: MutableState<String?>,
    private val stationLink: MutableState<String>,
    private val stationDialog: MutableState<Boolean>,
    private val editParcel: MutableState<Parcel?>,
    private val timeParcel: MutableState<Parcel?>,
    private val sharingStation: MutableState<Station?>,
    private val deletingStation: MutableState<Station?>,
) : @Composable () -> Unit {
    // `settings.value` is read during composition here, so this scope recomposes whenever
    // settings are toggled.
    @Composable
    override fun invoke() {
        // `fillMaxSize` comes before `background` in the modifier chain, so the background is
        // drawn over the full screen area and not just the content's size. `TopStart` only affects
        // children that set no alignment of their own. PocketMotion also fills the box, so its
        // pages start at the screen's top-left corner.
        Box(
            modifier = Modifier.fillMaxSize().background(PocketBackground),
            contentAlignment = Alignment.TopStart,
        ) {
            // `order` maps hidden settings to 0 and shown settings to 1. The body uses the
            // `showSettings` passed into this block, not a fresh read of the delegate, so each
            // page follows the state PocketMotion gives it. `this@Box` hands over the outer
            // full-screen `Box` scope, because the block's own receiver comes from PocketMotion.
            PocketMotion(
                target = settings.value,
                order = { showSettings -> if (showSettings) 1 else 0 },
                modifier = Modifier.fillMaxSize(),
            ) { showSettings ->
                PocketAppBody(
                    showSettings = showSettings,
                    boxScope = this@Box,
                    settings = settings,
                    snackbar = snackbar,
                    snackbarBottom = snackbarBottom,
                    model = model,
                    selecting = selecting,
                    visibleParcels = visibleParcels,
                    selectedIds = selectedIds,
                    queryOpen = queryOpen,
                    page = page,
                    bottomBarHeight = bottomBarHeight,
                    taken = taken,
                    sending = sending,
                    deleteSelection = deleteSelection,
                    addParcel = addParcel,
                    backdrop = backdrop,
                    parcelScroll = parcelScroll,
                    stationScroll = stationScroll,
                    identityScroll = identityScroll,
                    selectedStation = selectedStation,
                    filterShift = filterShift,
                    context = context,
                    now = now,
                    filteredContentMotion = filteredContentMotion,
                    scan = scan,
                    album = album,
                    stationEditId = stationEditId,
                    stationLink = stationLink,
                    stationDialog = stationDialog,
                    editParcel = editParcel,
                    timeParcel = timeParcel,
                    sharingStation = sharingStation,
                    deletingStation = deletingStation,
                )
            }
        }
    }
}
