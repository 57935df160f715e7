/*
 * Holds the state the add-parcel button depends on and animates the button in or out when invoked.
 * The button shows only while page holds 0 and selecting is false. Its content is the
 * PocketAppAddButton built for model and addParcel, applied to the AnimatedVisibility scope.
 */
package cn.tortania.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Composable wrapper that shows the add-parcel button only on the first page and only outside
 * selection mode.
 */
internal class AddParcelButtonVisibility(
    private val page: MutableIntState,
    private val selecting: MutableState<Boolean>,
    private val model: PocketModel,
    private val addParcel: () -> Unit,
) : @Composable () -> Unit {

    /**
     * Both state objects are read during composition, so turning the page or leaving selection
     * mode recomposes this and starts the animation.
     */
    @Composable
    override fun invoke() {
        // Enter and exit mirror each other: a 190 ms fade plus a scale between 90% and full size.
        AnimatedVisibility(
            visible = page.intValue == 0 && !selecting.value,
            enter = fadeIn(animationSpec = tween(190)) + scaleIn(initialScale = .90f, animationSpec = tween(190)),
            exit = fadeOut(animationSpec = tween(190)) + scaleOut(targetScale = .90f, animationSpec = tween(190)),
            content = { PocketAppAddButton(model, addParcel)(this) },
        )
    }
}
