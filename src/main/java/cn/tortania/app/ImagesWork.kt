/*
 * Turns picked images into drafts. It recognizes them off the main thread and decides whether they
 * are sends or pickups. It keeps only drafts of that kind, appends them to the model's drafts and
 * reports a summary.
 */
package cn.tortania.app

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun imagesWork(
    model: PocketModel,
    autoKind: Boolean,
    sending: Boolean,
    uris: List<Uri>,
    extractProductPhoto: Boolean
) {
    // OCR and parsing run on the IO dispatcher, off the caller's thread.
    val (rawDrafts, failed) = withContext(Dispatchers.IO) {
        recognizeImages(model, uris, extractProductPhoto)
    }
    // Drafts with nothing recognized are discarded before any counting, so they count neither as
    // kept nor as dropped.
    val recognized = rawDrafts.filter { it.hasRecognizedInfo }
    // Without autoKind, or with nothing recognized, the caller's sending flag decides. Otherwise
    // the first recognized draft decides: send mode, or no code but a product photo or name.
    val sendingMode = if (!autoKind || recognized.isEmpty()) {
        sending
    } else {
        recognized.first().let { draft ->
            draft.mode == "send" || draft.code.isBlank() &&
                (draft.productPhoto.isNotBlank() || draft.productName.isNotBlank())
        }
    }
    if (autoKind) model.importSending = sendingMode
    // Drafts of the other kind are dropped and only mentioned in the message. Kept drafts of a send
    // screenshot become send drafts.
    val kept = recognized.filter { draft ->
        if (sendingMode) {
            draft.mode == "send" || draft.code.isBlank() &&
                (draft.productPhoto.isNotBlank() || draft.productName.isNotBlank())
        } else {
            draft.mode != "send"
        }
    }.map { draft ->
        if (sendingMode) draft.copy(mode = "send") else draft
    }
    // Appends rather than replaces, so drafts already in the dialog stay.
    model.drafts = model.drafts + kept
    // Joins up to three parts with a full-width semicolon. For example, 2 kept drafts, 1 of the
    // other kind and 1 failed image give three parts.
    val base = listOfNotNull(
        kept.takeIf { it.isNotEmpty() }?.let { "已识别 ${it.size} 条，请确认后保存" },
        (recognized.size != kept.size).takeIf { it }?.let {
            // With nothing kept, the other-kind drafts are described as the whole result;
            // otherwise they are described as extra.
            val other = if (kept.isEmpty()) "这是" else "另有"
            val target = if (sendingMode) "取件" else "寄件"
            "$other${target}信息，请到「${target}」页添加"
        },
        failed.takeIf { it > 0 }?.let { "$it 张图片未能识别，请重试或手动录入" }
    ).joinToString("；")
    // base is blank only when nothing was kept, nothing was dropped and no image failed.
    model.importFeedback(base.ifBlank { "未找到${if (sendingMode) "寄件" else "取件"}信息，请检查图片或手动录入" })
}
