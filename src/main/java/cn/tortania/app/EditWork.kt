/*
 * Validates an edit draft, throwing IllegalArgumentException before saving if it fails, then saves
 * on the IO dispatcher, reloads and calls done.
 */
package cn.tortania.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun editWork(
    model: PocketModel,
    parcel: Parcel,
    draft: Draft,
    note: String,
    done: () -> Unit
) {
    require(draft.hasRequiredCredential) { "请填写货架取件码或亮灯码" }
    require(draft.hasParcelInfo(note)) { "请至少填写一项包裹信息" }
    withContext(Dispatchers.IO) { saveEdit(model, parcel, draft, note) }
    model.reload()
    done()
}
