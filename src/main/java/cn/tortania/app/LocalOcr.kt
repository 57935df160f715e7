/*
 * Reads text from an image URI with offline Tesseract, returning either the plain text or a
 * ProductScan built from the bitmap, text and line boxes. withPage decodes and enlarges the image,
 * recognizes it, and may try a second scale; ImportParser.screenshot scores each reading and the
 * better one wins. Each recognize call inverts mostly dark images, compares automatic and sparse
 * layouts, and then runs refineCards and refineTracking. refineCards puts carrier names above
 * pickup-code rows, and refineTracking rewrites tracking numbers that the English reader confirms.
 * Every pass clears and reconfigures the shared Chinese engine, so passes run one after another,
 * and close releases both readers.
 */
package cn.tortania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import kotlin.math.max
import kotlin.math.min

/** Offline OCR backed by Tesseract, with a Simplified Chinese engine and an English reader. */
class LocalOcr(private val context: Context) : AutoCloseable {
    /**
     * Loaded with chi_sim in init; pass clears it and resets its mode and image before each
     * reading.
     */
    private val engine = TessBaseAPI()
    /**
     * Null until latinReader first runs; after that, close recycles it.
     */
    private var latin: TessBaseAPI? = null

    init {
        try {
            // The path passed to init is the parent of the tessdata folder, which is where
            // Tesseract looks for the traineddata files.
            val root = File(context.filesDir, "ocr")
            val data = File(root, "tessdata").apply { mkdirs() }
            listOf("chi_sim", "eng").forEach { language ->
                val target = File(data, "$language.traineddata")
                // A file that already exists is reused, so each file is copied at most once per
                // install.
                if (!target.exists()) {
                    // The copy goes to a temporary name and is renamed at the end, so an
                    // interrupted copy never leaves a partial traineddata that a later launch
                    // would take as complete.
                    val partial = File(data, "$language.tmp")
                    context.assets.open("tessdata/$language.traineddata").use { input ->
                        partial.outputStream().use(input::copyTo)
                    }
                    check(partial.renameTo(target)) { "暂时无法识别图片，请重试" }
                }
            }
            // Only chi_sim goes into the main engine; the eng file is copied here for latinReader.
            check(engine.init(root.absolutePath, "chi_sim")) { "暂时无法识别图片，请重试" }
            engine.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
        } catch (error: Exception) {
            // A failed copy or init would otherwise leak the native engine, since close() is never
            // reached when the constructor throws.
            engine.recycle()
            throw error
        }
    }

    /**
     * Only the text of the chosen page is returned; its line and word boxes are dropped.
     */
    fun read(uri: Uri): String = withPage(uri) { _, page -> page.text }

    /**
     * The bitmap passed on is the one the chosen page was read from, so the line boxes use its
     * pixel coordinates.
     */
    internal fun inspect(uri: Uri): ProductScan = withPage(uri) { bitmap, page ->
        ProductPhotos.scan(context, bitmap, page.text, page.lines)
    }

    /**
     * All bitmaps are recycled in finally once use returns, so use must not keep the bitmap after
     * it returns.
     */
    private inline fun <T> withPage(uri: Uri, use: (Bitmap, Page) -> T): T {
        // The decoded original is kept for a second, differently scaled pass.
        val original = LocalImages.decode(context, uri)
        var base = original
        var detail: Bitmap? = null
        return try {
            // For a 540x1200 image, ready computes 2 and returns 1080x2400; for a 400x800 image,
            // the whole-pixel pass uses factor 2 (800x1600), while the detail pass uses 2.7
            // (1080x2160).
            base = ready(original, wholePixels = true)
            val whole = recognize(base)
            // Try a second scale only when a parsed entry lacks a tracking number or carrier.
            val needsResolution = ImportParser.screenshot(whole.text).any { draft ->
                draft.code.isNotBlank() &&
                    (draft.trackingNumber.isBlank() || draft.carrier.isBlank())
            }
            // Here the first pass is scored with the same parser rule that prefer uses.
            detail = if (needsResolution) {
                val scaled = ready(original, wholePixels = false)
                if (scaled.width == base.width) {
                    // ready returns its input unchanged when no scaling is needed, so it is
                    // recycled here only when it is a new bitmap.
                    if (scaled !== base && scaled !== original) scaled.recycle()
                    // Same width as the first pass: use a 3/4 downscale of the original instead.
                    Bitmap.createScaledBitmap(
                        original,
                        base.width * 3 / 4,
                        base.height * 3 / 4,
                        true,
                    )
                } else scaled
            } else null
            detail?.let { enlarged ->
                if (enlarged.width != base.width) {
                    val detailed = recognize(enlarged)
                    // Because withPage and let are inline, this return leaves withPage directly,
                    // and the finally block still recycles everything else.
                    if (prefer(detailed, whole)) return use(enlarged, detailed)
                }
            }
            use(base, whole)
        } finally {
            // Frees the engine's last image and results once the caller has used the page.
            engine.clear()
            // The identity checks keep a bitmap that is also base or original from being recycled
            // twice.
            detail?.takeIf { it !== original && it !== base }?.recycle()
            if (base !== original) base.recycle()
            original.recycle()
        }
    }

