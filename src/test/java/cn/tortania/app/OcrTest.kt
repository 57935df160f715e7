/*
 * Renders notice text into PNG files with native graphics and passes their file uris to
 * PocketModel.images. The test idles the main looper until the OCR job completes, then checks that
 * the image with text yields one draft with code, tracking number and carrier, and that the blank
 * image is counted as a failure in the feedback line.
 */
package cn.tortania.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Native graphics: Canvas draws real glyphs (CJK too) and BitmapFactory decodes real PNGs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrTest : ModelTestBase() {
    /** Black text on white, one line per 80 px, saved as a PNG that the app opens by uri. */
    private fun image(name: String, vararg lines: String): Uri {
        val bitmap = Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 40f; isAntiAlias = true }
        lines.forEachIndexed { index, line -> canvas.drawText(line, 30f, 80f + index * 80f, paint) }
        val file = File(context.cacheDir, "$name.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun pickedImagesGiveDraftsAndBlankOnesCountAsFailed() {
        val model = launch()
        model.beginImport()
        val notice = image("notice", "【圆通速递】您的包裹已到驿站", "取件码 6-2-4455", "运单号 YT9876543210")
        // The second image has no lines, so it decodes but yields no text.
        val job = checkNotNull(model.images(listOf(notice, image("blank"))))
        // OCR runs longer than waitUntil's 10 s allows on a slow machine.
        val end = System.currentTimeMillis() + 120_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val draft = model.drafts.single()
        assertEquals("6-2-4455", draft.code)
        assertEquals("YT9876543210", draft.trackingNumber)
        assertEquals("圆通", draft.carrier)
        // The feedback counts one recognized draft and one image that could not be read.
        assertEquals("已识别 1 条，请确认后保存；1 张图片未能识别，请重试或手动录入", model.feedback)
    }
}
