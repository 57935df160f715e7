/*
 * Shows the button that starts the crop step. It is enabled only once a picture and a crop
 * rectangle exist and no run is in progress. A click sets busyState before launching runCropSave
 * in the given scope, which clears it when done.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CropActionButton(
    scope: CoroutineScope,
    recognition: Boolean,
    context: Context,
    bitmapState: MutableState<Bitmap?>,
    rectState: MutableState<Rect?>,
    save: (String) -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val enabled = bitmapState.value != null && rectState.value != null && !busyState.value
    Button(
        onClick = {
            busyState.value = true
            scope.launch { runCropSave(save, recognition, context, bitmapState, rectState, errorState, busyState) }
        },
        enabled = enabled,
    ) {
        Text(if (recognition) "开始识别" else "使用图片")
    }
}
