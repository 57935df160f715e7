/*
 * Runs local OCR over at most 20 image URIs and parses each result into drafts. It returns the
 * drafts together with the number of images that failed. With extractProductPhoto, the drafts also
 * take the scanned photo and source, and the scanned name when their own name is blank.
 */
package cn.tortania.app

import android.app.Application
import android.net.Uri

internal fun recognizeImages(
    model: PocketModel,
    uris: List<Uri>,
    extractProductPhoto: Boolean
): Pair<List<Draft>, Int> {
    var failures = 0
    val drafts = mutableListOf<Draft>()
    // use closes the recognizer after the loop.
    LocalOcr(model.getApplication<Application>()).use { ocr ->
        uris.take(20).forEach { uri ->
            runCatching {
                if (!extractProductPhoto) {
                    val text = ocr.read(uri)
                    if (text.isBlank()) throw IllegalStateException("未识别到内容")
                    ImportParser.screenshot(text)
                } else {
                    val scan = ocr.inspect(uri)
                    if (scan.text.isBlank() && scan.photo.isBlank()) throw IllegalStateException("未识别到内容")
                    ImportParser.screenshot(scan.text).map {
                        it.copy(
                            productName = it.productName.ifBlank { scan.name },
                            productPhoto = scan.photo,
                            imageSource = scan.source
                        )
                    }
                }
            }.getOrElse {
                failures++
                emptyList()
            }.let(drafts::addAll)
        }
    }
    return drafts to failures
}
