/*
 * Draws a three-slot navigation bar: a gradient pill that slides behind a row of icon-and-label
 * tabs. The caller owns both page and position. A tap only reports the tab's page number through
 * onPage, and the bar shows the new selection once the caller passes the new page back. position
 * is read only inside the offset lambda and the graphicsLayer block, so when it changes, layout
 * and drawing run again rather than recomposition. order maps page numbers to slots so the stretch
 * can be measured from the selected tab.
 */
package cn.tortania.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

@Suppress("FunctionName")
@Composable
internal fun BoxWithConstraintsScope.PocketNavigationBoxContent(
    position: State<Float>,
    page: Int,
    colors: ColorScheme,
    order: List<Int>,
    onPage: (Int) -> Unit
) {
    // Each tab takes a third of the bar; the indicator slides with the animated position
    val itemWidth = maxWidth / 3f
    // Converts the Dp width to pixels at the current density and multiplies it by position,
    // keeping y at 0; with itemWidth 120.dp at density 2, position 1.5 gives 360 px, halfway
    // between the second and third slots.
    val indicatorOffset = { density: Density ->
        IntOffset((with(density) { itemWidth.toPx() } * position.value).roundToInt(), 0)
    }
    // Declared before the Row, so the indicator is drawn behind the tabs. Its stretch is 1 +
    // min(distance × 0.11, 0.14), where distance is measured from the selected page's slot in
    // order. If that slot is 1 and position is 0.5, scaleX is 1.055. The cap of 1.14 applies once
    // the distance passes about 1.27. If page is absent from order, indexOf gives -1.
    Box(
        modifier = Modifier
            .offset(indicatorOffset)
            .width(itemWidth)
            .fillMaxHeight()
            // Stretches the indicator while it is away from the selected tab
            .graphicsLayer { scaleX = 1f + minOf(abs(position.value - order.indexOf(page)) * 0.11f, 0.14f) }
            .clip(RoundedCornerShape(30.dp))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        colors.primary.copy(alpha = 0.18f),
                        colors.secondaryContainer.copy(alpha = 0.88f)
                    )
                )
            )
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        colors.primary.copy(alpha = 0.26f),
                        colors.onSurface.copy(alpha = 0.025f)
                    )
                ),
                shape = RoundedCornerShape(30.dp)
            )
            .testTag("navigation-indicator")
    )
    // Each Column takes weight 1f, so every tab slot is a third of the width, matching itemWidth
    // used by the indicator.
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // The row shows pages 0, 2, 1. tabPage is the page number passed to onPage and compared with
        // page, not the slot in the row.
        val items = listOf(Triple(0, R.drawable.ic_box, "包裹"), Triple(2, R.drawable.ic_identity, "身份码"), Triple(1, R.drawable.ic_station, "驿站"))
        items.forEach { (tabPage, icon, label) ->
            val selected = page == tabPage
            // Color uses the default animation spec. Scale below uses a 190 ms tween, so both ease
            // in when selection changes.
            val contentColor = animateColorAsState(targetValue = if (selected) colors.primary else colors.onSurfaceVariant, label = "navigation-tint")
            val scale = animateFloatAsState(targetValue = if (selected) 1.07f else 1f, animationSpec = tween(durationMillis = 190), label = "navigation-icon")
            // The items list is fixed, so each remember call keeps the same place across
            // recompositions. Passing this source with indication = null means a press draws no
            // ripple.
            val interactionSource = remember { MutableInteractionSource() }
            // Role.Tab gives each slot tab semantics. onClick fires even for the already selected
            // tab, so onPage may receive the current page.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(30.dp))
                    .selectable(selected = selected, interactionSource = interactionSource, indication = null, role = Role.Tab, onClick = { onPage(tabPage) }),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Scaling happens in graphicsLayer, so the 21.dp icon looks about 22.5.dp when
                // selected but keeps its layout size.
                PocketIcon(resId = icon, modifier = Modifier.size(21.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value }, tint = contentColor.value)
                Text(label, color = contentColor.value, fontSize = 11.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.padding(top = 3.dp))
            }
        }
    }
}
