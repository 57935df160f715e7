/*
 * Describes one carrier with its short code, display name, alias names, whole-number tracking
 * patterns and optional masked-number pattern.
 */
package cn.tortania.app

data class CarrierProfile(
    val code: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val prefixes: List<Regex> = emptyList(),
    val maskedPrefix: Regex? = null,
)
