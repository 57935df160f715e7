/*
 * Reads QR codes from an image and resolves them to exactly one Station through
 * ImportParser.station. The Uri overload accepts only content URIs, decodes through LocalImages
 * and always recycles that bitmap. The Bitmap overload scans the normal and inverted luminance
 * with a ZXing multi-code reader, then keeps the texts that parse as stations. Every failure is an
 * IllegalArgumentException carrying a user-facing message.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

object QrImages {
    fun station(context: Context, uri: Uri): Station {
        require(uri.scheme == "content") { "请选择本机相册中的图片" }
        val bitmap = LocalImages.decode(context, uri)
        return try { station(bitmap) } finally { bitmap.recycle() }
    }

    fun station(bitmap: Bitmap): Station {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val base = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8")
        // The inverted pass finds light-on-dark codes, and NotFoundException in either pass only
        // yields an empty list.
        val codes = listOf(base, base.invert()).flatMap { source ->
            try {
                QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).map { it.text }
            } catch (_: NotFoundException) {
                emptyList()
            }
        }.distinct()
        require(codes.isNotEmpty()) { "未识别到二维码，请选择清晰图片，或裁剪后重试" }
        // Texts the parser rejects are dropped, and different texts resolving to the same station
        // id collapse into one.
        val stations = codes.mapNotNull { text ->
            runCatching { ImportParser.station(text, "") }.getOrNull()
        }.distinctBy { it.id }
        require(stations.isNotEmpty()) { "识别到的二维码不是支持的驿站入口" }
        // Several distinct stations are refused rather than picking one.
        require(stations.size == 1) { "图片内有多个驿站二维码，请裁剪后选择一个" }
        return stations.single()
    }
}
