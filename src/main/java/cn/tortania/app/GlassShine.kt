/*
 * Builds the modifier chain for a highlighted navigation item. It clips to the shape, fills with a
 * vertical gradient from faint primary to secondary container, and draws a 1 dp border whose white
 * top fades with glow. After the content it paints a white sheen over the top half.
 */
package cn.tortania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The navigation highlight: an accent-tinted glass block whose top sheen brightens with glow
 * (0 to 1).
 */
@Composable
internal fun Modifier.glassShine(shape: Shape, cornerRadius: Dp, glow: Float): Modifier {
    val colors = MaterialTheme.colorScheme
    return clip(shape)
        .background(Brush.verticalGradient(listOf(colors.primary.copy(alpha = 0.18f), colors.secondaryContainer.copy(alpha = 0.88f))))
        .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.30f * glow), colors.primary.copy(alpha = 0.20f))), shape)
        .drawWithContent {
            // The content is drawn first so the sheen lies over it. With glow 0 the sheen and the
            // border's white end are both fully transparent.
            drawContent()
            // The gradient runs from y 0 to half the height, and the rectangle covers only that
            // half, with corners rounded by cornerRadius.
            drawRoundRect(
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.22f * glow), Color.Transparent), 0f, size.height / 2f),
                Offset.Zero,
                Size(size.width, size.height / 2f),
                CornerRadius(cornerRadius.toPx())
            )
        }
}
