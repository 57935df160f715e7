package cn.tortania.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card body for StationItemContent: its menu sets the caller's dialog states, renames save through the model. */
@Composable
internal fun StationCardContent(
    station: Station,
    editingName: MutableState<Boolean>,
    stationEditId: MutableState<String?>,
    stationLink: MutableState<String>,
    stationDialog: MutableState<Boolean>,
    sharingStation: MutableState<Station?>,
    deletingStation: MutableState<Station?>,
    model: PocketModel,
    context: Context,
) {
    val menu = remember { mutableStateOf(false) }
    val menuItems = StationMenuItems(stationEditId, station, stationLink, stationDialog, menu, sharingStation, deletingStation)
    StationCard(
        station = station,
        editingName = editingName,
        onOpen = OpenOfficialAction(context, station, model),
        onSearch = { openOfficialPage(context, officialSearchIntent(station)) { model.message = it } },
        onCopyKey = { copy(context, station.importKey ?: station.id) },
        menu = menu,
        onRename = { name -> model.saveStation(station.copy(name = name)) { editingName.value = false } },
    ) { menuItems(this) }
}

/**
 * One station: tapping opens its official page; with editingName a long press renames it in place.
 * selected is null where the card offers no parcel filter.
 */
@Composable
internal fun StationCard(
    station: Station,
    editingName: MutableState<Boolean>?,
    onOpen: () -> Unit,
    onSearch: () -> Unit,
    onCopyKey: () -> Unit,
    menu: MutableState<Boolean>,
    selected: Boolean? = null,
    onSelect: () -> Unit = {},
    onRename: (String) -> Unit = {},
    menuItems: @Composable ColumnScope.() -> Unit,
) {
    val context = LocalContext.current
    val photo = remember(station.photo) {
        StationPhotos.file(context, station.photo)?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
    }
    Column(
        Modifier
            .combinedClickable(onLongClick = editingName?.let { { it.value = true } }, onClick = onOpen)
            .padding(15.dp)
            .testTag("station-${station.id}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                if (photo != null) Image(photo, "驿站照片", Modifier.size(48.dp), contentScale = ContentScale.Crop)
                else PocketIcon(R.drawable.ic_station, null, Modifier.size(24.dp), PocketMint)
            }
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                if (editingName?.value == true) {
                    val name = remember { mutableStateOf(station.name) }
                    OutlinedTextField(
                        name.value, { name.value = it.take(80) },
                        singleLine = true,
                        label = { Text("驿站名称") },
                        trailingIcon = { TextButton({ onRename(name.value.trim().ifBlank { station.name }) }) { Text("保存") } },
                    )
                } else {
                    Text(station.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(
                    listOfNotNull(
                        station.appName,
                        "快递柜".takeIf { station.locker },
                        station.freeHours.takeIf { it > 0 }?.let { "免费保管 $it 小时" },
                    ).joinToString(" · "),
                    color = PocketMuted, fontSize = 11.sp,
                )
            }
            Box {
                IconButton(onClick = { menu.value = true }, modifier = Modifier.semantics { contentDescription = "驿站选项" }) {
                    PocketIcon(R.drawable.ic_ellipsis, null, Modifier.size(18.dp), PocketMuted)
                }
                DropdownMenu(menu.value, { menu.value = false }, content = menuItems)
            }
        }
        if (station.location.isNotBlank()) {
            Text(station.location, Modifier.padding(start = 61.dp), color = PocketMuted, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth().padding(start = 49.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onOpen) { Text("取件页", fontSize = 12.sp) }
            TextButton(onSearch) { Text("搜索包裹", fontSize = 12.sp) }
            TextButton(onCopyKey) { Text("复制识别码", fontSize = 12.sp) }
            if (selected != null) {
                Spacer(Modifier.weight(1f))
                FilterChip(selected, onSelect, { Text("筛选", fontSize = 12.sp) })
            }
        }
    }
}
