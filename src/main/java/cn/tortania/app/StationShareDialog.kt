/*
 * Shows a share dialog for a station. The link from StationShare.link is encoded into a QR bitmap
 * on the IO dispatcher, and the bitmap is also saved as a PNG in a cache subfolder. The bitmap and
 * file go into remembered state, which then reveals the image and enables the image-share button.
 * The confirm button copies the link, and the outlined button sends the PNG through a chooser
 * using a FileProvider URI. Failures in generation or sharing become a feedback message instead of
 * a crash.
 */
package cn.tortania.app

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encodes the link as a 720×720 QR matrix with UTF-8 text and a quiet zone of four modules, then
 * copies the set modules into an ARGB bitmap. Writer exceptions reach the caller, and the dialog
 * catches them.
 */
fun stationShareQr(link: String): Bitmap {
    val matrix: BitMatrix = QRCodeWriter().encode(
        link,
        BarcodeFormat.QR_CODE,
        720,
        720,
        mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 4),
    )
    // Row-major pixels: black for set modules, white otherwise
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix.get(index % matrix.width, index / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // The stride equals matrix.width, which matches the index math above: in a 720-wide matrix,
    // index 725 is x 5, y 1.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

@Composable
internal fun StationShareDialog(
    station: Station,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on station, so the link and the effect keyed on it are recomputed only when the
    // station changes.
    val link = remember(station) { StationShare.link(station) }
    // A null bitmap hides the QR, a null file disables image sharing, and an empty feedback string
    // hides the message line.
    val qrState = remember { mutableStateOf<Bitmap?>(null) }
    val imageState = remember { mutableStateOf<File?>(null) }
    val feedbackState = remember { mutableStateOf("") }

    // A new link cancels any run still in progress and starts generation again.
    LaunchedEffect(link) {
        // One runCatching wraps encoding, directory creation, cleanup and writing, so an exception
        // from any of them goes to onFailure.
        runCatching {
            withContext(Dispatchers.IO) {
                val bitmap = stationShareQr(link)
                // The mkdirs result is ignored, so if the folder cannot be created, the later
                // write throws into onFailure.
                val directory = File(context.cacheDir, "station_share").apply { mkdirs() }
                // Drop share images older than a day
                directory.listFiles()
                    ?.filter { it.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1_000L }
                    ?.forEach(File::delete)
                // A random name gives each run its own file, so an image already passed to a
                // chooser is not overwritten. The daily sweep above removes these files later.
                val file = File(directory, "${UUID.randomUUID()}.png")
                file.outputStream().use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                }
                // The pair is destructured in onSuccess, which sets state after withContext has
                // returned from IO.
                bitmap to file
            }
        }.onSuccess { (bitmap, file) ->
            qrState.value = bitmap
            imageState.value = file
        }.onFailure {
            // Bitmap and file stay null here, so the QR stays hidden and the share button stays
            // disabled.
            feedbackState.value = "二维码暂时无法生成，可复制链接分享。"
        }
    }

    // Only onDismiss closes the dialog; copying the link just updates the feedback line.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                copy(context, link)
                feedbackState.value = "分享链接已复制"
            }) { Text("复制分享链接") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("分享驿站") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .testTag("station-share"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(station.name, style = MaterialTheme.typography.titleMedium)
                Text(station.appName, color = PocketMuted)
                if (station.location.isNotBlank()) {
                    Text(station.location, style = MaterialTheme.typography.bodyMedium)
                }
                // Appears only after generation succeeds. An aspect ratio of 1 keeps the square
                // matrix undistorted at full width.
                qrState.value?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "驿站分享二维码",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .background(Color.White),
                    )
                }
                Text(
                    "在取件口袋中扫码，或粘贴分享链接添加。",
                    color = PocketMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Generation failure, copying and share failure all write to this one message, and
                // the most recent write is shown.
                if (feedbackState.value.isNotBlank()) {
                    Text(feedbackState.value, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(
                    onClick = {
                        runCatching {
                            // requireNotNull throws if there is no file, and getUriForFile throws
                            // if the authority or the file path is not configured. Both errors go
                            // to onFailure.
                            val uri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.photos",
                                requireNotNull(imageState.value),
                            )
                            val intent = Intent(Intent.ACTION_SEND)
                                .setType("image/png")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // Putting the URI in clipData as well as EXTRA_STREAM lets the
                            // read-permission flag cover it, because grants apply to the intent's
                            // data and clip data.
                            intent.clipData = ClipData.newUri(context.contentResolver, "驿站二维码", uri)
                            // If no activity can handle the chooser, startActivity throws and the
                            // user gets the feedback message instead.
                            context.startActivity(Intent.createChooser(intent, "分享驿站二维码"))
                        }.onFailure {
                            feedbackState.value = "无法打开分享，请复制链接。"
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = imageState.value != null,
                ) { Text("分享图片") }
            }
        },
    )
}
