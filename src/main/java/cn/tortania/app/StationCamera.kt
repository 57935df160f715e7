/*
 * Builds the camera capture intent for a given output Uri on top of the standard TakePicture
 * contract, so the result is still a Boolean telling whether a picture was saved.
 */
package cn.tortania.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

// 显式授予相机对目标 Uri 的读写权限，并把 Uri 放进 ClipData。
class StationCamera : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri) =
        super.createIntent(context, input)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("驿站照片", input) }
}
