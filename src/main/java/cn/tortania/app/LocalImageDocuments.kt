/*
 * Builds the usual multi-document intent and only adds EXTRA_LOCAL_ONLY; results come back as
 * OpenMultipleDocuments returns them.
 */
package cn.tortania.app

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

// 多选相册图片，只取本机文件。
class LocalImageDocuments : ActivityResultContracts.OpenMultipleDocuments() {
    override fun createIntent(context: Context, input: Array<String>) =
        super.createIntent(context, input).putExtra(Intent.EXTRA_LOCAL_ONLY, true)
}
