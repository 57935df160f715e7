/*
 * Builds the app's root screen. PocketApp holds all UI state: page, send and taken filters,
 * station filter, multi-select and open dialogs. It derives the visible parcel list from the model
 * and hands the state holders to PocketAppContent, while it hosts the dialogs itself. Effects
 * watch one-shot model fields (message, deleted parcels, scanned station, clipboard offer, saved
 * sending, widget action) and clear each field after acting on it. Activity-result launchers route
 * scan, image-pick and notification-permission results back into the model. The rest draws parcel
 * cards with their menu and times, plus helpers for formatting, clipboard, URLs and leaving
 * selection mode.
 */
package cn.tortania.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps only UI state. Every lasting change goes through a model call or a model field.
 */
@Composable
fun PocketApp(model: PocketModel) {
    val context = LocalContext.current
    // Refreshes the clock value once a minute, so time-based text fed from `now` updates without
    // per-second recomposition. The loop stops when the composable leaves composition.
    val nowState = produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            delay(60_000)
        }
    }
    // These states are kept as MutableState objects, not only delegates, because PocketAppContent
    // receives the holders and writes back into them. rememberSaveable values survive activity
    // recreation.
    val pageState = rememberSaveable { mutableIntStateOf(0) }
    var page by pageState
    val sendingState = rememberSaveable { mutableStateOf(false) }
    var sending by sendingState
    val takenState = rememberSaveable { mutableStateOf(false) }
    var taken by takenState
    val selectedStationState = rememberSaveable { mutableStateOf("") }
    var selectedStation by selectedStationState
    val stationDialogState = rememberSaveable { mutableStateOf(false) }
    var stationDialog by stationDialogState
    val stationLinkState = rememberSaveable { mutableStateOf("") }
    var stationLink by stationLinkState
    val stationEditIdState = rememberSaveable { mutableStateOf<String?>("") }
    var stationEditId by stationEditIdState
    // Dialog targets that hold whole Station or Parcel objects use plain remember, so those
    // dialogs close after activity recreation.
    val deleteStationState = remember { mutableStateOf<Station?>(null) }
    var deleteStation by deleteStationState
    val shareStationState = remember { mutableStateOf<Station?>(null) }
    var shareStation by shareStationState
    val editParcelState = remember { mutableStateOf<Parcel?>(null) }
    var editParcel by editParcelState
    val settingsState = rememberSaveable { mutableStateOf(false) }
    var settings by settingsState
    val parcelQueryState = rememberSaveable { mutableStateOf(false) }
    var parcelQuery by parcelQueryState
    var activation by rememberSaveable { mutableStateOf(false) }
    val selectingState = rememberSaveable { mutableStateOf(false) }
    var selecting by selectingState
    // Selection is a list of parcel ids in tap order. Nothing here stops an id from appearing
    // twice.
    val selectedIdsState = rememberSaveable { mutableStateOf<List<Long>>(emptyList()) }
    var selectedIds by selectedIdsState
    val deleteSelectionState = remember { mutableStateOf<Set<Long>?>(null) }
    var deleteSelection by deleteSelectionState
    val parcelListState = rememberLazyListState()
    val stationListState = rememberLazyListState()
    val queryListState = rememberLazyListState()
    val remindParcelState = remember { mutableStateOf<Parcel?>(null) }
    var remindParcel by remindParcelState
    // A reminder waiting for the notification permission result. It holds the parcel and the
    // chosen epoch millis.
    var pendingReminder by remember { mutableStateOf<Pair<Parcel, Long>?>(null) }
    val snackbars = remember { SnackbarHostState() }
    val indicatorWidthState = remember { mutableIntStateOf(0) }
    var indicatorWidth by indicatorWidthState
    val density = LocalDensity.current
    // Converts the measured width in pixels to dp and adds 10 dp. For example, 200 px at density 2
    // becomes 100 dp + 10 = 110 dp.
    val indicatorWidthDp = with(density) { indicatorWidth.toDp() } + 10.dp
    // The offset is held in dp and animated as a short nudge, then returned to zero.
    val filterTravel = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Keeps the last filter pair so the effect below can tell which filter changed.
    var previousFilter by remember { mutableStateOf(sending to taken) }
    // Nudges the list in the direction of the filter change, then settles it back.
    LaunchedEffect(sending, taken) {
        val next = sending to taken
        val previous = previousFilter
        previousFilter = next
        // On first run the pairs are equal, so nothing moves.
        if (previous == next) return@LaunchedEffect
        // The direction change takes precedence. Receive to send gives (14, 0): the list jumps 14
        // dp right and eases back over 190 ms. If only taken changes, it becomes true and the list
        // moves 8 dp down. If both change, only the horizontal nudge runs.
        val target = if (previous.first != sending) {
            Offset(if (sending) 14f else -14f, 0f)
        } else {
            Offset(0f, if (taken) 8f else -8f)
        }
        filterTravel.snapTo(target)
        filterTravel.animateTo(Offset.Zero, tween(190))
    }
    // The animated value is read inside the graphicsLayer block and converted from dp to pixels
    // there.
    val filterTravelModifier = Modifier.graphicsLayer {
        translationX = filterTravel.value.x.dp.toPx()
        translationY = filterTravel.value.y.dp.toPx()
    }

    // Null when no station has the edit id, and StationDialog then receives null.
    val editedStation = model.stations.firstOrNull { it.id == stationEditId }
    // A blank station filter matches every station. Direction compares mode against "send", and
    // taken must match exactly. With sending=false, taken=false and no station, every non-send
    // parcel not yet taken is shown.
    val visibleParcels = model.parcels.filter { parcel ->
        (selectedStation.isBlank() || parcel.stationId == selectedStation) &&
            (parcel.mode == "send") == sending &&
            parcel.taken == taken
    }

    // While selecting, back leaves selection mode and drops the ids instead of navigating.
    BackHandler(selecting) {
        selecting = false
        selectedIds = emptyList()
    }
    // Changing page, filter or station exits selection, so no selection carries into a list where
    // those ids may be hidden. This also runs on first composition.
    LaunchedEffect(page, sending, taken, selectedStation) {
        selecting = false
        selectedIds = emptyList()
    }
    // When the model's parcels change, only ids still in the visible list are kept. For example,
    // selected [3, 7] with parcel 7 removed becomes [3].
    LaunchedEffect(model.parcels) {
        selectedIds = selectedIds.filter { id -> visibleParcels.any { it.id == id } }
    }
    // Clears a station filter whose station no longer exists; otherwise the list would filter on a
    // missing id.
    LaunchedEffect(model.stations) {
        if (selectedStation.isNotBlank() && model.stations.none { it.id == selectedStation }) {
            selectedStation = ""
        }
    }

    // Schedules the pending reminder only if the permission was granted and a request is waiting.
    // Otherwise it posts a message. The pending entry is cleared in both cases.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val pending = pendingReminder
        if (granted && pending != null) {
            model.remind(pending.first, pending.second)
        } else {
            model.message = "未允许通知，提醒未设置"
        }
        pendingReminder = null
    }
    // OpenDocument takes a MIME array. A cancelled pick returns null and is ignored.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.stationImage(it) }
    }
    // The scan screen can return a flag asking for the photo album. In that case the image picker
    // opens and no contents are read.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        if (result.originalIntent?.getBooleanExtra(StationScanActivity.SELECT_ALBUM, false) == true) {
            imagePicker.launch(arrayOf("image/*"))
            return@rememberLauncherForActivityResult
        }
        // The parse only checks that the content is a supported station link; its result is
        // discarded. The raw text becomes the dialog link, and the empty edit id opens the dialog
        // in add mode. A cancelled scan has null contents and does nothing.
        result.contents?.let { content ->
            runCatching { ImportParser.station(content, "") }
                .onSuccess {
                    stationLink = content
                    stationEditId = ""
                    stationDialog = true
                }
                .onFailure {
                    model.message = "这个二维码不是支持的驿站链接，可尝试粘贴取件页面链接"
                }
        }
    }
    // A station the model has stored is turned back into a link and shown in the same add dialog.
    // The field is then cleared so it does not reopen on the next key change.
    LaunchedEffect(model.scannedStation) {
        model.scannedStation?.let { station ->
            stationLink = StationShare.link(station)
            stationEditId = ""
            stationDialog = true
            model.scannedStation = null
        }
    }
    // Messages wait while import or settings is open. showSnackbar suspends until dismissal, and
    // the message is cleared only if it is unchanged, so a newer message set meanwhile is not
    // lost.
    LaunchedEffect(model.message, model.importing, settings) {
        if (model.importing || settings) return@LaunchedEffect
        model.message?.let { message ->
            snackbars.showSnackbar(message)
            if (model.message == message) {
                model.message = null
            }
        }
    }
    // A fresh batch dismisses any current snackbar so the undo prompt appears at once. Undo
    // restores the whole batch. The batch field is cleared only if no newer batch replaced it.
    LaunchedEffect(model.deletedParcels) {
        val deleted = model.deletedParcels.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        snackbars.currentSnackbarData?.dismiss()
        val outcome = snackbars.showSnackbar(
            if (deleted.size == 1) "包裹已删除" else "已删除 ${deleted.size} 件包裹",
            "撤销",
            duration = SnackbarDuration.Short
        )
        if (outcome == SnackbarResult.ActionPerformed) {
            model.restoreMany(deleted)
        }
        if (model.deletedParcels == deleted) {
            model.deletedParcels = emptyList()
        }
    }
    // Jumps to the top when the station or direction filter changes; the taken filter is not a key
    // here.
    LaunchedEffect(selectedStation, sending) {
        parcelListState.scrollToItem(0)
    }
    // A clipboard offer is held until no settings, import or backup dialog is open. The field is
    // cleared before importing so the same text is not imported twice.
    LaunchedEffect(model.clipboardOffer, settings, model.importing, model.backupOpen) {
        val offer = model.clipboardOffer
        if (offer != null && !settings && !model.importing && !model.backupOpen) {
            model.clipboardOffer = null
            model.importRecognizedText(offer)
        }
    }
    // After the model reports a save, this shows page 0 for that direction with untaken parcels
    // and no station filter, then clears the field.
    LaunchedEffect(model.savedSending) {
        model.savedSending?.let { wasSending ->
            sending = wasSending
            taken = false
            page = 0
            selectedStation = ""
            model.savedSending = null
        }
    }
    // The backdrop wraps one remembered graphics layer and reaches descendants through
    // LocalPocketBackdrop.
    val backdropLayer = rememberGraphicsLayer()
    val backdrop = remember(backdropLayer) { PocketBackdrop(backdropLayer) }
    BackHandler(settings) {
        settings = false
    }
    // The add action imports in the direction currently shown.
    val onAddParcel = { model.beginImport(sending = sending) }
    CompositionLocalProvider(LocalPocketBackdrop provides backdrop) {
        // The arguments are positional, so their order must match PocketAppContent's parameter
        // list exactly.
        PocketAppContent(
            snackbars, indicatorWidthDp, model, settingsState, selectingState, visibleParcels, selectedIdsState,
            parcelQueryState, pageState, indicatorWidthState, takenState, sendingState, deleteSelectionState,
            onAddParcel, backdrop, parcelListState, stationListState, queryListState, selectedStationState,
            filterTravel, context, nowState, filterTravelModifier, scanner, imagePicker, stationEditIdState,
            stationLinkState, stationDialogState, editParcelState, remindParcelState, shareStationState, deleteStationState,
        )
    }
    // Each widget action sets page and filters and closes settings; "add" and "add_send" also
    // start an import. Unknown values and null only clear the field.
    LaunchedEffect(model.widgetAction) {
        when (model.widgetAction) {
            "add" -> {
                page = 0
                sending = false
                taken = false
                selectedStation = ""
                settings = false
                model.beginImport(sending = false)
            }
            "add_send" -> {
                page = 0
                sending = true
                taken = false
                selectedStation = ""
                settings = false
                model.beginImport(sending = true)
            }
            "send" -> {
                page = 0
                sending = true
                taken = false
                selectedStation = ""
                settings = false
            }
            "stations" -> {
                page = 1
                settings = false
            }
            "identity" -> {
                page = 2
                settings = false
            }
            "query" -> {
                settings = false
                parcelQuery = true
            }
            "home" -> {
                page = 0
                sending = false
                taken = false
                selectedStation = ""
                settings = false
            }
        }
        model.widgetAction = null
    }
    if (remindParcel != null) {
        // Captured as a non-null local so the lambdas below keep this parcel.
        val parcel = remindParcel!!
        ReminderTimeDialog(
            onDismiss = { remindParcel = null },
            onTime = { millis ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    pendingReminder = parcel to millis
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    model.remind(parcel, millis)
                }
            }
        )
    }
    // The dialog closes only when the model invokes the save callback.
    if (stationDialog) {
        StationDialog(
            link = stationLink,
            station = editedStation,
            busy = model.busy,
            onDismiss = { stationDialog = false },
            onSave = { payload -> model.saveStation(payload) { stationDialog = false } }
        )
    }
    // Confirm leaves the dialog open until the model's delete callback runs.
    deleteStation?.let { station ->
        DeleteConfirmation(
            title = "删除“${station.name}”？",
            message = "已录入的包裹和提醒会保留，之后可重新扫码添加此驿站。",
            busy = model.busy,
            onDismiss = { deleteStation = null },
            onConfirm = { model.deleteStation(station) { deleteStation = null } }
        )
    }
    editParcel?.let { parcel ->
        EditParcelDialog(
            parcel = parcel,
            busy = model.busy,
            onDismiss = { editParcel = null },
            onSave = { draft, note -> model.edit(parcel, draft, note) { editParcel = null } }
        )
    }
    // Recognized text gets a preview dialog; otherwise the manual import uses the model's station
    // or falls back to the current filter.
    if (model.importing) {
        if (model.recognizedPreview) {
            RecognizedImportDialog(
                model = model,
                selectedStation = selectedStation,
                onAddStation = {
                    model.importing = false
                    page = 1
                }
            )
        } else {
            ImportDialog(
                model = model,
                stationId = model.importStationId ?: selectedStation,
                sending = model.importSending,
                onDismiss = {
                    model.importing = false
                    page = 1
                }
            )
        }
    }
    shareStation?.let { station ->
        StationShareDialog(
            station = station,
            onDismiss = { shareStation = null }
        )
    }
    // The sheet closes before the query opens, and any failure text becomes a snackbar message.
    if (parcelQuery) {
        ParcelQuerySheet(
            onDismiss = { parcelQuery = false },
            onSelect = { entry ->
                parcelQuery = false
                openParcelQuery(context, entry) { message ->
                    model.message = message
                }
            }
        )
    }
    if (activation) {
        ActivationDialog(onDismiss = { activation = false })
    }
    // After a bulk delete completes, the confirmation closes and selection mode ends.
    deleteSelection?.let { ids ->
        DeleteConfirmation(
            title = "删除所选的 ${ids.size} 件包裹？",
            message = "可在回收站中恢复。",
            busy = model.busy,
            onDismiss = { deleteSelection = null },
            onConfirm = {
                model.deleteMany(ids) {
                    deleteSelection = null
                    selecting = false
                    selectedIds = emptyList()
                }
            }
        )
    }
    // The backup dialog is hidden while settings is open.
    if (model.backupOpen && !settings) {
        BackupDialog(
            model = model,
            onDismiss = { model.backupOpen = false }
        )
    }
    model.activationRequest?.let { message ->
        AlertDialog(
            onDismissRequest = { model.activationRequest = null },
            title = { },
            text = { Text(message) },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.activationRequest = null
                        activation = true
                    }
                ) { }
            },
            dismissButton = {
                TextButton(onClick = { model.activationRequest = null }) { }
            }
        )
    }
}

