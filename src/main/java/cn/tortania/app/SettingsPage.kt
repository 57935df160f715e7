/*
 * Builds the settings screen chrome in Compose: a full-screen page whose frosted header floats
 * over scrolling content, a dialog alternative, and a drawn chevron used as the back icon.
 * SettingsPage measures the header with onSizeChanged and feeds that height back as top padding
 * for both the content column and the notice card, so content begins below the header yet scrolls
 * beneath it. A notice string is copied into remembered state by settingsPageNotice inside a
 * LaunchedEffect, while AnimatedVisibility shows the card whenever the notice is non-blank.
 * SettingsPanel picks between SettingsPage and AlertDialog, passing the same confirm and dismiss
 * slots to either.
 */
package cn.tortania.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun BackButton(
    onBack: () -> Unit,
    enabled: Boolean = true
) {
    IconButton(
        onClick = onBack,
        enabled = enabled
    ) {
        // Chevron points right when not expanded, so a 180 degree rotation turns it into a
        // left-pointing back arrow.
        Chevron(modifier = Modifier.rotate(180f))
    }
}

@Composable
fun Chevron(modifier: Modifier = Modifier, expanded: Boolean = false) {
    val color = PocketMuted
    // The draw lambda is remembered with expanded and color as keys, so Canvas receives the same
    // lambda instance across recompositions until one of them changes.
    val drawArrow = remember<DrawScope.() -> Unit>(expanded, color) {
        { drawChevron(color, expanded) }
    }
    Canvas(modifier.size(18.dp), onDraw = drawArrow)
}

/**
 * Points are fractions of the canvas size: collapsed, the tip sits at (0.63w, 0.5h) and points
 * right; expanded, it sits at (0.5w, 0.63h) and points down, which is about (9dp, 11.3dp) on the
 * 18dp canvas.
 */
private fun DrawScope.drawChevron(color: Color, expanded: Boolean) {
    val path = Path().apply {
        if (expanded) {
            moveTo(size.width * 0.25f, size.height * 0.38f)
            lineTo(size.width * 0.50f, size.height * 0.63f)
            lineTo(size.width * 0.75f, size.height * 0.38f)
        } else {
            moveTo(size.width * 0.38f, size.height * 0.25f)
            lineTo(size.width * 0.63f, size.height * 0.50f)
            lineTo(size.width * 0.38f, size.height * 0.75f)
        }
    }
    drawPath(
        path,
        color = color,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

@Composable
fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    scrollState: ScrollState = rememberScrollState(),
    scrollTag: String = "settings-detail-scroll",
    notice: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    BackHandler(onBack = onBack)
    val backdropLayer = rememberGraphicsLayer()
    val backdrop = remember(backdropLayer) { PocketBackdrop(backdropLayer) }
    // Starts at 0, so on the first frame content is laid out only 14dp from the top until
    // onSizeChanged reports the header height and triggers recomposition; for example a 200px
    // header at density 2 gives 100dp, moving content to 114dp.
    var pageHeaderHeight by remember { mutableIntStateOf(0) }
    val pageHeaderPadding = with(LocalDensity.current) { pageHeaderHeight.toDp() }
    // A null notice becomes the empty string here, so the card text is never null.
    val noticeState = remember { mutableStateOf(notice.orEmpty()) }
    // Descendants that read LocalPocketBackdrop, including the header panel drawn below, get this
    // page's backdrop instance.
    CompositionLocalProvider(LocalPocketBackdrop provides backdrop) {
        Box(
            modifier = Modifier.fillMaxSize()
                .pocketBackdrop()
                .testTag("settings-page")
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
        ) {
            // Padding is applied after verticalScroll, so the header gap, system bar, keyboard and
            // bottom spacing all sit inside the scrolled content and move with it rather than
            // staying fixed.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(scrollTag)
                    .recordPocketBackdrop(backdrop)
                    .pocketBackdrop()
                    .verticalScroll(scrollState)
                    .padding(top = 14.dp + pageHeaderPadding)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content
            )
            // Declared after the content column in the Box, so it draws on top; its measured
            // height is the value that pageHeaderPadding derives from.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .onSizeChanged { pageHeaderHeight = it.height }
            ) {
                FrostedPanel(modifier = Modifier.fillMaxWidth().testTag("settings-header"), shape = RectangleShape) {
                    SettingsPageHeader(
                        title = title,
                        onBack = onBack
                    )
                }
            }
            // The card sits 8dp below the measured header and fades over 190 ms while sliding by
            // half its own height, upward on exit and down from above on enter.
            AnimatedVisibility(
                visible = notice.orEmpty().isNotBlank(),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 18.dp, top = pageHeaderPadding + 8.dp, end = 18.dp),
                enter = fadeIn(animationSpec = tween(190), initialAlpha = 0f) +
                    slideInVertically(initialOffsetY = { -(it / 2) }),
                exit = fadeOut(animationSpec = tween(190), targetAlpha = 0f) +
                    slideOutVertically(targetOffsetY = { -(it / 2) })
            ) {
                SettingsNoticeContent(noticeState)
            }
        }
    }
    // Keyed on notice, so it reruns whenever the string changes and copies only non-blank values
    // into noticeState.
    LaunchedEffect(notice) {
        settingsPageNotice(notice, noticeState)
    }
}

@Composable
fun SettingsPanel(
    title: String,
    fullScreen: Boolean,
    onBack: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable () -> Unit
) {
    // In full-screen mode the buttons are appended as the last child of the page content, so they
    // scroll with it; otherwise onBack doubles as the dialog's dismiss request.
    if (fullScreen) {
        SettingsPage(
            title = title,
            onBack = onBack,
            scrollState = scrollState,
            content = {
                content()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Dismiss is placed before confirm in the end-aligned row, so confirm ends up
                    // at the right edge.
                    dismissButton?.invoke()
                    confirmButton()
                }
            }
        )
    } else {
        // The dialog body is capped at 520dp and scrolls with its own freshly remembered state;
        // the scrollState parameter applies only to the full-screen branch.
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = confirmButton,
            dismissButton = dismissButton,
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 520.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    content = { content() }
                )
            }
        )
    }
}

@Composable
internal fun SettingsPageHeader(title: String, onBack: () -> Unit) {
    // statusBarsPadding keeps the title below the status bar, and the 56dp minimum height holds
    // the row's size even when the title is short.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().heightIn(min = 56.dp).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BackButton(onBack = onBack)
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun SettingsNoticeContent(notice: MutableState<String>) {
    Surface(Modifier.fillMaxWidth().glassCard(), color = Color.Transparent) {
        // Reading notice.value here makes this Text recompose whenever settingsPageNotice replaces
        // the stored string.
        Text(notice.value, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A blank notice leaves the last text in place, so the fading card keeps its words until it is gone.
 */
internal fun settingsPageNotice(notice: String?, noticeState: MutableState<String>) {
    // Null is treated the same as an empty or whitespace-only notice and leaves the state
    // unchanged.
    if (!notice.isNullOrBlank()) noticeState.value = notice
}
