/*
 * Builds the app's Material 3 theme from a theme-mode string and an accent name, and provides
 * sheet and card composables that draw with it. PocketTheme chooses a dark or light base palette
 * and overlays accent-derived colors. It passes every listed color slot through animate() so
 * changes crossfade, makes the activity's system bars transparent, and then provides MaterialTheme
 * with custom shapes and type sizes. The Pocket* color getters read the current scheme, so they
 * only give themed values when called inside PocketTheme. PocketBottomSheet wraps
 * ModalBottomSheet, gives its content a hide function that animates the sheet closed before
 * running a callback, and calls SheetSystemBars to adjust the sheet's own dialog window.
 */
package cn.tortania.app

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.luminance

/**
 * The keys are the accent names that pocketAccentColor recognises, and each value is its display
 * label. linkedMapOf keeps insertion order, so iterating yields blue, violet, amber, then green.
 */
internal val accents = linkedMapOf("blue" to "晴蓝", "violet" to "鸢紫", "amber" to "暖橙", "green" to "松绿")
internal val PocketBackground: Color @Composable get() = MaterialTheme.colorScheme.background

internal val PocketPanel: Color @Composable get() = MaterialTheme.colorScheme.surface

internal val PocketMint: Color @Composable get() = MaterialTheme.colorScheme.primary

internal val PocketMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

internal val PocketText: Color @Composable get() = MaterialTheme.colorScheme.onSurface

/**
 * A panel luminance below 0.5 counts as dark and gets the light amber; otherwise the dark amber is
 * used. These are the same two values that pocketAccentColor returns for "amber". For example, the
 * dark surface 0xFF252A36 has low luminance, so the result is 0xFFF0C18C.
 */
internal val PocketWarning: Color @Composable get() = if (PocketPanel.luminance() < 0.5f) Color(0xFFF0C18C) else Color(0xFF8C561C)

/**
 * Any name not matched here falls to the else branch, including "blue" and any unknown or
 * misspelled name, so the fallback accent is always blue.
 */
internal fun pocketAccentColor(dark: Boolean, accentName: String): Color {
    return when (accentName) {
        "green" -> if (dark) Color(0xFF8ED8BF) else Color(0xFF246651)
        "amber" -> if (dark) Color(0xFFF0C18C) else Color(0xFF8C561C)
        "violet" -> if (dark) Color(0xFFC9B5FF) else Color(0xFF7150AD)
        else -> if (dark) Color(0xFFAFC6FF) else Color(0xFF365FC1)
    }
}

@Composable
internal fun SheetSystemBars() {
    // The view here belongs to the sheet's dialog, not the activity. That is why the window is
    // found by walking the parent chain rather than taken from the activity.
    val view = LocalView.current
    // Surface luminance above 0.5 means a light sheet, which asks for dark bar icons so they stay
    // visible.
    val light = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    SideEffect {
        // The search climbs from this view through each parent until one implements
        // DialogWindowProvider. If no such parent exists, the effect returns and nothing changes.
        val window = generateSequence(view) { it.parent as? View }
            .filterIsInstance<DialogWindowProvider>().firstOrNull()?.window ?: return@SideEffect
        window.navigationBarColor = Color.Transparent.toArgb()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
        // isNavigationBarContrastEnforced only exists from API 29, so the call is guarded. Setting
        // it to false stops the system from adding a scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
    }
}

