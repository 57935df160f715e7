/*
 * Verifies signed personal license codes against a public key bundled in assets, stores an
 * accepted code in private preferences, and chooses between it and the device license. activate
 * verifies before saving and only then marks personal preferred; saved re-verifies the stored code
 * on each call.
 */
package cn.tortania.app

import android.content.Context

object PersonalLicense {
    private fun verify(context: Context, code: String): PersonalGrant? = runCatching {
        val key = context.assets.open("license-public-key.txt").bufferedReader().use { PersonalLicenseCode.publicKey(it.readText()) }
        PersonalLicenseCode.verify(code, key)
    }.getOrNull()

    fun saved(context: Context): PersonalGrant? {
        val personal = verify(context, context.getSharedPreferences("personal_license", Context.MODE_PRIVATE).getString("code", "").orEmpty())
        val device = DeviceLicense.saved(context)
        // The preferred license wins; the other one is only a fallback.
        return if (DeviceLicense.prefersPersonal(context)) personal ?: device else device ?: personal
    }

    fun activate(context: Context, code: String): PersonalGrant {
        val grant = verify(context, code) ?: throw IllegalArgumentException("激活码无效，请检查是否复制完整")
        // commit writes synchronously; a false result makes check throw, so the preference is
        // never switched for an unsaved code.
        check(context.getSharedPreferences("personal_license", Context.MODE_PRIVATE)
            .edit().putString("code", code.trim()).commit()) { "激活未保存，请重试" }
        DeviceLicense.preferPersonal(context)
        return grant
    }
}
