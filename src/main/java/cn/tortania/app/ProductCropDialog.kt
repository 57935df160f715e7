package cn.tortania.app

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the user drag a frame over the picture; it starts as the whole picture. Recognition reads
 * source as a camera Uri, otherwise it is a stored product photo name.
 */
@Composable
internal fun ProductCropDialog(source: String, onDismiss: () -> Unit, recognition: Boolean, onSave: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val rectState = remember { mutableStateOf<Rect?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(source) {
        val bitmap = withContext(Dispatchers.IO) { runCatching { loadCropBitmap(recognition, context, source) }.getOrNull() }
        bitmapState.value = bitmap
        rectState.value = bitmap?.let { Rect(0, 0, it.width, it.height) }
        if (bitmap == null) errorState.value = "图片无法读取，请重新选择"
    }
    DisposableEffect(Unit) { onDispose { bitmapState.value?.recycle() } }
    val color = MaterialTheme.colorScheme.primary
    AlertDialog(
        onDismissRequest = { if (!busyState.value) onDismiss() },
        modifier = Modifier.testTag("crop-dialog"),
        title = { Text(if (recognition) "框选识别区域" else "裁剪商品图片") },
        text = {
            Column {
                Text("在图片上拖动框选", color = PocketMuted, style = MaterialTheme.typography.bodySmall)
                bitmapState.value?.let { picture ->
                    Box(Modifier.fillMaxWidth().height(360.dp).pointerInput(picture) { detectCropDrag(picture, rectState) }) {
                        Image(picture.asImageBitmap(), null, Modifier.fillMaxSize())
                        Canvas(Modifier.fillMaxSize()) {
                            val rect = rectState.value ?: return@Canvas
                            // Same fit-and-center mapping as detectCropDrag, from bitmap pixels back to the view.
                            val scale = minOf(size.width / picture.width, size.height / picture.height)
                            val origin = Offset((size.width - picture.width * scale) / 2f, (size.height - picture.height * scale) / 2f)
                            drawRect(
                                color,
                                origin + Offset(rect.left * scale, rect.top * scale),
                                Size(rect.width() * scale, rect.height() * scale),
                                style = Stroke(2.dp.toPx()),
                            )
                        }
                    }
                }
                errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { CropActionButton(scope, recognition, context, bitmapState, rectState, onSave, busyState, errorState) },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busyState.value) { Text("取消") } },
    )
}
