/*
 * Pairs one recognized text line with its bounding rectangle.
 */
package cn.tortania.app

import android.graphics.Rect

data class OcrLine(val text: String, val bounds: Rect)
