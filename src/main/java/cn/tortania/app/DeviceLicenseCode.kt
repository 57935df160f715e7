/*
 * Checks a signed licence code shaped "PP2.<payload>.<signature>" and turns it into a
 * PersonalGrant. The ECDSA signature covers "PP2." plus the still-encoded payload. The decoded
 * payload must be bound to this device id and to the SHA-256 of the device public key.
 */
package cn.tortania.app

import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.UUID

object DeviceLicenseCode {
    const val PRODUCT = "tortania"

    /**
     * Lowercase hex, so a SHA-256 digest becomes 64 characters.
     */
    fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The current issuer is tried first. The legacy issuer is accepted only with the
     * "TortaNia" product name.
     */
    fun verifySaved(raw: String, issuer: PublicKey, legacyIssuer: PublicKey, device: String, deviceKey: PublicKey): PersonalGrant? =
        verify(raw, issuer, device, deviceKey) ?: verify(raw, legacyIssuer, device, deviceKey, "TortaNia")

    /**
     * runCatching turns any failed require, bad Base64 or number parse into null instead of an
     * exception.
     */
    fun verify(raw: String, issuer: PublicKey, device: String, deviceKey: PublicKey, product: String = PRODUCT): PersonalGrant? = runCatching {
        require(raw.length in 40..2048)
        val parts = raw.split('.')
        require(parts.size == 3 && parts[0] == "PP2")
        val signature = Base64.getUrlDecoder().decode(parts[2])
        require(Signature.getInstance("SHA256withECDSA").run { initVerify(issuer); update("PP2.${parts[1]}".toByteArray()); verify(signature) })
        val request = String(Base64.getUrlDecoder().decode(parts[1])).split('\n')
        // The eight lines are the product, "device", a UUID, a positive number, the name, the
        // device id, the key hash and another positive number.
        require(request.size == 8 && request[0] == product && request[1] == "device")
        UUID.fromString(request[2])
        // request[7] must be positive but is not carried into the grant.
        request[3].toLong().also { require(it > 0 && request[7].toLong() > 0) }
        val name = request[4]
        require(name.isNotBlank() && name.length <= 60 && name.none { it.isISOControl() })
        require(request[5] == device && request[6] == hash(deviceKey.encoded))
        PersonalGrant(request[2], request[3].toLong(), name, true)
    }.getOrNull()
}
