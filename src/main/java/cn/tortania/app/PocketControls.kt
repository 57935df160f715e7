/*
 * Provides the Compose controls and helpers for a settings screen, a bottom tab bar, a two-segment
 * switch, a theme picker and identity-code entry cards. An identity card opens its entry through
 * openIdentity. That first tries a VIEW intent tied to the entry's package, then falls back to a
 * browser-selector intent, and reports failure through an onError callback. SettingsScreen keeps
 * its dialog and subpage flags as local state and hands them to SettingsDestinationContent.
 * Actions that need notifications go through withNotificationPermission, which parks them in a
 * shared pendingAction until the launcher's result callback runs or discards them. The switch and
 * the tab bar turn the selected index into an animated float, and that float is multiplied by a
 * segment width to place the highlight.
 */
package cn.tortania.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Marks the ACTION_VIEW intent BROWSABLE and limits it to entry.packageName, so only that package
 * can handle it. If the package is missing or does not accept the URI, startActivity throws
 * ActivityNotFoundException, and openIdentity uses that exception as the signal to try a browser.
 * PINDUODUO uses a fixed app-scheme URI in place of entry.url; every other entry opens entry.url.
 */
internal fun identityIntent(entry: IdentityEntry): Intent {
    val uri = if (entry == IdentityEntry.PINDUODUO) {
        "pinduoduo://com.xunmeng.pinduoduo/mdkd/package?tab=ID_CODE&entry_source=11"
    } else {
        entry.url
    }
    return Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setPackage(entry.packageName)
}

/**
 * The catch order matters because Kotlin uses the first matching clause. ActivityNotFoundException
 * is routed to the browser fallback. Any other exception, such as a SecurityException, reports the
 * generic failure at once and never tries the browser.
 */
internal fun openIdentity(context: Context, entry: IdentityEntry, onError: (String) -> Unit) {
    try {
        context.startActivity(identityIntent(entry))
    } catch (_: ActivityNotFoundException) {
        openIdentityBrowser(context, entry, onError)
    } catch (_: Exception) {
        onError("入口打开失败，请稍后重试")
    }
}

/**
 * This intent carries no package restriction, and it always uses entry.url, so PINDUODUO loses its
 * app-scheme URI here. The selector asks the system to resolve the launch through an app in
 * CATEGORY_APP_BROWSER, while the main intent still carries the URL as its data.
 */
internal fun identityBrowserIntent(entry: IdentityEntry): Intent {
    return Intent(Intent.ACTION_VIEW, Uri.parse(entry.url)).addCategory(Intent.CATEGORY_BROWSABLE).apply {
        selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
    }
}

/**
 * This is the last attempt. Any failure here, including ActivityNotFoundException, ends in onError
 * with the no-app-or-browser message, so one tap produces at most one onError call.
 */
private fun openIdentityBrowser(context: Context, entry: IdentityEntry, onError: (String) -> Unit) {
    try {
        context.startActivity(identityBrowserIntent(entry))
    } catch (_: Exception) {
        onError("没有可用的官方应用或浏览器")
    }
}

/**
 * isParcel=false selects the first label and true selects the second. The test tag reaches the
 * inner Row through the modifier parameter.
 */
@Composable
internal fun ParcelModeSwitch(isParcel: Boolean, onSelect: (Boolean) -> Unit) {
    ParcelChoiceSwitch(isParcel, "取件", "寄件", Modifier.testTag("parcel-mode-switch"), onSelect)
}

/**
 * A two-segment toggle. onSelect receives false for the first label and true for the second, and
 * the highlight slides between the two halves of the row as a float animates between 0 and 1.
 */
