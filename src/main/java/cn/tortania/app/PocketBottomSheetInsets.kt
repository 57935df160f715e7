/*
 * Composable inset provider that keeps only the horizontal safe-drawing insets, so top and bottom
 * get no padding.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable

internal val pocketBottomSheetInsets: @Composable () -> WindowInsets = {
    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
}
