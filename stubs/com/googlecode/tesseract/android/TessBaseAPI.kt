// Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two holds only Android native code): the
// members LocalOcr calls, recognising for real through tess4j's JNA bindings of the C API over
// Debian's libtesseract5 (TessAPI: its functions bind when called; TessAPI1 binds all at once and
// fails on functions newer than Debian's 5.3.0).
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import android.graphics.Rect
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.TessAPI

/**
 * Unlike tess-two, whose init throws IllegalArgumentException when the data path or its tessdata
 * folder is missing, init here only returns false if Tesseract's own init fails.
 */
class TessBaseAPI {
    private val handle = TessAPI.INSTANCE.TessBaseAPICreate()

    /** [dataPath] is the folder holding tessdata/, as with tess-two; Tesseract 5 wants tessdata itself. */
    fun init(dataPath: String, language: String): Boolean =
        TessAPI.INSTANCE.TessBaseAPIInit3(handle, File(dataPath, "tessdata").path, language) == 0

    var pageSegMode: Int
        get() = TessAPI.INSTANCE.TessBaseAPIGetPageSegMode(handle)
        set(mode) = TessAPI.INSTANCE.TessBaseAPISetPageSegMode(handle, mode)

    fun setImage(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ARGB ints become RGBA bytes; Tesseract copies them before this returns.
        val bytes = ByteBuffer.allocateDirect(pixels.size * 4)
        pixels.forEach { bytes.putInt(it shl 8 or (it ushr 24)) }
        bytes.flip()
        TessAPI.INSTANCE.TessBaseAPISetImage(handle, bytes, bitmap.width, bitmap.height, 4, bitmap.width * 4)
    }

    val utf8Text: String?
        get() = text(TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(handle))

    /** Null until a recognition (utf8Text) has run on the current image. */
    val resultIterator: ResultIterator?
        get() = TessAPI.INSTANCE.TessBaseAPIGetIterator(handle)?.let(::ResultIterator)

    fun clear() = TessAPI.INSTANCE.TessBaseAPIClear(handle)

    /**
     * tess-two marks the instance recycled and throws IllegalStateException from later calls; this
     * stub keeps no such flag, so later calls reach an ended handle.
     */
    fun recycle() {
        TessAPI.INSTANCE.TessBaseAPIEnd(handle)
        TessAPI.INSTANCE.TessBaseAPIDelete(handle)
    }

    object PageSegMode {
        const val PSM_AUTO = ITessAPI.TessPageSegMode.PSM_AUTO
        const val PSM_SINGLE_BLOCK = ITessAPI.TessPageSegMode.PSM_SINGLE_BLOCK
        const val PSM_SINGLE_LINE = ITessAPI.TessPageSegMode.PSM_SINGLE_LINE
        const val PSM_SPARSE_TEXT = ITessAPI.TessPageSegMode.PSM_SPARSE_TEXT
    }

    object PageIteratorLevel {
        const val RIL_TEXTLINE = ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE
        const val RIL_WORD = ITessAPI.TessPageIteratorLevel.RIL_WORD
    }
}

class ResultIterator internal constructor(private val iterator: ITessAPI.TessResultIterator) {
    private val page = TessAPI.INSTANCE.TessResultIteratorGetPageIterator(iterator)

    fun begin() = TessAPI.INSTANCE.TessPageIteratorBegin(page)

    fun getUTF8Text(level: Int): String? = text(TessAPI.INSTANCE.TessResultIteratorGetUTF8Text(iterator, level))

    fun getBoundingRect(level: Int): Rect {
        val box = List(4) { ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer() }
        TessAPI.INSTANCE.TessPageIteratorBoundingBox(page, level, box[0], box[1], box[2], box[3])
        return Rect(box[0][0], box[1][0], box[2][0], box[3][0])
    }

    fun next(level: Int): Boolean = TessAPI.INSTANCE.TessResultIteratorNext(iterator, level) != 0

    fun delete() = TessAPI.INSTANCE.TessResultIteratorDelete(iterator)
}

private fun text(pointer: com.sun.jna.Pointer?): String? = pointer?.let {
    it.getString(0, "UTF-8").also { _ -> TessAPI.INSTANCE.TessDeleteText(pointer) }
}