@Composable
internal fun PocketBottomSheet(
    onDismissRequest: () -> Unit,
    containerColor: Color = PocketPanel,
    content: @Composable ColumnScope.(hide: (after: () -> Unit) -> Unit) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This flag makes overlapping hide calls no-ops. A second tap while the sheet is already
    // animating closed is ignored, so its callback cannot run twice for one close.
    var hiding by remember { mutableStateOf(false) }
    // The lambda is remembered against scope and sheetState, so content receives the same instance
    // across recompositions. It reads and writes hiding through the state delegate.
    val hide: (() -> Unit) -> Unit = remember(scope, sheetState) {
        { after: () -> Unit ->
            if (!hiding) {
                hiding = true
                scope.launch {
                    try {
                        // hide() suspends until the closing animation ends. If the coroutine is
                        // cancelled or hide() throws, after() is skipped, but finally still clears
                        // hiding so later calls work.
                        sheetState.hide()
                        after()
                    } finally {
                        hiding = false
                    }
                }
            }
        }
    }
    // The zero insets mean the sheet adds no system-bar padding around its content.
    ModalBottomSheet(
        onDismissRequest,
        sheetState = sheetState,
        containerColor = containerColor,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        SheetSystemBars()
        // The test tag lets UI tests find the sheet body. The content lambda receives hide so its
        // buttons can close the sheet before acting.
        Column(Modifier.testTag("sheet-content")) { content(hide) }
    }
}

/**
 * This modifier draws a fade over the bottom edge, after the content, only while more content lies
 * below. The fade is 20dp tall, or the full height if the element is shorter. For example, at
 * density 2.75 with a 300px-tall element, the gradient runs from y=245 (transparent) to y=300
 * (color).
 */
internal fun Modifier.sheetScrollEdge(color: Color, canScrollForward: Boolean) = drawWithContent {
    drawContent()
    if (canScrollForward) {
        val height = minOf(20.dp.toPx(), size.height)
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, color), size.height - height, size.height),
            Offset(0f, size.height - height), Size(size.width, height))
    }
}