@Composable
internal fun ParcelChoiceSwitch(
    secondSelected: Boolean,
    first: String,
    second: String,
    modifier: Modifier = Modifier,
    onSelect: (Boolean) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // The target is exactly 0f or 1f. During the 240 ms tween, selectionPosition takes the values
    // in between, which is what makes the highlight slide rather than jump.
    val target = if (secondSelected) 1f else 0f
    val selectionPosition by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "parcel-mode-position"
    )
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = colors.surface.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, colors.outline.copy(alpha = 0.45f))
    ) {
        Row(
            modifier
                .padding(3.dp)
                .selectableGroup()
                .drawBehind {
                    // drawBehind comes after the 3.dp padding in the chain, so size is the padded
                    // inner area. For a 200 px inner width, segmentWidth is 100. At position 1 the
                    // fill starts at x=100, and halfway through the animation (0.5) it starts at
                    // x=50.
                    val segmentWidth = size.width / 2f
                    drawRoundRect(
                        color = colors.primary.copy(alpha = 0.14f),
                        topLeft = Offset(selectionPosition * segmentWidth, 0f),
                        size = Size(segmentWidth, size.height),
                        cornerRadius = CornerRadius(12.dp.toPx())
                    )
                    // A stroke is centred on its path. Insetting by half a dp and shrinking by 1
                    // dp keeps the 1 dp outline inside the bounds of the fill drawn just above.
                    drawRoundRect(
                        color = colors.primary.copy(alpha = 0.34f),
                        topLeft = Offset(selectionPosition * segmentWidth + 0.5.dp.toPx(), 0.5.dp.toPx()),
                        size = Size(segmentWidth - 1.dp.toPx(), size.height - 1.dp.toPx()),
                        cornerRadius = CornerRadius(12.dp.toPx()),
                        style = Stroke(1.dp.toPx())
                    )
                }
        ) {
            // Each label is paired with the Boolean it reports. The list has a fixed length and
            // order, so the remember calls inside the loop keep their slots on every
            // recomposition.
            listOf(false to first, true to second).forEach { (value, label) ->
                val selected = secondSelected == value
                val color by animateColorAsState(
                    if (selected) colors.primary else colors.onSurfaceVariant,
                    label = "parcel-mode-label"
                )
                // With indication = null there is no ripple, so the only selection visual is the
                // highlight drawn in drawBehind.
                val interactionSource = remember { MutableInteractionSource() }
                // Keyed on onSelect and value, so the click lambda is rebuilt only when the caller
                // passes a new callback.
                val onClick = remember(onSelect, value) { { onSelect(value) } }
                Text(
                    label,
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .selectable(
                            selected = selected,
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.Tab,
                            onClick = onClick
                        )
                        .heightIn(min = 44.dp)
                        .wrapContentHeight()
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    color = color,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * Turns a page number into a slot index through order. A page not in the list gives indexOf = -1,
 * which coerceAtLeast turns into slot 0. For example, page 2 gives slot 1 and page 1 gives slot 2.
 */
@Composable
internal fun PocketNavigation(page: Int, onPage: (Int) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The visual order is parcels, identity codes, stations. The page numbers are not slot
    // positions, so page 1 (stations) sits in the last slot.
    val order = listOf(0, 2, 1)
    // The State object itself is kept, not just its value, because PocketNavigationBoxContent
    // receives positionState and reads the animation on its own.
    val positionState = animateFloatAsState(
        targetValue = order.indexOf(page).coerceAtLeast(0).toFloat(),
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "glass-position"
    )
    // This delegated read drives only the shine box below. Reading it here recomposes this scope
    // on every frame of the slide.
    val position by positionState
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        FrostedPanel(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(36.dp)
        ) {
            BoxWithConstraints(
                Modifier
                    .padding(6.dp)
                    .height(60.dp)
                    .selectableGroup()
            ) {
                // Each tab gets a third of the width. With position 2, the highlight is offset by
                // two segment widths and lands on the stations slot.
                val segmentWidth = maxWidth / order.size
                // 选中块的光泽亮度循环往复。
                val breath = rememberInfiniteTransition(label = "glass-breath")
                // The glow value goes straight to glassShine, so the shine on the selected slot
                // pulses for as long as the bar stays composed.
                val glow by breath.animateFloat(
                    initialValue = 0.30f,
                    targetValue = 0.85f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(2000, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "glass-breath-glow"
                )
                // The shine box is one segment wide and is moved by position whole segments.
                // Halfway between slot 0 and slot 2 (position 1.0) it sits exactly on slot 1 for
                // one frame, so a two-slot jump visibly passes over the middle tab.
                Box(
                    Modifier
                        .offset(x = Dp.Hairline + segmentWidth * position)
                        .width(segmentWidth - Dp.Hairline * 2)
                        .fillMaxHeight()
                        .glassShine(shape = RoundedCornerShape(30.dp), cornerRadius = 30.dp, glow = glow)
                )
                // The tabs with their icons and labels, over a gradient indicator of their own.
                PocketNavigationBoxContent(positionState, page, colors, order, onPage)
            }
        }
    }
}

/**
 * page holds "" for the group list and a non-empty key for a subpage, as the order lambda passed
 * to PocketMotion shows. Only page is saveable. The dialog and sheet flags use plain remember, so
 * they reset to false when the activity is recreated.
 */
@Composable
internal fun SettingsScreen(model: PocketModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val page = rememberSaveable { mutableStateOf("") }
    val trashSheetVisible = remember { mutableStateOf(false) }
    val widgetHelp = remember { mutableStateOf(false) }
    val quietHoursDialog = remember { mutableStateOf(false) }
    val screenTextDialog = remember { mutableStateOf(false) }
    val screenTextPermissionReady = rememberScreenTextPermission()
    val reminderDialog = remember { mutableStateOf(false) }
    // Holds the action that is waiting for the notification-permission result. It is shared with
    // withNotificationPermission and with the reminder dialog content.
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The action runs only if permission is granted; a denial sets a message instead.
    // pendingAction is cleared in both cases, so a stale action cannot run after a later,
    // unrelated grant.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingAction.value?.invoke() else model.message = "请允许通知后设置提醒"
        pendingAction.value = null
    }

    val settingsScroll = rememberScrollState()
    // 提示 4.5 秒后自动收起；期间文字未变才清空，避免清掉新消息。
    LaunchedEffect(model.message) {
        // A null message starts no timer. Because the effect is keyed on model.message, a new
        // message cancels the running delay and gets the full 4.5 s of its own.
        val shown = model.message ?: return@LaunchedEffect
        delay(4500)
        if (model.message == shown) model.message = null
    }
    // 二级页面时返回键回到分组列表而非退出。
    PocketMotion(page.value, order = { if (it.isEmpty()) 0 else 1 }, modifier = Modifier.fillMaxSize()) { current ->
        SettingsDestinationContent(
            onDismiss, settingsScroll, model, page, screenTextPermissionReady, screenTextDialog, context,
            reminderDialog, quietHoursDialog, widgetHelp, trashSheetVisible
        )(current)
    }
    // The sheet's dismiss lambda only clears the flag. The sheet itself works on the model.
    if (trashSheetVisible.value) TrashSheet(model) { trashSheetVisible.value = false }
    // A static help dialog. Its only state is the widgetHelp flag, and both the confirm button and
    // an outside dismiss clear it.
    if (widgetHelp.value) {
        AlertDialog(
            onDismissRequest = { widgetHelp.value = false },
            confirmButton = { TextButton(onClick = { widgetHelp.value = false }) { Text("完成") } },
            title = { Text("桌面组件与后台维护") },
            text = {
                Column {
                    Text("厂商识别", fontWeight = FontWeight.SemiBold)
                    Text(
                        "已记录当前系统的电池管家识别方式，可自动跳转到对应页面：华为、荣耀、小米/MIUI、ColorOS、OriginOS/vivo 和 FuntouchOS。未内置系统跳转时，进入通用应用设置，再开放自启动、后台运行和电池限制。",
                        Modifier.padding(top = 6.dp)
                    )
                    Text("桌面组件", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
                    Text(
                        "添加 2x2 组件后，可在桌面和锁屏显示当前或最近一个取件码；无待取件时改为收件、寄件快捷入口。组件读取应用内加密保存的快照，点击后进入对应的取件码或单号页面。组件不会自行新增通知、打开记录或后台刷新。"
                    )
                    Text(
                        "后台维护",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 14.dp)
                    )
                    Text("提醒由定时任务和低电量例外保留唤醒，记录维护交给系统的后台任务调度器，避免长期驻留的耗电进程。")
                    Text(
                        "排除后台限制",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 14.dp)
                    )
                    Text(
                        "部分厂商的电池管家可能彻底停止后台，影响桌面组件刷新、提醒和记录同步。请按设备完成对应设置：",
                        Modifier.padding(top = 6.dp)
                    )
                    // Each instruction becomes its own Text with 6 dp top spacing, in list order.
                    listOf(
                        "华为/荣耀：打开应用启动，选择「手动管理」，并开启自启动、关联启动和后台活动。",
                        "小米/MIUI：允许自启动，在省电策略中选择无限制，并在最近任务锁定应用。",
                        "ColorOS：允许自启动和关联启动，在耗电管理中选择允许后台完整运行，并锁定后台。",
                        "OriginOS/vivo：允许后台高耗电和自启动，关闭后台暂停，并锁定后台。",
                        "FuntouchOS：绕过后台高耗电检查，提高后台联网权限，并关闭后台冻结/暂停。",
                        "部分魔改 ROM：允许后台运行和自启动，关闭电池优化，并从最近任务锁定应用。"
                    ).forEach { Text(it, Modifier.padding(top = 6.dp)) }
                    Text(
                        "完成全部设置后，建议重新发送一条测试提醒并重启设备验证。",
                        Modifier.padding(top = 10.dp)
                    )
                    Text(
                        "应用无法修改耗电管理或完成厂商登录、生物识别等系统验证；测试或系统验证弹窗会短暂失去焦点并暂停后台记录，请在关闭弹窗后重新打开应用。",
                        Modifier.padding(top = 10.dp),
                        color = PocketMuted
                    )
                }
            }
        )
    }
    // The dialog starts from the model's current quietHours, and its result goes straight to
    // model.changeQuietHours. The middle lambda only closes the dialog.
    if (quietHoursDialog.value) QuietHoursDialog(model.quietHours, { quietHoursDialog.value = false }) { model.changeQuietHours(it) }
    if (screenTextDialog.value) ScreenTextPermissionDialog { screenTextDialog.value = false }
    // ReminderHoursOptions receives the launcher and pendingAction, so any option needing
    // notifications can go through withNotificationPermission. It returns a composable lambda that
    // is invoked at once inside text.
    if (reminderDialog.value) {
        AlertDialog(
            onDismissRequest = { reminderDialog.value = false },
            confirmButton = { TextButton(onClick = { reminderDialog.value = false }) { Text("完成") } },
            title = { Text("修改提醒文案") },
            text = { ReminderHoursOptions(model, context, notificationLauncher, reminderDialog, pendingAction)() }
        )
    }
}

// Android 13 起缺少通知权限时先申请，授权后再执行操作。
internal fun withNotificationPermission(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    pendingAction: MutableState<(() -> Unit)?>,
    action: () -> Unit
) {
    // Below TIRAMISU, or when permission is already granted, the action runs at once and
    // synchronously. Otherwise it is stored in pendingAction before the request starts. If a
    // second request arrives before the result, it overwrites the first, so only the latest action
    // can run.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        pendingAction.value = action
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        action()
    }
}

/**
 * Puts the title above a glass card. The caller's content is laid out in a ColumnScope with 8 dp
 * between items.
 */
@Composable
internal fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, Modifier.padding(start = 6.dp), color = PocketMuted, style = MaterialTheme.typography.labelLarge)
        Surface(Modifier.glassCard(), color = Color.Transparent) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
        }
    }
}

