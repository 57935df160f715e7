/*
 * Draws frosted-glass surfaces in Compose. A screen records its backdrop into a shared graphics
 * layer with recordPocketBackdrop and provides it through LocalPocketBackdrop. Each FrostedPanel
 * redraws that layer into its own blurred layer, shifted so the part behind the panel lines up,
 * then adds a translucent tint and its content. Below API 31, or with no backdrop provided, panels
 * fall back to a nearly opaque tint. glassCard and pocketBackdrop are simpler fills with no layer
 * sharing.
 */
package cn.tortania.app

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * A null default sends any panel outside a provider down the opaque fallback path.
 */
internal val LocalPocketBackdrop = staticCompositionLocalOf<PocketBackdrop?> { null }

/**
 * Below API 31 the modifier is returned unchanged. Otherwise it stores the root position for the
 * panels' offset math, records the content into the shared layer, then draws that layer so the
 * content still appears.
 */
internal fun Modifier.recordPocketBackdrop(backdrop: PocketBackdrop): Modifier =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) this else onGloballyPositioned { backdrop.position = it.positionInRoot() }
        .drawWithContent { backdrop.layer.record { this@drawWithContent.drawContent() }; drawLayer(backdrop.layer) }

@Composable
internal fun FrostedPanel(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(26.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    val backdrop = LocalPocketBackdrop.current
    val layer = rememberGraphicsLayer()
    val sourcePosition = remember { mutableStateOf(Offset.Zero) }
    val colors = MaterialTheme.colorScheme
    // The blur uses a RenderEffect, which needs API 31 or later.
    val actualGlass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && backdrop != null
    // A RectangleShape panel gets a smaller blur, a bottom hairline instead of a full border, and
    // a lighter tint.
    val compactGlass = shape == RectangleShape
    val blurRadius = LocalDensity.current.run { if (compactGlass) 22.dp.toPx() else 28.dp.toPx() }
    // Keyed on the radius, so the same effect is reused until the density or the shape changes.
    val blur = remember(blurRadius) { BlurEffect(blurRadius, blurRadius, TileMode.Clamp) }
    SideEffect { if (actualGlass) layer.renderEffect = blur }
    val edge = if (compactGlass) Modifier.drawWithContent {
        drawContent()
        drawLine(colors.outline.copy(alpha = 0.22f), Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
    } else Modifier.border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.38f), colors.outline.copy(alpha = 0.28f))), shape)

    Box(modifier = modifier.clip(shape).then(edge)) {
        if (actualGlass) Box(
            Modifier.matchParentSize()
                .onGloballyPositioned { sourcePosition.value = it.positionInRoot() }
                .drawWithContent {
                    layer.record {
                        // Shift the recorded backdrop so the part behind this panel lines up with it
                        val dx = backdrop!!.position.x - sourcePosition.value.x
                        val dy = backdrop.position.y - sourcePosition.value.y
                        drawContext.transform.translate(dx, dy)
                        // The finally block undoes the translation even if drawing throws, so
                        // later drawing in this scope is not shifted.
                        try { drawLayer(backdrop.layer) } finally { drawContext.transform.translate(-dx, -dy) }
                    }
                    drawLayer(layer)
                },
        )
        // The tint alphas are 0.96/0.98 without glass, 0.20/0.34 for compact glass, and 0.38/0.56
        // otherwise.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    listOf(
                        colors.surface.copy(alpha = if (!actualGlass) 0.96f else if (compactGlass) 0.20f else 0.38f),
                        colors.surfaceContainerHigh.copy(alpha = if (!actualGlass) 0.98f else if (compactGlass) 0.34f else 0.56f),
                    ),
                ),
            ),
        )
        // Content comes last, so it sits above the blur and the tint.
        content()
    }
}

@Composable
internal fun Modifier.glassCard(shape: Shape = RoundedCornerShape(22.dp)): Modifier {
    val colors = MaterialTheme.colorScheme
    // Clipping first keeps the gradient inside the rounded shape.
    return clip(shape)
        .background(Brush.linearGradient(listOf(colors.surface.copy(alpha = 0.66f), colors.surfaceVariant.copy(alpha = 0.46f))))
        .border(1.dp, colors.outline.copy(alpha = 0.46f), shape)
}

@Composable
internal fun Modifier.pocketBackdrop(): Modifier {
    val colors = MaterialTheme.colorScheme
    return background(colors.background).drawWithContent {
        // For a width of 1000 px, the primary tint is centred at x = 100 and 20% of the height,
        // with a radius of 850 px.
        drawRect(Brush.radialGradient(listOf(colors.primary.copy(alpha = 0.18f), Color.Transparent), center = Offset(size.width * 0.1f, size.height * 0.2f), radius = size.width * 0.85f))
        drawRect(Brush.radialGradient(listOf(colors.tertiary.copy(alpha = 0.10f), Color.Transparent), center = Offset(size.width, size.height * 0.8f), radius = size.width))
        // Content is drawn after both tints, so it stays on top of them.
        drawContent()
    }
}
