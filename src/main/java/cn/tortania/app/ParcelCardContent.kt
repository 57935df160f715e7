/*
 * Renders the body of one parcel card as a composable lambda that the card invokes with its
 * ColumnScope. The constructor captures the parcel, the current time, the selection and busy
 * flags, and the callbacks. invoke lays out, from top to bottom: a header row with carrier,
 * tracking number, copy button and overflow menu; a main row with an optional photo, the code, a
 * mode label and a round toggle; then the optional pickup window, product name, note, location,
 * time lines and a storage notice. When busy is set, the copy, menu and toggle controls are
 * disabled. Selection mode repurposes the toggle for selection and hides the menu. The menu's open
 * flag lives in the caller-owned menuState.
 */
package cn.tortania.app

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * now is the reference time for the pickup-soon and storage calculations. station only supplies a
 * fallback location when the parcel's own location is blank.
 */
internal class ParcelCardContent(
    private val parcel: Parcel,
    private val now: Long,
    private val busy: Boolean,
    private val context: Context,
    private val selecting: Boolean,
    private val menuState: MutableState<Boolean>,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onCancelReminder: () -> Unit,
    private val onRemind: () -> Unit,
    private val selected: Boolean,
    private val onSelect: () -> Unit,
    private val onMark: () -> Unit,
    private val station: Station,
) : @Composable (ColumnScope) -> Unit {

    /**
     * FlowRow, used for the time line near the end, requires this opt-in.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment=Alignment.CenterVertically) {
                // A blank carrier falls back to a label built from mode and sendMethod. For
                // example, mode "send" with sendMethod "home" gives 上门寄件, and an unknown
                // sendMethod gives 寄件包裹. Any mode other than "send" gives 快递包裹.
                val carrierName = parcel.carrier.ifBlank { if (parcel.mode=="send") when(parcel.sendMethod) { "locker"->"快递柜寄件"; "home"->"上门寄件"; "store"->"服务点自寄"; else->"寄件包裹" } else "快递包裹" }
                // The 84dp cap and single line make a long carrier name ellipsize instead of
                // crowding out the tracking number.
                Text(carrierName, modifier = Modifier.widthIn(max = 84.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1)
                // Either the tracking number or the Spacer takes the remaining weight, so the menu
                // button stays at the right edge in both cases.
                if (parcel.trackingNumber.isNotBlank()) {
                    Text(parcel.trackingNumber, Modifier.weight(1f).padding(start = 8.dp).testTag("tracking-${parcel.id}"),
                        color = PocketMuted,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1)
                    IconButton(onClick={copyTrackingNumber(context, parcel)}, Modifier.size(40.dp), enabled=!busy) {
                        Icon(Icons.Default.ContentCopy, "复制快递单号")
                    }
                } else Spacer(Modifier.weight(1f))
                // The menu is not shown in selection mode. The Box anchors the dropdown to the
                // button.
                if (!selecting) Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick={menuState.value=true}, Modifier.size(40.dp), enabled=!busy) {
                        Icon(Icons.Default.MoreVert, "更多操作")
                    }
                    DropdownMenu(
                        expanded=menuState.value,
                        onDismissRequest={menuState.value=false}
                    ) {
                        // menuState is passed along so that menu actions can close the menu
                        // themselves.
                        ParcelCardMenu(onEdit, onDelete, parcel, context, onCancelReminder, onRemind, menuState)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically) {
                if (parcel.productPhoto.isNotBlank()) Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    ProductPhoto(parcel.productPhoto, Modifier.fillMaxSize()) {
                        ProductPhotoLabel(parcel)
                    }
                }
                // Start padding is dropped when there is no photo, so the text lines up with the
                // header.
                Column(Modifier.weight(1f).padding(start=if(parcel.productPhoto.isBlank()) 0.dp else 10.dp), verticalArrangement=Arrangement.Top) {
                    // A real code is shown as is. Otherwise a placeholder is chosen: "send"+"home"
                    // gives 等待上门取件, other sends give 等待寄件, "light" gives 前往官方页面亮灯, and any other
                    // mode gives 到站自行找件.
                    val mainText = parcel.code.ifBlank { if(parcel.mode=="send") { if(parcel.sendMethod=="home") "等待上门取件" else "等待寄件" } else if(parcel.mode=="light") "前往官方页面亮灯" else "到站自行找件" }
                    // The taken colour overrides the other choices. Placeholders use the plain
                    // text colour, and only a real code is mint.
                    Text(
                        mainText,
                        Modifier.padding(top=4.dp, bottom=2.dp).testTag("code-${parcel.id}"),
                        color=(if(parcel.taken) PocketMuted else if(parcel.code.isBlank()) PocketText else PocketMint),
                        fontSize=(if(parcel.code.isBlank()||parcel.mode=="self") 18 else 25).sp,
                        fontWeight=FontWeight.SemiBold,
                        fontFamily=(if(parcel.code.isBlank()||parcel.mode=="self") FontFamily.Default else FontFamily.Monospace),
                        overflow=TextOverflow.Ellipsis,
                        softWrap=false,
                        maxLines=2
                    )
                    // "send" is checked before the locker flag. Sends look up shippingMethods and
                    // fall back to 寄件码. Other parcels show 快递柜 when locker is set, otherwise the
                    // modes entry, or nothing if there is none.
                    val actionText = if(parcel.mode=="send") shippingMethods[parcel.sendMethod] ?: "寄件码" else if(parcel.locker) "快递柜" else modes[parcel.mode] ?: ""
                    Text(actionText, Modifier.padding(bottom=6.dp), color=PocketMuted, fontSize=11.sp)
                }
                // The scheme is read here because the Canvas draw block is not composable and
                // cannot read MaterialTheme itself.
                val scheme = MaterialTheme.colorScheme
                // One 48dp target serves two roles. In selection mode it reflects selected and
                // calls onSelect; otherwise it reflects taken and calls onMark.
                Box(
                    Modifier.size(48.dp).toggleable(
                        value = if (selecting) selected else parcel.taken,
                        enabled = !busy,
                        role = Role.Checkbox,
                        onValueChange = { if (selecting) onSelect() else onMark() },
                    ).semantics(mergeDescendants = false) {
                        // Outside selection the description names the action a tap would perform,
                        // with wording that differs for sends, e.g. an untaken send reads 标记已寄 and
                        // a taken one reads 恢复待寄.
                        contentDescription = if (selecting) "选择包裹 ${parcel.code}"
                        else if (parcel.taken) { if (parcel.mode=="send") "恢复待寄" else "恢复待取" }
                        else { if (parcel.mode=="send") "标记已寄" else "标记已取" }
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // The 27dp drawing sits centred inside the larger 48dp touch target.
                    Canvas(Modifier.size(27.dp)) {
                        // This uses the same condition as the toggle's value, so the drawn state
                        // always matches the reported checked state.
                        if (if (selecting) selected else parcel.taken) {
                            drawCircle(scheme.primary)
                            // Check mark drawn relative to the canvas size
                            val mark = Path().apply {
                                moveTo(size.width * .26f, size.height * .51f)
                                lineTo(size.width * .44f, size.height * .67f)
                                lineTo(size.width * .75f, size.height * .34f)
                            }
                            // The check is stroked in onPrimary over the filled primary disc. The
                            // unchecked state is only a 2dp primary outline.
                            drawPath(mark, scheme.onPrimary, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
                        } else drawCircle(scheme.primary, style = Stroke(2.dp.toPx()))
                    }
                }
            }
        // The location is computed once because it is placed differently by mode: inside the send
        // block, or after the note for other modes.
        val displayLocation = parcel.location.ifBlank { station.location }
            // Send parcels group the pickup window, product and location in one spaced column.
            // Other modes show only the product name here.
            if(parcel.mode=="send") {
                // The column is emitted only when at least one of its lines has content, which
                // avoids empty vertical padding.
                if(parcel.productName.isNotBlank() || parcel.pickupWindow.isNotBlank() || displayLocation.isNotBlank()) {
                    Column(Modifier.fillMaxWidth().padding(vertical=6.dp), verticalArrangement=Arrangement.spacedBy(4.dp)) {
                        if(parcel.pickupWindow.isNotBlank()) {
                            // The warning only applies to untaken home pickups. For example, a
                            // taken parcel always shows a muted "上门 <window>".
                            val pickupSoon = !parcel.taken && parcel.sendMethod == "home" && pickupSoon(parcel.pickupWindow, parcel.created, now)
                            Text(
                                "${if(pickupSoon) "请留意上门 ·" else "上门"} ${parcel.pickupWindow}",
                                Modifier.testTag("pickup-time-${parcel.id}"),
                                color=if(parcel.taken) PocketMuted else if(pickupSoon) PocketWarning else PocketText,
                                fontSize=14.sp,
                                fontWeight=FontWeight.SemiBold,
                                overflow=TextOverflow.Ellipsis,
                                softWrap=false,
                                maxLines=2
                            )
                        }
                        if(parcel.productName.isNotBlank()) Text(
                            parcel.productName,
                            fontSize=13.sp,
                            overflow=TextOverflow.Ellipsis,
                            softWrap=false,
                            maxLines=2
                        )
                        if(displayLocation.isNotBlank()) Text(
                            displayLocation,
                            color=PocketMuted,
                            fontSize=12.sp,
                            overflow=TextOverflow.Ellipsis,
                            softWrap=false,
                            maxLines=2
                        )
                    }
                }
            } else if(parcel.productName.isNotBlank()) Text(parcel.productName, Modifier.padding(vertical=6.dp), fontSize=13.sp, overflow=TextOverflow.Ellipsis, softWrap=false, maxLines=2)
            // The note comes after the send block and before the non-send location.
            if(parcel.note.isNotBlank()) Text(parcel.note, color=PocketText, fontSize=12.sp, overflow=TextOverflow.Ellipsis, softWrap=false, maxLines=2)
            // For send parcels the location was already shown in the block above, so it is skipped
            // here.
            if(parcel.mode != "send" && displayLocation.isNotBlank()) Text(
                displayLocation,
                Modifier.padding(top=4.dp),
                color=PocketMuted,
                fontSize=12.sp,
                overflow=TextOverflow.Ellipsis,
                softWrap=false,
                maxLines=2
            )
            // FlowRow lets the time entries wrap onto further lines when they don't fit the width.
            FlowRow(
                Modifier.padding(top=6.dp).testTag("times-${parcel.id}"),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) { ParcelCardTimes(parcel) }
            // A freeHours of 0 or less hides the notice, as do taken parcels and parcels not in a
            // locker.
            if(parcel.locker && parcel.freeHours > 0 && !parcel.taken) {
                // storageReference turns the creation time, free hours and now into display text
                // plus an emphasis level.
                val reference = storageReference(parcel.created, parcel.freeHours, now)
                Text(
                    reference.text,
                    Modifier.testTag("storage-${parcel.id}"),
                    color = when (reference.emphasis) {
                        // NORMAL is the only emphasis shown in regular weight; SOON and ELAPSED
                        // also use medium weight.
                        TimeEmphasis.NORMAL -> PocketMuted
                        TimeEmphasis.SOON -> PocketWarning
                        TimeEmphasis.ELAPSED -> MaterialTheme.colorScheme.error
                    },
                    fontSize = 12.sp,
                    fontWeight = if (reference.emphasis == TimeEmphasis.NORMAL) FontWeight.Normal else FontWeight.Medium
                )
            }

        }
    }

    /**
     * This is only reached from the copy button, which is shown only when the tracking number is
     * non-blank.
     */
    private fun copyTrackingNumber(context: Context, parcel: Parcel) { copy(context, parcel.trackingNumber) }
}
