/*
 * Lets the user add images either from the document picker or from a camera photo that is cropped
 * before it reaches model.images. The camera path runs permission request, then takePhoto, which
 * creates a capture URI, then the camera launcher, then ProductCropDialog, then finish.
 * pendingCamera, requestingPermission and cropping are saved across recreation and together decide
 * whether the buttons are enabled and the dialog is shown. The parent learns of busy changes
 * through onBusy.
 */
package cn.tortania.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun ImportImageInput(model: PocketModel, sending: Boolean, onBusy: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Holds the capture URI as a string; a non-blank value marks a camera flow in progress.
    var pendingCamera by rememberSaveable { mutableStateOf("") }
    var requestingPermission by rememberSaveable { mutableStateOf(false) }
    var cropping by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the error message is lost on recreation while the saved flags are kept.
    var error by remember { mutableStateOf("") }
    val currentBusy by rememberUpdatedState(onBusy)
    // Re-reports busy whenever either key changes, including after recreation restores them;
    // rememberUpdatedState lets the effect call the latest onBusy without restarting.
    LaunchedEffect(pendingCamera, requestingPermission) { currentBusy(pendingCamera.isNotBlank() || requestingPermission) }

    // Drops the pending camera file and leaves the busy state.
    fun finish() {
        // Runs before pendingCamera is blanked, so it still receives the capture URI.
        StationPhotos.clearCamera(context, pendingCamera)
        pendingCamera = ""
        cropping = false
        onBusy(false)
    }

    // An empty result is ignored, and album images skip the crop step.
    val album = rememberLauncherForActivityResult(LocalImageDocuments()) { uris -> if (uris.isNotEmpty()) model.images(uris, sending) }
    // The crop dialog opens only when the camera reports a saved photo and a capture URI still
    // exists; any other result cleans up.
    val camera = rememberLauncherForActivityResult(StationCamera()) { saved ->
        if (saved && pendingCamera.isNotBlank()) cropping = true else finish()
    }

    fun takePhoto() {
        try {
            val uri = StationPhotos.cameraUri(context)
            pendingCamera = uri.toString()
            onBusy(true)
            error = ""
            camera.launch(uri)
        } catch (e: Exception) {
            finish()
            error = "无法打开相机，可从相册选择"
        }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        requestingPermission = false
        if (granted) takePhoto()
        else { onBusy(false); error = "请允许相机权限，或从相册选择" }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { album.launch(arrayOf("image/*")) },
                enabled = !model.busy && pendingCamera.isBlank() && !requestingPermission,
            ) { Text("相册") }
            OutlinedButton(
                onClick = {
                    if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        takePhoto()
                    } else {
                        requestingPermission = true
                        onBusy(true)
                        permission.launch(Manifest.permission.CAMERA)
                    }
                },
                enabled = !model.busy && pendingCamera.isBlank() && !requestingPermission,
            ) { Text("拍照") }
        }
        if (error.isNotBlank())
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    if (cropping && pendingCamera.isNotBlank()) {
        ProductCropDialog(
            pendingCamera,
            { finish() },
            true,
            { photo ->
                model.images(listOf(Uri.parse(photo)), sending, extractProductPhoto = false)?.invokeOnCompletion {
                    StationPhotos.clearCamera(context, photo)
                } ?: StationPhotos.clearCamera(context, photo)
                finish()
            },
        )
    }
}
