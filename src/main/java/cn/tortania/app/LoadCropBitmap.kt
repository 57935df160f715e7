/*
 * Loads the picture to crop: source is parsed as a URI in recognition mode, else handed to
 * ProductPhotos.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun loadCropBitmap(recognition: Boolean, context: Context, source: String): Bitmap? {
    return if (recognition) LocalImages.decode(context, Uri.parse(source)) else ProductPhotos.load(context, source)
}