/**
 * A transparent card on the glass background with a fixed box icon, a title and a muted body.
 */
@Composable
internal fun EmptyCard(title: String, body: String) {
    Card(
        modifier = Modifier.glassCard(),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PocketIcon(R.drawable.ic_box, null, Modifier.size(30.dp), PocketMint)
            Text(
                title,
                modifier = Modifier.padding(top = 15.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                body,
                modifier = Modifier.padding(top = 8.dp),
                color = PocketMuted,
                fontSize = 12.sp,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * The background tint prefers selection over press. Swipe actions are off while busy or selecting.
 * Tap toggles selection in select mode and edits otherwise. Long press selects. The selected
 * semantics flag is set only while selecting.
 */
@Composable
internal fun ParcelCard(
    parcel: Parcel,
    station: Station,
    busy: Boolean,
    now: Long,
    modifier: Modifier = Modifier,
    onMark: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onRemind: () -> Unit,
    onCancelReminder: () -> Unit,
    selecting: Boolean = false,
    selected: Boolean = false,
    onSelect: () -> Unit = {}
) {
    val context = LocalContext.current
    // Menu visibility is shared with the card content and ParcelCardMenu; each menu item sets it
    // false before acting.
    val menu = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressFeedback by animateColorAsState(
        targetValue = when {
            selected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.85f)
            pressed -> MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)
            else -> Color.Transparent
        },
        animationSpec = tween(120),
        label = "parcel-press"
    )
    RevealParcelActions(
        modifier = modifier.testTag("parcel-${parcel.id}"),
        enabled = !busy && !selecting,
        onEdit = onEdit,
        onDelete = onDelete
    ) {
        Card(
            modifier = Modifier
                .glassCard()
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !busy,
                    onLongClick = onSelect,
                    onClick = { if (selecting) onSelect() else onEdit() }
                )
                .semantics { if (selecting) this.selected = selected },
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = pressFeedback),
            border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        ) {
            ParcelCardContent(parcel, now, busy, context, selecting, menu, onEdit, onDelete, onCancelReminder, onRemind, selected, onSelect, onMark, station)(this)
        }
    }
}

