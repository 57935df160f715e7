/*
 * Manages a license bound to this device, kept in private shared preferences. A random
 * installation id and an EC key pair are made on first use and reused afterwards. activate sends
 * the code, the id and the public key to the server with a body signed by the private key, then
 * checks the returned code offline before saving it. saved checks the stored code again on every
 * call. release asks the server to free the seat and then removes the code. post is the single
 * HTTP path and turns network failures and refusals into different exception types.
 */
package cn.tortania.app

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A license bound to this device: the license server trades an activation code for a "PP2." code
 * naming this device's id and key, which DeviceLicenseCode then checks offline.
 */
object DeviceLicense {
    /** The license server. A run or test points it elsewhere with -Dtortania.license.url=... */
    val serverUrl: String get() = System.getProperty("tortania.license.url") ?: BuildConfig.LICENSE_SERVER_URL

    /**
     * Every helper reads this same file, so id, keys, code and the personal preference share one
     * store.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("device_license", Context.MODE_PRIVATE)

    /** A random id made once per installation. */
    private fun device(context: Context): String = prefs(context).getString("device", null) ?: UUID.randomUUID().toString()
        .also { check(prefs(context).edit().putString("device", it).commit()) }

    /** This device's EC key pair, made once; the server binds the code to the public half. */
    private fun keys(context: Context): Pair<PublicKey, PrivateKey> {
        // Both halves are written in one commit, so checking for the public key alone tells
        // whether the pair exists.
        val saved = prefs(context)
        if (!saved.contains("public_key")) {
            // A 256-bit EC pair. check makes a failed commit throw instead of handing out keys
            // that would be gone on the next read.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            check(saved.edit().putString("public_key", Base64.getEncoder().encodeToString(pair.public.encoded))
                .putString("private_key", Base64.getEncoder().encodeToString(pair.private.encoded)).commit())
        }
        // Public keys are stored X.509-encoded and private keys PKCS#8-encoded, matching the
        // encoded forms the key objects produce.
        val factory = KeyFactory.getInstance("EC")
        return factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(saved.getString("public_key", "")))) to
            factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(saved.getString("private_key", ""))))
    }

    /** Issuer keys ship as assets; a missing one gives null, like any code that fails the check. */
    private fun issuer(context: Context, name: String): PublicKey =
        context.assets.open(name).bufferedReader().use { PersonalLicenseCode.publicKey(it.readText()) }

    /**
     * Any exception becomes null, whether from a missing issuer asset, a broken stored key or a
     * failing check, so callers see either a grant or nothing.
     */
    private fun verify(context: Context, code: String): PersonalGrant? = runCatching {
        DeviceLicenseCode.verifySaved(
            code,
            issuer(context, "device-license-public-key.txt"),
            issuer(context, "license-public-key.txt"),
            device(context),
            keys(context).first,
        )
    }.getOrNull()

    /**
     * Nothing is cached: each call reads the stored code and verifies it again.
     */
    fun saved(context: Context): PersonalGrant? =
        prefs(context).getString("code", null)?.let { verify(context, it) }

    fun prefersPersonal(context: Context) = prefs(context).getBoolean("prefer_personal", false)

    fun preferPersonal(context: Context) {
        prefs(context).edit().putBoolean("prefer_personal", true).apply()
    }

    /**
     * The body carries the product, the trimmed code, the installation id, the public key and the
     * device's brand, model and system version.
     */
    suspend fun activate(context: Context, code: String, url: String): PersonalGrant = withContext(Dispatchers.IO) {
        val (public, private) = keys(context)
        val body = JSONObject()
            .put("product", DeviceLicenseCode.PRODUCT)
            .put("code", code.trim())
            .put("device", device(context))
            .put("device_key", Base64.getEncoder().encodeToString(public.encoded))
            .put("brand", Build.BRAND.orEmpty())
            .put("model", Build.MODEL.orEmpty())
            .put("system", Build.VERSION.RELEASE.orEmpty())
        // The answer must hold a license field; getString throws when it does not.
        val license = post("$url/activate", body, private).getString("license")
        // The returned code is verified before it is stored, so a code that fails the offline
        // check is never saved.
        val grant = verify(context, license) ?: throw IllegalStateException("授权验证失败，请稍后重试")
        // The same commit clears prefer_personal, so a fresh activation takes precedence again.
        check(prefs(context).edit().putString("code", license).putBoolean("prefer_personal", false).commit()) { "激活未保存，请重试" }
        grant
    }

    /** Frees this device's seat on the server, then forgets the saved code. */
    suspend fun release(context: Context, url: String) = withContext(Dispatchers.IO) {
        // Without a saved code nothing is sent.
        val code = prefs(context).getString("code", null) ?: return@withContext
        // If the server refuses or cannot be reached, post throws and the saved code stays.
        post("$url/release", JSONObject().put("product", DeviceLicenseCode.PRODUCT).put("license", code).put("device", device(context)), keys(context).second)
        check(prefs(context).edit().remove("code").commit()) { "解除授权未保存，请重试" }
    }

    /**
     * Sends body signed with the device key. A refusal throws IllegalArgumentException with the
     * server's reason; a failed connection throws IllegalStateException.
     */
    private fun post(url: String, body: JSONObject, key: PrivateKey): JSONObject {
        val bytes = body.toString().toByteArray()
        // The signature covers exactly the bytes written below, so the body must not be serialized
        // again after signing.
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(bytes); sign() }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val (status, text) = try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The signature travels in a header as URL-safe Base64.
                connection.setRequestProperty("X-Device-Signature", Base64.getUrlEncoder().encodeToString(signature))
                connection.outputStream.use { it.write(bytes) }
                val status = connection.responseCode
                // A 2xx status reads the normal stream and any other status reads the error
                // stream; a missing error stream gives empty text.
                status to ((if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
            } catch (error: java.io.IOException) {
                throw IllegalStateException("无法连接授权服务器，请检查网络后重试", error)
            }
            // A body that is not JSON becomes an empty object, so a refusal without a readable
            // error falls back to the generic message.
            val answer = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            require(status in 200..299) { answer.optString("error").ifBlank { "授权服务器拒绝了请求，请稍后重试" } }
            return answer
        } finally {
            connection.disconnect()
        }
    }
}
