/*
 * Lets the user drag out a crop rectangle over a picture drawn scaled to fit and centered,
 * converting each pointer position to clamped bitmap pixels and storing the spanned rectangle in
 * rectState.
 */
package cn.tortania.app

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.detectCropDrag(
    picture: Bitmap,
    rectState: MutableState<Rect?>,
) {
    // The picture is drawn scaled to fit and centered; map touches back to bitmap pixels
    val scale = min(size.width.toFloat() / picture.width, size.height.toFloat() / picture.height)
    // Scale and margins are computed once per call; e.g. a 1000x800 area showing a 2000x1000
    // bitmap gives scale 0.5 and origin (0, 150), so touch (500, 400) maps to pixel (1000, 500).
    val origin = Offset(
        (size.width - picture.width * scale) / 2f,
        (size.height - picture.height * scale) / 2f,
    )
    var start = Offset.Zero
    detectDragGestures(
        onDragStart = { start = cropPoint(origin, scale, picture, it) },
        onDrag = { change, _ ->
            change.consume()
            val current = cropPoint(origin, scale, picture, change.position)
            val left = min(start.x, current.x).roundToInt()
            val top = min(start.y, current.y).roundToInt()
            val right = max(start.x, current.x).roundToInt()
            val bottom = max(start.y, current.y).roundToInt()
            if (right - left >= 8 && bottom - top >= 8) {
                // Drags under 8 bitmap pixels in either direction leave the previous rectangle in
                // place.
                rectState.value = Rect(left, top, right, bottom)
            }
        },
    )
}

private fun cropPoint(origin: Offset, scale: Float, picture: Bitmap, position: Offset): Offset {
    return Offset(
        ((position.x - origin.x) / scale).coerceIn(0f, picture.width.toFloat()),
        ((position.y - origin.y) / scale).coerceIn(0f, picture.height.toFloat()),
    )
}