    /**
     * Whether [candidate] parses into better entries than [current]. On a tie, a longer all-digit
     * 邮政 tracking number that extends the current one wins.
     */
    private fun prefer(candidate: Page, current: Page): Boolean {
        // Entries without a pickup code are ignored on both sides.
        val proposed = ImportParser.screenshot(candidate.text).filter { it.code.isNotBlank() }
        val existing = ImportParser.screenshot(current.text).filter { it.code.isNotBlank() }
        // A blank current reading always loses to the candidate.
        if (current.text.isBlank() || preferScore(proposed) > preferScore(existing)) return true
        // The tie-break below applies only when both sides score the same and list the same codes
        // in the same order.
        if (preferScore(proposed) != preferScore(existing) ||
            proposed.map { it.code } != existing.map { it.code }
        ) return false
        // Entries are paired by position; for example, a previous 10-digit number 1234567890 loses
        // to 123456789012 read on the next pass.
        return proposed.zip(existing).any { (next, previous) ->
            next.carrier == "邮政" && previous.carrier == "邮政" &&
                next.trackingNumber.all(Char::isDigit) &&
                previous.trackingNumber.length in 9..12 &&
                previous.trackingNumber.length + 1 <= next.trackingNumber.length &&
                next.trackingNumber.length < 14 &&
                next.trackingNumber.startsWith(previous.trackingNumber)
        }
    }

    /**
     * Each entry scores 2, plus 2 for a hyphenated code, 2 for a tracking number and 1 for a
     * carrier. Two entries, one hyphenated and one complete, score 4 + 2 + 3 = 9.
     */
    private fun preferScore(drafts: List<Draft>): Int = drafts.size * 2 + drafts.count {
        it.code.contains('-')
    } * 2 + preferDetails(drafts)

    private fun preferDetails(drafts: List<Draft>): Int = drafts.sumOf {
        (if (it.trackingNumber.isNotBlank()) 2 else 0) + if (it.carrier.isNotBlank()) 1 else 0
    }

    private fun recognize(bitmap: Bitmap): Page {
        // Sample a grid of pixels and invert images that are mostly dark.
        var dark = 0
        var samples = 0
        // The step size gives a grid of about 40 by 40 samples; max(1, …) keeps images under 40
        // pixels from getting a zero step.
        val yStep = max(1, bitmap.height / 40)
        val xStep = max(1, bitmap.width / 40)
        for (y in 0 until bitmap.height step yStep) {
            for (x in 0 until bitmap.width step xStep) {
                val value = bitmap.getPixel(x, y)
                // These are integer Rec. 601 luma weights, so white gives 255, and a grey of 100
                // on every channel gives 100, which counts as dark.
                val luminance =
                    (Color.red(value) * 299 + Color.green(value) * 587 + Color.blue(value) * 114) / 1000
                if (luminance < 110) dark += 1
                samples += 1
            }
        }
        // The image is inverted when more than 60% of samples are dark; with 1600 samples, that
        // means more than 960.
        val source = if (dark > samples * 0.6) Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        ).also { inverted ->
            val matrix = ColorMatrix(
                floatArrayOf(
                    -1f, 0f, 0f, 0f, 255f,
                    0f, -1f, 0f, 0f, 255f,
                    0f, 0f, -1f, 0f, 255f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            )
            Canvas(inverted).drawBitmap(bitmap, 0f, 0f, Paint().apply {
                colorFilter = ColorMatrixColorFilter(matrix)
            })
        } else bitmap
        return try {
            val structured = pass(source, TessBaseAPI.PageSegMode.PSM_AUTO)
            val sparse = pass(source, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT)
            // The sparse reading is used only when prefer ranks it higher, or when the structured
            // text is blank.
            val whole = if (prefer(sparse, structured)) sparse else structured
            // Cards are refined first, so refineTracking works on text that may already hold
            // carrier headings.
            refineTracking(source, refineCards(source, whole))
        } finally {
            // Only the inverted copy belongs to this method.
            if (source !== bitmap) source.recycle()
        }
    }