@Composable
fun PocketTheme(theme: String = "dark", accent: String = "blue", content: @Composable () -> Unit) {
    // "light" gives light, "system" follows the device, and any other string, including the
    // default "dark", gives dark.
    val dark = when (theme) { "light" -> false; "system" -> isSystemInDarkTheme(); else -> true }
    val base = if (dark) darkColorScheme(
        primary = Color(0xFF8ED8BF), onPrimary = Color(0xFF123C30),
        primaryContainer = Color(0xFF285E50), onPrimaryContainer = Color(0xFFE0F5EB),
        secondary = Color(0xFF8ED8BF),
        secondaryContainer = Color(0xFF30443F), onSecondaryContainer = Color(0xFFC1E6D7),
        background = Color(0xFF181B24), onBackground = Color(0xFFEBF0EF),
        surface = Color(0xFF252A36), onSurface = Color(0xFFEBF0EF),
        surfaceVariant = Color(0xFF2E3442), onSurfaceVariant = Color(0xFFA5B3B7),
        surfaceContainer = Color(0xFF252A36), surfaceContainerHigh = Color(0xFF252A36),
        surfaceContainerHighest = Color(0xFF2E3442),
        error = Color(0xFFF2ADA8), onError = Color(0xFF42272C),
        errorContainer = Color(0xFF50383E), onErrorContainer = Color(0xFFFFDAD6),
        outline = Color(0xFF536267), outlineVariant = Color(0xFF36434A),
    ) else lightColorScheme(
        primary = Color(0xFF246651), onPrimary = Color.White,
        primaryContainer = Color(0xFFD2EBDF), onPrimaryContainer = Color(0xFF164C39),
        secondary = Color(0xFF246651),
        secondaryContainer = Color(0xFFE4EEE7), onSecondaryContainer = Color(0xFF28513F),
        background = Color(0xFFE9EDF5), onBackground = Color(0xFF242936),
        surface = Color(0xFFF8FAFD), onSurface = Color(0xFF242936),
        surfaceVariant = Color(0xFFEBEDF4), onSurfaceVariant = Color(0xFF586276),
        surfaceContainer = Color(0xFFF8FAFD), surfaceContainerHigh = Color(0xFFF1F4FA),
        surfaceContainerHighest = Color(0xFFEBEDF4),
        error = Color(0xFFAE4C50), onError = Color.White,
        errorContainer = Color(0xFFF9E2E2), onErrorContainer = Color(0xFF833D42),
        outline = Color(0xFF8891A4), outlineVariant = Color(0xFFDEE2EC),
    )
    val accentColor = pocketAccentColor(dark, accent)
    // The fraction is how far to move from the accent toward the background. At 0.78 in dark mode,
    // the container is 78% background with 22% accent showing through.
    val accentContainer = lerp(accentColor, base.background, if (dark) 0.78f else 0.88f)
    // The base palette's primary and secondary are always replaced here, so only the accent
    // decides those slots. surfaceVariant and surfaceContainerHighest keep just 6% and 5% of the
    // accent over the surface.
    val scheme = base.copy(
        primary = accentColor,
        onPrimary = if (dark) Color(0xFF17202F) else Color.White,
        primaryContainer = accentContainer,
        onPrimaryContainer = base.onSurface,
        secondary = accentColor,
        onSecondary = if (dark) Color(0xFF17202F) else Color.White,
        secondaryContainer = accentContainer,
        onSecondaryContainer = base.onSurface,
        surfaceVariant = lerp(accentColor, base.surface, 0.94f),
        surfaceTint = accentColor,
        surfaceContainerHighest = lerp(accentColor, base.surface, 0.95f),
        surfaceContainerLow = base.surface,
        surfaceContainerLowest = base.background,
    )
    // Only the slots listed here animate, each over 260ms. onSecondary, the error colors and any
    // other unlisted slot switch at once when the theme or accent changes.
    val colors = scheme.copy(
        primary = scheme.primary.animate(),
        onPrimary = scheme.onPrimary.animate(),
        primaryContainer = scheme.primaryContainer.animate(),
        onPrimaryContainer = scheme.onPrimaryContainer.animate(),
        secondary = scheme.secondary.animate(),
        secondaryContainer = scheme.secondaryContainer.animate(),
        onSecondaryContainer = scheme.onSecondaryContainer.animate(),
        background = scheme.background.animate(),
        onBackground = scheme.onBackground.animate(),
        surface = scheme.surface.animate(),
        onSurface = scheme.onSurface.animate(),
        surfaceVariant = scheme.surfaceVariant.animate(),
        onSurfaceVariant = scheme.onSurfaceVariant.animate(),
        surfaceTint = scheme.surfaceTint.animate(),
        outline = scheme.outline.animate(),
        outlineVariant = scheme.outlineVariant.animate(),
        surfaceContainer = scheme.surfaceContainer.animate(),
        surfaceContainerHigh = scheme.surfaceContainerHigh.animate(),
        surfaceContainerHighest = scheme.surfaceContainerHighest.animate(),
        surfaceContainerLow = scheme.surfaceContainerLow.animate(),
        surfaceContainerLowest = scheme.surfaceContainerLowest.animate(),
    )
    val view = LocalView.current
    // Previews run in edit mode, where there is no activity window to style. SideEffect reapplies
    // the bar settings after every successful composition, and nothing happens if the context is
    // not an Activity.
    if (!view.isInEditMode) SideEffect {
        (view.context as? Activity)?.window?.apply {
            statusBarColor = Color.Transparent.toArgb()
            navigationBarColor = Color.Transparent.toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isNavigationBarContrastEnforced = false
            WindowCompat.getInsetsController(this, view).apply {
                // A light theme asks for dark status-bar and navigation-bar icons, and a dark
                // theme asks for light ones.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
    // Only the five styles below are changed from the Material defaults, and each keeps its
    // default font family.
    val baseType = Typography()
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(10.dp), small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(18.dp), large = RoundedCornerShape(22.dp),
            extraLarge = RoundedCornerShape(26.dp),
        ),
        typography = Typography(
            titleLarge = baseType.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
            titleMedium = baseType.titleMedium.copy(fontSize = 16.sp, lineHeight = 22.sp),
            bodyLarge = baseType.bodyLarge.copy(fontSize = 15.sp, lineHeight = 22.sp),
            bodyMedium = baseType.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
            labelLarge = baseType.labelLarge.copy(fontSize = 14.sp),
        ),
    ) { CompositionLocalProvider(LocalContentColor provides colors.onSurface, content = content) }
}

@Composable
private fun Color.animate() = animateColorAsState(this, tween(260), label = "theme").value

@Composable
fun PocketIcon(resId: Int, contentDescription: String? = null, modifier: Modifier = Modifier.size(22.dp), tint: Color = LocalContentColor.current) {
    Icon(painterResource(resId), contentDescription, modifier, tint = tint)
}

@Composable
internal fun PickupOverview(pending: Int, stations: Int, taken: Int, sending: Boolean = false) {
    val scheme = MaterialTheme.colorScheme
    Surface(modifier = Modifier.glassCard(), shape = RoundedCornerShape(22.dp), color = Color.Transparent) {
        val accent = scheme.primary
        Box(Modifier.fillMaxWidth()
            .background(Brush.linearGradient(listOf(scheme.primaryContainer.copy(alpha = 0.55f),
                scheme.surfaceVariant.copy(alpha = 0.30f)))),
        ) {
            // Decorative rings and a diagonal line drawn behind the counters.
            Canvas(Modifier.matchParentSize()) {
                // The three rings share one center past the bottom-right corner. Their radii step
                // up by 22dp from 35% of the width, and their alpha rises from 0.045 through 0.06
                // to 0.075. Only the arcs inside the card show, because the Surface clips to its
                // rounded shape.
                val span = size.width * 0.35f
                repeat(3) { index ->
                    drawCircle(accent.copy(alpha = 0.045f + index * 0.015f),
                        radius = span + index * 22.dp.toPx(),
                        center = Offset(size.width + span * 0.15f, size.height + span * 0.25f),
                        style = Stroke(1.dp.toPx()))
                }
                // The line runs from 65% along the bottom edge up to the right edge at 45% of the
                // height.
                drawLine(accent.copy(alpha = 0.10f), Offset(size.width * 0.65f, size.height),
                    Offset(size.width, size.height * 0.45f), 1.dp.toPx())
            }
            Column(Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (sending) "待寄包裹" else "待取包裹", modifier = Modifier.weight(1f),
                        color = scheme.onPrimaryContainer, fontSize = 13.sp)
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
                    // padStart pads to two characters, so 5 shows as "05" while 12 and 123 are
                    // unchanged.
                    Text(pending.toString().padStart(2, '0'), color = PocketText,
                        fontSize = 46.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                    Text("件", color = scheme.onPrimaryContainer, fontSize = 13.sp,
                        modifier = Modifier.padding(start = 6.dp, bottom = 9.dp))
                    Spacer(Modifier.weight(1f))
                    Column(Modifier.padding(end = 22.dp, bottom = 8.dp)) {
                        Text("关联驿站", color = scheme.onPrimaryContainer, fontSize = 11.sp)
                        Text("$stations", fontSize = 21.sp, fontWeight = FontWeight.Medium,
                            color = PocketText, modifier = Modifier.padding(top = 4.dp))
                    }
                    Column(Modifier.padding(bottom = 8.dp)) {
                        Text(if (sending) "已寄记录" else "已取记录", color = scheme.onPrimaryContainer, fontSize = 11.sp)
                        Text("$taken", fontSize = 21.sp, fontWeight = FontWeight.Medium,
                            color = PocketText, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }
    }
}

@Composable
internal fun StationEntry(icon: Int, title: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // When enabled is false, the Card ignores clicks. The container color is transparent, so the
    // card adds no fill of its own.
    Card(onClick, enabled = enabled, modifier = modifier.glassCard(), colors = CardDefaults.cardColors(containerColor = Color.Transparent)) {
        Column(Modifier.fillMaxWidth().padding(vertical = 17.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is tinted with the current primary color, which PocketTheme sets to the
            // accent.
            PocketIcon(icon, null, Modifier.size(25.dp), PocketMint)
            Text(title, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
}
