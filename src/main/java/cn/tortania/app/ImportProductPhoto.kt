/*
 * Decodes a picked image off the main thread, saves it through ProductPhotos and puts the returned
 * value into the draft's productPhoto before turning on the crop flag. Success clears the error
 * text and other failures set a message, while the finally block clears both busy signals on every
 * exit, cancellation included.
 */
package cn.tortania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importProductPhoto(
    onBusy: (Boolean) -> Unit,
    context: Context,
    uri: Uri,
    change: State<(Draft) -> Unit>,
    current: State<Draft>,
    crop: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val source = withContext(Dispatchers.IO) {
            val bitmap = LocalImages.decode(context, uri)
            // The bitmap is recycled whether saving succeeds or throws, since only the saved
            // result leaves the IO block.
            try { ProductPhotos.save(context, bitmap) } finally { bitmap.recycle() }
        }
        change.value(current.value.copy(productPhoto = source))
        crop.value = true
        error.value = ""
    } catch (exception: Exception) {
        // Cancellation has to reach the caller instead of being shown as a read error
        if (exception is CancellationException)
            throw exception
        error.value = "图片无法读取，请重新选择"
    } finally {
        busy.value = false
        onBusy(false)
    }
}
