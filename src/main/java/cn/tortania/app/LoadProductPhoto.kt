/*
 * Delegates to ProductPhotos.load, and a null result means no bitmap came back.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap

fun loadProductPhoto(context: Context, name: String): Bitmap? = ProductPhotos.load(context, name)
