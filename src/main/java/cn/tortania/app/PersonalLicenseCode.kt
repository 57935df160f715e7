/*
 * Validates personal license codes shaped PP1.payload.signature, both base64url; every failed
 * check or parse exception becomes null through runCatching, so callers see only a grant or null.
 */
package cn.tortania.app

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

object PersonalLicenseCode {
    fun publicKey(encoded: String): PublicKey = KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded.trim())))

    fun verify(raw: String, key: PublicKey): PersonalGrant? = runCatching {
        val code = raw.trim()
        require(code.length in 40..2048)
        val parts = code.split('.')
        require(parts.size == 3 && parts[0] == "PP1")
        val payload = Base64.getUrlDecoder().decode(parts[1])
        val signature = Base64.getUrlDecoder().decode(parts[2])
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            // The signed bytes are the text "PP1." plus the still-encoded payload, not the decoded
            // bytes.
            update("PP1.${parts[1]}".toByteArray())
        }
        require(signer.verify(signature))
        val fields = payload.toString(Charsets.UTF_8).split('\n')
        // Payload is five newline-separated lines: a fixed app tag, kind, UUID id, issue time,
        // owner.
        require(fields.size == 5 && fields[0] == "TortaNia" && fields[1] == "personal")
        require(fields[4].isNotBlank() && fields[4].length <= 60 && fields[4].none(Char::isISOControl))
        // Parsed only to reject ids that are not UUIDs; the result is dropped.
        UUID.fromString(fields[2])
        val issuedAt = fields[3].toLong()
        require(issuedAt > 0)
        PersonalGrant(fields[2], issuedAt, fields[4])
    }.getOrNull()
}
