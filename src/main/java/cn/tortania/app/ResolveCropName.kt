/*
 * Produces the crop result's name from the current picture and rectangle; the recognition path
 * needs both non-null, the product path only the picture.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.MutableState

internal fun resolveCropName(
    recognition: Boolean,
    context: Context,
    bitmapState: MutableState<Bitmap?>,
    rectState: MutableState<Rect?>,
): String {
    return if (recognition) {
        RecognitionImages.crop(context, bitmapState.value!!, rectState.value!!).toString()
    } else {
        ProductPhotos.save(context, bitmapState.value!!, rectState.value)
    }
}
