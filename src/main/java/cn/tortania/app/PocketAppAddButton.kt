/*
 * A round floating button that calls addParcel when tapped. The class implements a composable
 * function type that takes an AnimatedVisibilityScope, so an instance can be passed where such a
 * content lambda is expected. The tap handler checks model.busy when the tap happens.
 */
package cn.tortania.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class PocketAppAddButton(
    private val model: PocketModel,
    private val addParcel: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The tap is dropped while model.busy is true, but the button still looks enabled. The
        // handler is remembered per model and addParcel pair, so it keeps the same identity across
        // recompositions. The icon has no description because the button's semantics already
        // supply one, so screen readers do not announce it twice.
        FloatingActionButton(
            onClick = remember(model, addParcel) { { if (!model.busy) addParcel() } },
            modifier = Modifier
                .size(64.dp)
                .semantics { contentDescription = "添加包裹" },
            shape = CircleShape,
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            content = { Icon(Icons.Filled.Add, contentDescription = null) },
        )
    }
}
