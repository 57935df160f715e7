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

private class PocketAppContent(
    private val settingsDelegate: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val snackbarBottom: Dp,
    private val model: PocketModel,
    private val selectingDelegate: MutableState<Boolean>,
    private val visibleParcels: List<Parcel>,
    private val selectedIdsDelegate: MutableState<List<Long>>,
    private val queryOpenDelegate: MutableState<Boolean>,
    private val pageDelegate: MutableIntState,
    private val bottomBarHeightDelegate: MutableIntState,
    private val takenDelegate: MutableState<Boolean>,
    private val sendingDelegate: MutableState<Boolean>,
    private val deleteSelectionDelegate: MutableState<Set<Long>?>,
    private val addParcel: () -> Unit,
    private val backdrop: PocketBackdrop,
    private val parcelScroll: LazyListState,
    private val stationScroll: LazyListState,
    private val identityScroll: LazyListState,
    private val selectedStationDelegate: MutableState<String>,
    private val filterShift: Animatable<Offset, AnimationVector2D>,
    private val context: Context,
    private val nowDelegate: State<Long>,
    private val filteredContentMotion: Modifier,
    private val scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val album: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val stationEditIdDelegate: MutableState<String?>,
    private val stationLinkDelegate: MutableState<String>,
    private val stationDialogDelegate: MutableState<Boolean>,
    private val editParcelDelegate: MutableState<Parcel?>,
    private val timeParcelDelegate: MutableState<Parcel?>,
    private val sharingStationDelegate: MutableState<Station?>,
    private val deletingStationDelegate: MutableState<Station?>,
) : @Composable () -> Unit {
    // `settingsDelegate.value` is read during composition here, so this scope recomposes whenever
    // settings are toggled.
    @Composable
    override fun invoke() {
        // Fills the screen and paints the background behind both pages. Children that set no
        // alignment of their own start at the top-left corner.
        Box(
            modifier = Modifier.fillMaxSize().background(pocketBackground),
            contentAlignment = Alignment.TopStart,
        ) {
            // `stateToInt` maps hidden settings to 0 and shown settings to 1. The body uses the
            // `showSettings` passed into this block, not a fresh read of the delegate, so each
            // page follows the state PocketMotion gives it. `this@Box` hands over the outer
            // full-screen `Box` scope, because the block's own receiver comes from PocketMotion.
            PocketMotion(
                target = settingsDelegate.value,
                order = { showSettings -> if (showSettings) 1 else 0 },
                modifier = Modifier.fillMaxSize(),
            ) { showSettings ->
                PocketAppBody(
                    showSettings = showSettings,
                    boxScope = this@Box,
                    settings = settingsDelegate,
                    snackbar = snackbar,
                    snackbarBottom = snackbarBottom,
                    model = model,
                    selecting = selectingDelegate,
                    visibleParcels = visibleParcels,
                    selectedIds = selectedIdsDelegate,
                    queryOpen = queryOpenDelegate,
                    page = pageDelegate,
                    bottomBarHeight = bottomBarHeightDelegate,
                    taken = takenDelegate,
                    sending = sendingDelegate,
                    deleteSelection = deleteSelectionDelegate,
                    addParcel = addParcel,
                    backdrop = backdrop,
                    parcelScroll = parcelScroll,
                    stationScroll = stationScroll,
                    identityScroll = identityScroll,
                    selectedStation = selectedStationDelegate,
                    filterShift = filterShift,
                    context = context,
                    now = nowDelegate,
                    filteredContentMotion = filteredContentMotion,
                    scan = scan,
                    album = album,
                    stationEditId = stationEditIdDelegate,
                    stationLink = stationLinkDelegate,
                    stationDialog = stationDialogDelegate,
                    editParcel = editParcelDelegate,
                    timeParcel = timeParcelDelegate,
                    sharingStation = sharingStationDelegate,
                    deletingStation = deletingStationDelegate,
                )
            }
        }
    }
}
