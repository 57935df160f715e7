/*
 * Animates in-app page changes and expandable sections with Compose animation. PocketMotion feeds
 * target into AnimatedContent, uses the caller's order function to choose the slide direction, and
 * puts each page in a full-width box. PocketExpand shows or hides a spaced column by growing it
 * down from its top edge and shrinking it back up. The two functions share no state.
 */
package cn.tortania.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

@Composable
fun <T> PocketMotion(
    target: T,
    order: (T) -> Int,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // The spec is remembered per order lambda, so passing a new lambda on each recomposition
    // rebuilds it. Example: if order gives the new page 2 and the old page 1, push is 1, so the
    // new page enters from the right while the old one leaves to the left. Equal orders also slide
    // forward.
    AnimatedContent(
        targetState = target,
        modifier = modifier.clipToBounds(),
        transitionSpec = remember(order) {
            {
                // Slide forward when the new page orders after the old one, backward otherwise.
                val push = if (order(targetState) >= order(initialState)) 1 else -1
                (slideInHorizontally(tween(240, easing = FastOutSlowInEasing)) { width -> push * width } togetherWith
                    slideOutHorizontally(tween(240, easing = FastOutSlowInEasing)) { width -> -push * width })
                    .using(SizeTransform(clip = true) { _, _ -> tween(240) })
            }
        },
        label = "pocket-navigation",
    ) { state ->
        // A page that is leaving is hidden from accessibility and swallows all pointer input.
        val pageModifier = if (state == target) {
            // The current page gets no extra modifiers, so it stays interactive and visible to
            // accessibility.
            Modifier
        } else {
            Modifier
                .clearAndSetSemantics { }
                .pointerInput(Unit) {
                    // Consuming in the Initial pass marks each change before the leaving page's
                    // own children see it in the later Main pass.
                    awaitPointerEventScope {
                        // This loop ends only when the modifier leaves composition and its
                        // coroutine is cancelled.
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { change ->
                                change.consume()
                            }
                        }
                    }
                }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(pageModifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // Content receives state rather than target, so a leaving page keeps drawing its old
            // value while it slides out.
            content(state)
        }
    }
}

@Composable
fun PocketExpand(
    visible: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Entering and exiting both run for 190 ms, with size and fade animating together.
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(tween(190), expandFrom = Alignment.Top) +
            fadeIn(tween(190)),
        exit = shrinkVertically(tween(190), shrinkTowards = Alignment.Top) +
            fadeOut(tween(190)),
    ) {
        // Children start at the left edge and are spaced 12 dp apart.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