/**
 * enabled=false makes the Surface ignore clicks. Because FlowRow is used, the value moves to a
 * second line when the title and value do not fit side by side. The minimum height is kept at 48
 * dp.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsRow(title: String, value: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent
    ) {
        FlowRow(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 2.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            SettingsRowContent(title, value)
        }
    }
}

/**
 * Offers three choices with the keys "system", "light" and "dark", and onSelect receives the key.
 * Selection is plain string equality, so any other selected value highlights no option.
 */
@Composable
internal fun AppearanceOptions(selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        listOf(
            "system" to "跟随系统",
            "light" to "浅色模式",
            "dark" to "深色模式"
        ).forEach { (value, label) ->
            val active = selected == value
            // The accent colour is read once per option, and the same value is used for the
            // border, the preview bars and the label.
            val mint = PocketMint
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        if (active) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        }
                    )
                    .border(
                        width = if (active) 2.dp else 1.dp,
                        color = if (active) mint else MaterialTheme.colorScheme.outlineVariant,
                        shape = RoundedCornerShape(18.dp)
                    )
                    .selectable(
                        selected = active,
                        role = Role.RadioButton,
                        onClick = { onSelect(value) }
                    )
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Canvas(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(9.dp))
                ) {
                    // These fixed preview colours are used no matter which theme is active, so
                    // each thumbnail always shows the same scheme.
                    val light = Color(0xFFF2F4FA)
                    val dark = Color(0xFF252A36)
                    // Only "dark" gets a dark base. Both "system" and "light" start light.
                    drawRect(if (value == "dark") dark else light)
                    // For "system", the right half is painted dark, so its thumbnail is split half
                    // light and half dark.
                    if (value == "system") {
                        drawRect(
                            color = dark,
                            topLeft = Offset(size.width / 2f, 0f),
                            size = Size(size.width / 2f, size.height)
                        )
                    }
                    // The header bar is 48% of the canvas width and sits 8 dp from the left and 9
                    // dp from the top.
                    drawRoundRect(
                        mint.copy(alpha = 0.7f),
                        Offset(8.dp.toPx(), 9.dp.toPx()),
                        Size(size.width * 0.48f, 5.dp.toPx()),
                        cornerRadius = CornerRadius(4.dp.toPx())
                    )
                    // Draws two content bars at 23 dp and 36 dp from the top, each spanning the
                    // width minus 8 dp margins. coerceAtLeast(1f) keeps the width positive when
                    // the canvas is narrower than 16 dp.
                    repeat(2) { index ->
                        drawRoundRect(
                            mint.copy(alpha = 0.16f),
                            Offset(8.dp.toPx(), (23 + index * 13).dp.toPx()),
                            Size((size.width - 16.dp.toPx()).coerceAtLeast(1f), 8.dp.toPx()),
                            cornerRadius = CornerRadius(4.dp.toPx())
                        )
                    }
                }
                Text(
                    label,
                    color = if (active) mint else PocketText,
                    fontSize = 11.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * A tap calls openIdentity with this entry and forwards any failure text to onError. The label is
 * chosen by a when expression over IdentityEntry, which must be exhaustive, so adding an enum
 * constant will not compile until a label is added here.
 */
@Composable
internal fun IdentityCard(entry: IdentityEntry, onError: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Card(
        onClick = { openIdentity(context, entry, onError) },
        modifier = modifier.glassCard(),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 104.dp)
                .padding(horizontal = 18.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                when (entry) {
                    IdentityEntry.TAOBAO -> "淘宝"
                    IdentityEntry.CAINIAO -> "菜鸟"
                    IdentityEntry.PINDUODUO -> "拼多多"
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
