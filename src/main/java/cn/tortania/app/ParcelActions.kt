/*
 * Wraps content in a horizontally swipeable card that reveals an edit button on a right swipe and
 * a delete button on a left swipe, and runs the action directly when a drag passes half the card
 * width. A single float offset is written both by drag callbacks and by a spring animation held in
 * a Job. Each drag start or new settle cancels that Job first, so only one writer moves the offset
 * at a time. While a drag is armed past half width, a derived direction tints the background,
 * enlarges the button and fires haptic feedback, and disabling the card snaps everything back to
 * rest.
 */
package cn.tortania.app

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun RevealParcelActions(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Resting offset that leaves an action button exposed after a short swipe, converted from dp
    // to pixels with the current density.
    val revealPx = with(LocalDensity.current) { 88.dp.toPx() }
    // Stays 0 until the first layout, so the drag clamp is ±0 and no drag can move the content
    // before measurement.
    var width by remember { mutableFloatStateOf(0f) }
    // Kept as a state holder rather than a delegate so the settle function and the gesture
    // callbacks read and write the same live value.
    val offset = remember { mutableFloatStateOf(0f) }
    val settling = remember { mutableStateOf<Job?>(null) }
    val dragging = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // The gesture block restarts only when enabled changes, so these wrappers make a finished drag
    // call the latest callbacks instead of the ones captured at start.
    val currentEdit by rememberUpdatedState(onEdit)
    val currentDelete by rememberUpdatedState(onDelete)
    // Dragging past half the width arms edit (right swipe) or delete (left swipe).
    val committedDirection = if (dragging.value && width > 0f && abs(offset.floatValue) >= width * 0.5f) {
        if (offset.floatValue > 0f) 1 else -1
    } else {
        0
    }
    val commitScale by animateFloatAsState(if (committedDirection != 0) 1.18f else 1f, label = "swipe-action")
    // On disable this cancels any settle animation and zeroes the offset, so the buttons
    // disappear; re-enabling does nothing here.
    LaunchedEffect(enabled) {
        if (!enabled) {
            settling.value?.cancel()
            dragging.value = false
            offset.floatValue = 0f
        }
    }
    // Runs on each change of direction but vibrates only when it becomes 1 or -1, not when it
    // falls back to 0.
    LaunchedEffect(committedDirection) {
        if (committedDirection != 0) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // Springs the content to the target offset, replacing any running settle animation.
    fun settle(target: Float) {
        settling.value?.cancel()
        settling.value =
            scope.launch {
                // Suspends until the spring ends; cancelling the Job stops further writes and
                // leaves the offset wherever it was.
                animate(
                    initialValue = offset.floatValue,
                    targetValue = target,
                    animationSpec = spring(dampingRatio = 0.82f, stiffness = 650f),
                ) { value, _ -> offset.floatValue = value }
            }
    }
    Box(
        modifier
            .clip(RoundedCornerShape(22.dp))
            .onSizeChanged { width = it.width.toFloat() }
            .background(
                when {
                    committedDirection < 0 -> MaterialTheme.colorScheme.errorContainer
                    committedDirection > 0 -> MaterialTheme.colorScheme.primaryContainer
                    else -> Color.Transparent
                },
            ),
    ) {
        // The threshold keeps small residual spring values from briefly composing the button row.
        if (abs(offset.floatValue) > 1f) {
            Row(Modifier.matchParentSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = if (offset.floatValue > 0f) Arrangement.Start else Arrangement.End) {
                // A positive offset means the content moved right and uncovered the left edge,
                // where the edit button is placed.
                val edit = offset.floatValue > 0f
                val actionColors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = if (edit) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.errorContainer,
                    contentColor = if (edit) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onErrorContainer,
                )
                FilledIconButton(
                    onClick = { settle(0f); if (edit) currentEdit() else currentDelete() },
                    modifier = Modifier
                        .size(58.dp)
                        .graphicsLayer { scaleX = commitScale; scaleY = commitScale }
                        .testTag(if (edit) "swipe-edit" else "swipe-delete"),
                    enabled = enabled,
                    shape = CircleShape,
                    colors = actionColors,
                ) { PocketIcon(if (edit) R.drawable.ic_edit else R.drawable.ic_delete, if (edit) "编辑包裹" else "删除包裹") }
            }
        }
        Box(
            Modifier
                .offset { IntOffset(offset.floatValue.roundToInt(), 0) }
                .pointerInput(enabled) {
                    if (enabled) {
                        detectHorizontalDragGestures(
                            onDragStart = { settling.value?.cancel(); dragging.value = true },
                            onHorizontalDrag = { change, drag ->
                                change.consume()
                                offset.floatValue = (offset.floatValue + drag).coerceIn(-width * 0.8f, width * 0.8f)
                            },
                            onDragEnd = {
                                val direction = if (width > 0f && abs(offset.floatValue) >= width * 0.5f) {
                                    if (offset.floatValue > 0f) 1 else -1
                                } else {
                                    0
                                }
                                dragging.value = false
                                if (direction != 0) {
                                    settle(0f); if (direction > 0) currentEdit() else currentDelete()
                                } else {
                                    // Example at density 2: revealPx is 176px and the threshold is
                                    // 61.6px. A release at 80px settles open at 176, and a release
                                    // at 50px closes to 0.
                                    settle(
                                        if (abs(offset.floatValue) > revealPx * 0.35f) {
                                            if (offset.floatValue > 0f) revealPx else -revealPx
                                        } else {
                                            0f
                                        },
                                    )
                                }
                            },
                            onDragCancel = { dragging.value = false; settle(0f) },
                        )
                    }
                },
        ) { content() }
    }
}