    /**
     * Reading utf8Text runs recognition; the line and word lists then each walk the same result
     * with their own iterator.
     */
    private fun pass(bitmap: Bitmap, mode: Int, reader: TessBaseAPI = engine): Page {
        reader.clear()
        reader.pageSegMode = mode
        reader.setImage(bitmap)
        val text = reader.utf8Text.orEmpty().trim()
        val lines = buildList {
            val iterator = reader.resultIterator
            // A null iterator leaves the list empty.
            if (iterator != null) try {
                iterator.begin()
                do {
                    val value = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)
                        ?.trim().orEmpty()
                    if (value.isNotBlank()) add(
                        OcrLine(
                            value,
                            iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE),
                        ),
                    )
                } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE))
            } finally {
                // The native iterator is deleted even if reading a line throws.
                iterator.delete()
            }
        }
        val words = buildList {
            val iterator = reader.resultIterator
            if (iterator != null) try {
                iterator.begin()
                do {
                    val value = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD)
                        ?.trim().orEmpty()
                    if (value.isNotBlank()) add(
                        OcrLine(
                            value,
                            iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD),
                        ),
                    )
                } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_WORD))
            } finally {
                iterator.delete()
            }
        }
        return Page(text, lines, words)
    }

    /**
     * It is created on first use and cached in latin, so every later call returns the same
     * instance.
     */
    private fun latinReader(): TessBaseAPI {
        val existing = latin
        if (existing != null) return existing
        val fresh = TessBaseAPI()
        // It reads from the same ocr folder as engine, using the eng file that init copied.
        check(fresh.init(File(context.filesDir, "ocr").path, "eng")) { "暂时无法识别图片，请重试" }
        return fresh.also { latin = it }
    }

    /**
     * Re-reads tracking-number rows with the English reader. A row's number is replaced only when
     * the full-page pass and a crop of that row read the same unmasked number.
     */
    private fun refineTracking(bitmap: Bitmap, page: Page): Page {
        // Matches a two-letter prefix and then a digit or the letter O, followed by 7 to 30 more
        // digits or O that may be spaced apart, and not followed by another letter or digit; for
        // example, SF1234 5678 matches.
        val masked = Regex(
            "(?i)(?:YT|JT|SF|JD)[0-9O](?:\\h*[0-9O]){7,30}(?![A-Za-z0-9])",
        )
        // Without a candidate number, the English passes are skipped.
        if (!masked.containsMatchIn(page.text)) return page

        val reader = latinReader()
        // One full-image English pass is shared by every row checked below.
        val full = pass(bitmap, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT, reader)
        val updated = mutableListOf<OcrLine>()
        val replacements = mutableListOf<Pair<String, String>>()

        for (line in page.lines) {
            if (!masked.containsMatchIn(line.text)) {
                updated += line
                continue
            }

            val top = line.bounds.top
            val bottom = line.bounds.bottom
            // Only English lines whose vertical center falls inside this row count, and they must
            // all normalize to one number; no reading, or differing readings, give null.
            val stable = full.lines
                .filter { it.bounds.centerY() in top..bottom }
                .mapNotNull { candidate -> refineTrackingNumber(masked, candidate.text) }
                .distinct().singleOrNull()
            if (stable == null) {
                updated += line
                continue
            }

            val margin = 12
            // The crop is widened by 12 pixels on each side and then clipped to the bitmap;
            // intersect returns false when nothing overlaps.
            val crop = Rect(line.bounds).apply { inset(-margin, -margin) }
            if (!crop.intersect(0, 0, bitmap.width, bitmap.height)) {
                updated += line
                continue
            }

            val bits = Bitmap.createBitmap(
                bitmap,
                crop.left,
                crop.top,
                crop.width(),
                crop.height(),
            )
            val focused = try {
                // Read the row on its own as a single text line.
                pass(bits, TessBaseAPI.PageSegMode.PSM_SINGLE_LINE, reader)
            } finally {
                bits.recycle()
            }

            val focusedMatch = refineTrackingNumber(masked, focused.text)
            // The single-line read of the crop must give the same normalized number as the
            // full-page pass.
            if (focusedMatch != stable) {
                updated += line
                continue
            }

            val match = masked.find(line.text)
            // A mask character right after the match in the Chinese reading means the visible
            // number is masked, so the line is kept.
            if (match == null || Regex(
                    "^\\h*[*＊…·°“”\"‘’']",
                ).containsMatchIn(line.text.drop(match.range.last + 1))
            ) {
                updated += line
                continue
            }

            // Only the matched span is replaced, so any text before or after it on the line stays.
            val corrected = line.text.replaceRange(match.range, stable)
            replacements += line.text to corrected
            updated += line.copy(text = corrected)
        }

        // The page text is patched by swapping whole old line texts for the corrected ones, and
        // String.replace changes every occurrence.
        return page.copy(
            text = replacements.fold(page.text) { text, (old, new) -> text.replace(old, new) },
            lines = updated,
        )
    }

    private fun refineTrackingNumber(masked: Regex, text: String): String? {
        val candidate = masked.find(text)?.takeIf {
            // A number followed by a mask character is not usable.
            !Regex("^\\h*[*＊…·°“”\"‘’']").containsMatchIn(text.drop(it.range.last + 1))
        }?.value ?: return null
        // After removing whitespace and uppercasing, O becomes 0 beyond the two-letter prefix; for
        // example, jt 12O4567890 becomes JT1204567890.
        val compact = candidate.filterNot(Char::isWhitespace).uppercase()
        return compact.take(2) + compact.drop(2).replace('O', '0')
    }

    /**
     * Re-reads the area below each pickup-code row to find its carrier and, when one is found,
     * writes the carrier above that row in the page text.
     */
    private fun refineCards(bitmap: Bitmap, page: Page): Page {
        // Matches codes such as 12-3-4567, and spaces around the hyphens are removed below.
        val codePattern = Regex(
            "(?<![A-Za-z0-9])[A-Za-z0-9]{1,4}(?:\\h*-\\h*[A-Za-z0-9]{1,6}){1,3}(?![A-Za-z0-9])",
        )
        // Matches a line that holds only 4 to 8 digits, optionally after one or two Han characters
        // and a space.
        val digitPattern = Regex(
            "^\\h*(?:[\\p{IsHan}]{1,2}\\h+)?([0-9]{4,8})\\h*$",
        )

        data class Anchor(val line: OcrLine, val code: String, val bounds: Rect)

        val anchors = page.lines.mapNotNull { line ->
            val code = codePattern.find(line.text)?.value?.replace(Regex("\\h+"), "")
                ?: digitPattern.matchEntire(line.text)?.groupValues?.get(1)
                ?: return@mapNotNull null
            // The matching word box is used when found, because it is tighter than the whole line
            // box.
            val word = page.words.firstOrNull { candidate ->
                candidate.text.replace(Regex("\\h+"), "") == code && line.bounds.contains(
                    candidate.bounds.centerX(),
                    candidate.bounds.centerY(),
                )
            }
            val bounds = word?.bounds ?: line.bounds
            // Skip tall rows, and unhyphenated numbers on phone or order rows.
            if (bounds.height() > bitmap.height / 10 || (!code.contains('-') &&
                    Regex("电话|手机|尾号|运单|订单").containsMatchIn(line.text))) {
                null
            } else {
                Anchor(line, code, bounds)
            }
        }.sortedBy { it.bounds.top }.take(20)

        // Leave the page as it is when the first complete entry lists its tracking number
        // before its pickup code.
        val drafts = ImportParser.screenshot(page.text)
        val firstComplete = drafts.firstOrNull {
            it.code.isNotBlank() && it.trackingNumber.isNotBlank()
        }
        if (firstComplete != null &&
            firstComplete.source.indexOf(firstComplete.trackingNumber) <
            firstComplete.source.indexOf(firstComplete.code)
        ) return page

        var text = page.text
        val updated = page.lines.toMutableList()
        // The forward cursor maps repeated line texts to successive occurrences in anchor order; a
        // line not found after the cursor is skipped.
        var nextTextSearch = 0
        anchors.forEachIndexed { index, anchor ->
            val line = anchor.line
            val code = anchor.code

            val originalIndex = text.indexOf(line.text, nextTextSearch)
            if (originalIndex < 0) return@forEachIndexed
            nextTextSearch = originalIndex + line.text.length
            val known = drafts.firstOrNull { it.code == code }
            // Codes the parser already gives a carrier are left unchanged.
            if (known != null && known.carrier.isNotBlank()) return@forEachIndexed

            val codeBounds = anchor.bounds
            val left = max(0, codeBounds.left - 8)
            val top = max(0, codeBounds.top - 4)
            val right = bitmap.width
            // The crop runs to the next anchor's top or one fifth of the image height below the
            // code, whichever is less. With height 2400, code top 500 and the next anchor at 900,
            // bottom is min(900, 980) = 900.
            val bottom = min(
                bitmap.height,
                min(anchors.getOrNull(index + 1)?.bounds?.top ?: bitmap.height, codeBounds.top +
                    bitmap.height / 5),
            )
            val cropRect = Rect(left, top, right, bottom)
            // The height is zero or less when the next anchor starts at or above this crop's top.
            if (cropRect.height() <= 0) return@forEachIndexed
            val crop = Bitmap.createBitmap(
                bitmap,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height(),
            )
            val views = try {
                listOf(
                    pass(crop, TessBaseAPI.PageSegMode.PSM_AUTO),
                    pass(crop, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT),
                    pass(crop, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK),
                    pass(crop, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT, latinReader()),
                )
            } finally {
                crop.recycle()
            }
            val latinView = views.last()
            val carriers = views.flatMap { view ->
                view.lines.mapNotNull {
                    // Each crop line is parsed after a synthetic pickup-code line, so the parser
                    // ties whatever carrier it finds to this code.
                    val parsed = ImportParser.screenshot("取件码:$code\n${it.text}")
                        .firstOrNull() ?: return@mapNotNull null
                    val carrier = parsed.carrier
                    val maskedAtRowEnd = Regex(
                        "(?i)(?:${CarrierProfiles.maskedTrackingPattern})[*＊…·°“”\"‘’']",
                    ).containsMatchIn(it.text)
                    // Keep a carrier only when the row also shows a full or masked tracking number.
                    carrier.takeIf {
                        carrier.isNotBlank() &&
                            (parsed.trackingNumber.isNotBlank() || maskedAtRowEnd)
                    }
                }
            }.distinct()
            // The carrier counts only when all views agree on exactly one; conflicting views give
            // an empty carrier.
            val agreedCarrier = carriers.singleOrNull().orEmpty()
            // If the parser had no entry for an all-digit code, the English view showing that code
            // as a standalone token can also justify a heading.
            val corroboratedByCrop = known == null && agreedCarrier.isNotBlank() &&
                code.all(Char::isDigit) &&
                Regex(
                    "(?<![A-Za-z0-9])${Regex.escape(code)}(?![A-Za-z0-9])",
                ).containsMatchIn(latinView.text)
            if (agreedCarrier.isBlank() && !corroboratedByCrop) return@forEachIndexed

            // With a carrier, the heading is that carrier on its own line followed by either the
            // bare code or the original line text.
            val heading = (if (agreedCarrier.isNotBlank()) "$agreedCarrier\n" else "") +
                if (corroboratedByCrop) code else line.text
            text = text.replaceRange(originalIndex, originalIndex + line.text.length, heading)
            // The cursor moves past the inserted heading so it is not searched again.
            nextTextSearch = originalIndex + heading.length
            updated[updated.indexOf(line)] = line.copy(text = heading)
        }
        return page.copy(text = text, lines = updated)
    }

    /**
     * The scale aims for 1080 wide or 2400 tall, whichever limit is reached first, capped at
     * maximum. A factor of at most 1 returns the input bitmap itself, which callers detect by
     * identity.
     */
    private fun ready(bitmap: Bitmap, wholePixels: Boolean, maximum: Float = 4f): Bitmap {
        val desired = minOf(maximum, minOf(1080f / bitmap.width, 2400f / bitmap.height))
        // Factors of 2 or more are rounded down to whole numbers when wholePixels is set; for
        // example, 2.7 becomes 2.
        val factor = if (wholePixels && desired >= 2f) desired.toInt().toFloat() else desired
        return if (factor <= 1.0) bitmap else Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * factor).toInt(),
            (bitmap.height * factor).toInt(),
            true,
        )
    }

    /**
     * Both native readers are released, and the instance must not be used afterwards.
     */
    override fun close() {
        latin?.recycle()
        engine.recycle()
    }

    /**
     * words is filled only by pass, and page.copy calls carry it over unchanged.
     */
    private data class Page(
        val text: String,
        val lines: List<OcrLine>,
        val words: List<OcrLine> = emptyList(),
    )
}
