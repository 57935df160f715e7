/*
 * Adds up to three text buttons to a flow row for picking, cropping and removing the draft's
 * product photo. Picking opens the album for any image type, cropping only sets the shared crop
 * flag, and removing hands the caller a draft with both image fields blanked. Every button is
 * disabled while busy is set.
 */
package cn.tortania.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun FlowRowScope.ProductPhotoEditorActions(
    enabled: Boolean,
    album: ManagedActivityResultLauncher<Array<String>, Uri?>,
    draft: Draft,
    onChange: (Draft) -> Unit,
    busy: MutableState<Boolean>,
    crop: MutableState<Boolean>
) {
    val actionsEnabled = enabled && !busy.value
    TextButton(onClick = remember(album) { { album.launch(arrayOf("image/*")) } }, enabled = actionsEnabled) {
        Text(if (draft.productPhoto.isBlank()) "添加商品图片" else "更换商品图片")
    }
    // Crop shows when either image field is set, so an imageSource with a blank productPhoto still
    // offers it but not removal.
    if (draft.imageSource.isNotBlank() || draft.productPhoto.isNotBlank()) {
        TextButton(onClick = remember { { crop.value = true } }, enabled = actionsEnabled) {
            Text("调整裁剪")
        }
    }
    if (draft.productPhoto.isNotBlank()) {
        TextButton(onClick = remember(onChange, draft) { { onChange(draft.copy(imageSource = "", productPhoto = "")) } }, enabled = actionsEnabled) {
            Text("移除图片")
        }
    }
}
