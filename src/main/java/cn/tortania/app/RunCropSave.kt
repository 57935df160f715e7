/*
 * Runs the crop off the main thread and hands the resulting name to save, turning any failure
 * other than cancellation into a message in errorState; busyState is cleared whether it succeeds,
 * fails or is cancelled.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCropSave(
    save: (String) -> Unit,
    recognition: Boolean,
    context: Context,
    bitmapState: MutableState<Bitmap?>,
    rectState: MutableState<Rect?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // save runs back on the caller's dispatcher once the IO work returns.
        val name = withContext(Dispatchers.IO) { resolveCropName(recognition, context, bitmapState, rectState) }
        save(name)
    } catch (error: Exception) {
        // Cancellation must propagate; any other failure is shown to the user
        if (error is CancellationException) {
            throw error
        }
        errorState.value = "裁剪失败，请重试"
    } finally {
        busyState.value = false
    }
}
