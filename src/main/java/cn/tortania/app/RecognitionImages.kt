/*
 * Crops a region of a bitmap into a JPEG written to a StationPhotos camera URI and returns that
 * URI.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri

object RecognitionImages {
    // 裁剪识别区域并写入相机临时文件，写入失败时清理该文件。
    fun crop(context: Context, bitmap: Bitmap, rect: Rect): Uri {
        val bounds = Rect(rect)
        // Clips a copy of the rect to the bitmap, so the caller's rect is not changed; an empty
        // rect or one outside the bitmap throws.
        require(!bounds.isEmpty && bounds.intersect(0, 0, bitmap.width, bitmap.height))
        val cropped = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height())
        val uri = StationPhotos.cameraUri(context)
        try {
            context.contentResolver.openOutputStream(uri).use {
                check(it != null && cropped.compress(Bitmap.CompressFormat.JPEG, 95, it))
            }
        } catch (error: Exception) {
            StationPhotos.clearCamera(context, uri.toString())
            throw error
        } finally {
            // createBitmap may return the source bitmap itself, and the caller still needs it.
            if (cropped !== bitmap) cropped.recycle()
        }
        return uri
    }
}
