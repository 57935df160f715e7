/*
 * Crops, downscales and stores bitmaps as JPEG files in a product_photos folder under random UUID
 * names, and reads them back or deletes them by that name. scan gates everything on a keyword or
 * currency-sign match in the OCR text. It then asks detect for a product-image region and takes
 * the product name from ShippingInfo.parse, or else from OCR lines beside that region. detect
 * works on a 180-pixel-wide copy. It first looks for a tall band of mostly colored rows, and
 * failing that for a colored square left of an indented text line. Names returned by save are the
 * only ones file accepts, and cleanup deletes any file whose name is not in keep.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import java.io.File
import java.util.UUID

object ProductPhotos {
    /**
     * The pattern is 36 lowercase hex or dash characters plus ".jpg", which is the shape save
     * produces; a name with a slash or other characters yields null.
     */
    fun file(context: Context, name: String): File? = name.takeIf { it.matches(Regex("[a-f0-9-]{36}\\.jpg")) }
        ?.let { File(File(context.filesDir, "product_photos"), it) }

    fun save(context: Context, bitmap: Bitmap, rect: Rect? = null): String {
        val area = rect ?: Rect(0, 0, bitmap.width, bitmap.height)
        // Throws IllegalArgumentException for an empty rect or one reaching outside the bitmap.
        require(area.width() > 0 && area.height() > 0 && Rect(0, 0, bitmap.width, bitmap.height).contains(area))
        val cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height())
        // Caps the longer side at 1280: a 2560x1440 crop gets scale 0.5 and becomes 1280x720,
        // while an 800x600 crop keeps scale 1 and is not scaled.
        val scale = minOf(1f, 1280f / maxOf(cropped.width, cropped.height))
        val scaled = if (scale < 1f)
            // coerceAtLeast(1) keeps thin crops valid: 4000x2 scales to 1280x0.64, which would
            // truncate to 0.
            Bitmap.createScaledBitmap(cropped, (cropped.width * scale).toInt().coerceAtLeast(1), (cropped.height * scale).toInt().coerceAtLeast(1), true)
        else cropped
        val name = UUID.randomUUID().toString() + ".jpg"
        // The !! cannot fail because a UUID string always matches the name pattern in file.
        val output = file(context, name)!!
        try {
            val dir = output.parentFile!!
            check(dir.isDirectory || dir.mkdirs())
            output.outputStream().use { check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
            return name
        } catch (error: Exception) {
            // Removes a partly written file before the error propagates, so no broken name is left
            // behind.
            output.delete()
            throw error
        } finally {
            // Only the intermediate copies are recycled; createBitmap and createScaledBitmap may
            // return their source, hence the identity checks, and the caller's bitmap stays
            // usable.
            if (scaled != cropped) scaled.recycle()
            if (cropped != bitmap) cropped.recycle()
        }
    }

    fun load(context: Context, name: String): Bitmap? = file(context, name)?.let { BitmapFactory.decodeFile(it.absolutePath) }

    fun scan(context: Context, bitmap: Bitmap, text: String, lines: List<OcrLine>): ProductScan {
        val signal = Regex("商品|退货|退款|规格|数量|货款|旗舰店|[¥￥]").containsMatchIn(text)
        val region = if (signal) detect(bitmap, lines) else null
        val fields = ShippingInfo.parse(text)
        // The fallback runs only when parsing found no product and a region was detected; the
        // result is cut to 120 characters either way.
        val product = fields.product.ifBlank {
            region?.let { rect ->
                val candidates = lines.filter {
                    val compact = it.text.replace(" ", "")
                    // Example with height 2000 and region bottom 600: a line qualifies if its top
                    // is at least 560 or it starts right of the region, and its top is below 1000.
                    compact.length in 8..120 && !Regex("取件|寄件|地址|运单|订单号|退款|提醒|手机|预计|配送|人收藏|拼单|拼成").containsMatchIn(compact) &&
                            (it.bounds.top >= rect.bottom - bitmap.height * 0.02f || it.bounds.left > rect.right) &&
                            it.bounds.top < rect.bottom + bitmap.height * 0.2f
                }
                // Only lines close below the first candidate belong to the product title
                candidates.firstOrNull()?.let { first ->
                    candidates.filter {
                        // The window is the larger of three line heights or 4.5% of the image; a
                        // 40-pixel first line on a 2000-pixel image gives 120.
                        it.bounds.top - first.bounds.top < maxOf(first.bounds.height() * 3f, bitmap.height * 0.045f) &&
                                it.bounds.left < bitmap.width * 0.65f
                    }.take(2).joinToString(" ") { it.text }
                }
            }.orEmpty()
        }.take(120)
        // The full image and the region crop are saved as separate files; either name is empty
        // when nothing was saved.
        val saved = if (signal) save(context, bitmap) else ""
        return ProductScan(text, product, region?.let { save(context, bitmap, it) }.orEmpty(), saved)
    }

    fun detect(bitmap: Bitmap, lines: List<OcrLine>): Rect? {
        val width = 180
        // Keeps the aspect ratio: 1080x2400 becomes 180x400, and very tall images stop at 1800
        // rows.
        val height = (bitmap.height.toFloat() / bitmap.width * width).toInt().coerceIn(1, 1800)
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        try {
            // A row counts as dense when most of its pixels are colored
            fun dense(y: Int) = (0 until width).count { isColored(scaled, it, y) } > width * 0.45
            var top = -1
            for (y in 0 until height) {
                val dense = dense(y)
                if (dense && top < 0) top = y
                // A run of dense rows closes at the first sparse row or at the last row, and
                // bottom is exclusive.
                if ((!dense || y == height - 1) && top >= 0) {
                    val bottom = if (dense) y + 1 else y
                    // The band must be at least 81 rows and under 288 rows (0.45 and 1.6 times
                    // 180), and must start in the top 55%; the first such band wins and is
                    // returned at full width and full resolution.
                    if (bottom - top >= width * 0.45 && top < height * 0.55 && bottom - top < width * 1.6)
                        return Rect(0, (top.toFloat() / height * bitmap.height).toInt(), bitmap.width, (bottom.toFloat() / height * bitmap.height).toInt())
                    top = -1
                }
            }
            // Otherwise look for a colored square thumbnail left of an indented text line
            return lines.filter {
                it.text.replace(" ", "").length >= 8 && it.bounds.left > bitmap.width * 0.22 && it.bounds.left < bitmap.width * 0.65
            }.firstNotNullOfOrNull { seed ->
                val side = (seed.bounds.left - bitmap.width * 0.055f).toInt().coerceAtMost((bitmap.width * 0.33f).toInt())
                if (side < bitmap.width * 0.12) null else {
                    val crop = Rect((bitmap.width * 0.035f).toInt(), seed.bounds.top, (bitmap.width * 0.035f).toInt() + side, seed.bounds.top + side).let {
                        Rect(it.left, it.top, it.right.coerceAtMost(bitmap.width), it.bottom.coerceAtMost(bitmap.height))
                    }
                    val step = maxOf(1, side / 20)
                    var colored = 0
                    var total = 0
                    for (y in crop.top until crop.bottom step step) for (x in crop.left until crop.right step step) {
                        total++
                        if (isColored(scaled, ((x.toFloat() / bitmap.width * width).toInt()).coerceIn(0, width - 1), ((y.toFloat() / bitmap.height * height).toInt()).coerceIn(0, height - 1))) colored++
                    }
                    // The first seed whose square has over a quarter colored samples supplies the
                    // region.
                    if (total > 0 && colored > total * 0.25) crop else null
                }
            }
        } finally {
            if (scaled != bitmap) scaled.recycle()
        }
    }

    private fun isColored(bitmap: Bitmap, x: Int, y: Int): Boolean {
        val pixel = bitmap.getPixel(x, y)
        val maxValue = maxOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
        val minValue = minOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
        // Because && binds tighter, a pixel counts if it is saturated and not very light, or
        // simply dark: gray 128 counts, while 230 gray and 250 white do not.
        return maxValue - minValue > 22 && minValue < 225 || maxValue < 220
    }

    fun cleanup(context: Context, keep: Set<String>) {
        // A missing folder makes listFiles null, so nothing happens; any file not named in keep is
        // removed, whatever its name.
        File(context.filesDir, "product_photos").listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
    }
}