/**
 * Edit, reminder, copy and open items appear only for parcels not yet taken. Cancel reminder and
 * delete also appear for taken parcels.
 */
@Composable
internal fun ParcelCardMenu(
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    parcel: Parcel,
    context: Context,
    onCancelReminder: () -> Unit,
    onRemind: () -> Unit,
    menu: MutableState<Boolean>,
) {
    if (!parcel.taken) {
        DropdownMenuItem(text = { Text("编辑") }, onClick = { menu.value = false; onEdit() })
        DropdownMenuItem(text = { Text(if (parcel.reminderAt > 0) "修改提醒时间" else "设置提醒") }, onClick = { menu.value = false; onRemind() })
        // Copies the tracking number, or the pickup code if the tracking number is blank. With a
        // blank tracking number and code "A-12", the label switches to the pickup code and "A-12"
        // is copied.
        parcel.trackingNumber.ifBlank { parcel.code }.takeIf { it.isNotBlank() }?.let { code ->
            val copyLabel = if (parcel.trackingNumber.isNotBlank()) "复制运单号" else "复制取件码"
            DropdownMenuItem(
                text = { Text(copyLabel) },
                onClick = {
                    menu.value = false
                    copy(context, code)
                }
            )
        }
        // The same value offers an open item only when it starts with an http or https prefix.
        parcel.trackingNumber.ifBlank { parcel.code }.takeIf { it.looksLikeUrl() }?.let { url ->
            DropdownMenuItem(
                text = { Text("打开查询页面") },
                onClick = {
                    menu.value = false
                    openUrl(context, url)
                }
            )
        }
    }
    if (parcel.reminderAt > 0) {
        DropdownMenuItem(text = { Text("取消提醒") }, onClick = { menu.value = false; onCancelReminder() })
    }
    DropdownMenuItem(text = { Text("删除", color = MaterialTheme.colorScheme.error) }, onClick = { menu.value = false; onDelete() })
}

