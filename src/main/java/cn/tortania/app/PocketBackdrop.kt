/*
 * Holds a graphics layer with an observable position, so Compose readers recompose when the offset
 * changes.
 */
package cn.tortania.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

class PocketBackdrop(val layer: GraphicsLayer) {
    var position by mutableStateOf(Offset.Zero)
}
