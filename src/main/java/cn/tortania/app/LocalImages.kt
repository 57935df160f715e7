/*
 * Reads a picked image in two passes: the bounds only, then a full decode sampled down by a power
 * of two.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Decodes images the user picked on this device. */
object LocalImages {
    /**
     * Images are read at most 4096 pixels on their longest side: a 8000x6000 photo is decoded at
     * half size. Throws IllegalArgumentException when the content is not a readable image.
     */
    fun decode(context: Context, uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass allocates no pixels; it only fills outWidth and outHeight, which stay at or
        // below zero for unreadable content.
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法读取，请重新选择" }
        var sample = 1
        // sample doubles until the longest side fits. A 10000-pixel side needs 4, which gives
        // 2500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 4096) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("图片无法读取，请重新选择")
    }
}