/**
 * When the parcel was added and, before pickup, its reminder.
 */
@Composable
internal fun ParcelCardTimes(parcel: Parcel) {
    Text("录入 ${parcel.created.shortTime()}", color = PocketMuted, fontSize = 11.sp)
    // The overdue check reads the clock at composition time. It does not use the ticking `now`, so
    // the chip changes only when this recomposes.
    parcel.reminderAt.takeIf { it > 0 && !parcel.taken }?.let { due ->
        val overdue = due <= System.currentTimeMillis()
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(if (overdue) MaterialTheme.colorScheme.error.copy(alpha = 0.12f) else MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (overdue) "已到提醒时间" else "提醒 ${due.shortTime()}",
                color = if (overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Creates a new formatter on each call, in the device's default time zone, for example "03-07
 * 14:05".
 */
internal fun Long.shortTime(): String = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(this))

internal fun String.looksLikeUrl() = startsWith("http://") || startsWith("https://")

/**
 * Android 13 and later show their own clipboard confirmation, so the toast appears only on earlier
 * versions.
 */
internal fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("取件口袋", text))
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Only a missing handler activity is caught; other exceptions from startActivity propagate.
 */
internal fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "没有可用的浏览器", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Does the same reset as the back handler, for callers that hold the MutableState objects.
 */
internal fun exitSelection(selecting: MutableState<Boolean>, selectedIds: MutableState<List<Long>>) {
    selecting.value = false
    selectedIds.value = emptyList()
}
