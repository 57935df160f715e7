/*
 * Holds a fixed table of carrier profiles and derives lookups from it: carrier names found in free
 * text, carrier-specific tracking-number prefixes, masked numbers and S10-format postal numbers.
 * The flattened name list feeds both the combined namePattern string and the per-name matchers, so
 * both keep the same longest-first order. Every derived property reads all, so all must stay
 * declared before them.
 */
package cn.tortania.app

object CarrierProfiles {
    /**
     * List order breaks ties, since fromTracking and fromMasked return the first profile whose
     * pattern matches.
     */
    val all = listOf(
        CarrierProfile("SF", "顺丰", aliases = listOf("顺丰速运", "顺丰快递", "SF Express"),
            prefixes = prefix("SF[0-9]{8,30}"), maskedPrefix = Regex("SF[0-9OISBT]{5,}", RegexOption.IGNORE_CASE)),
        CarrierProfile("JD", "京东", aliases = listOf("京东物流", "京东快递", "JD Logistics"),
            prefixes = prefix("JD(?:V[A-D])?[0-9]{8,30}"), maskedPrefix = Regex("JD(?:V[A-D])?[0-9OISBT]{5,}", RegexOption.IGNORE_CASE)),
        CarrierProfile("ZTO", "中通", aliases = listOf("中通快递", "ZTO")),
        CarrierProfile("YTO", "圆通", aliases = listOf("圆通速递", "圆通快递", "YTO"),
            prefixes = prefix("YT[0-9]{8,30}"), maskedPrefix = Regex("YT[0-9OISBT]{5,}", RegexOption.IGNORE_CASE)),
        CarrierProfile("STO", "申通", aliases = listOf("申通快递", "STO")),
        CarrierProfile("YD", "韵达", aliases = listOf("韵达速递", "韵达快递", "YUNDA")),
        CarrierProfile("JT", "极兔", aliases = listOf("极兔速递", "极兔快递", "J&T", "J&T Express"),
            prefixes = prefix("JT[0-9]{8,30}"), maskedPrefix = Regex("JT[0-9OISBT]{5,}", RegexOption.IGNORE_CASE)),
        CarrierProfile("CP", "邮政", aliases = listOf("中国邮政", "邮政包裹", "邮政快递", "China Post")),
        CarrierProfile("EMS", "EMS", aliases = listOf("中国邮政EMS", "邮政EMS", "邮政特快专递")),
        CarrierProfile("DP", "德邦", aliases = listOf("德邦快递", "德邦物流", "DEPPON"),
            prefixes = prefix("DP[0-9]{8,20}")),
        CarrierProfile("DHL", "DHL", aliases = listOf("敦豪", "敦豪快递", "DHL Express")),
        CarrierProfile("UPS", "UPS", aliases = listOf("联合包裹", "UPS Express"),
            prefixes = prefix("1Z[A-Z0-9]{16}")),
        CarrierProfile("FEDEX", "FedEx", aliases = listOf("联邦快递", "Federal Express")),
        CarrierProfile("TNT", "TNT", aliases = listOf("天地快运")),
        CarrierProfile("USPS", "USPS", aliases = listOf("美国邮政")),
        CarrierProfile("DPD", "DPD"),
        CarrierProfile("ANE", "安能", aliases = listOf("安能物流", "安能快运", "ANE")),
        CarrierProfile("KYE", "跨越", aliases = listOf("跨越速运", "KYE")),
        CarrierProfile("BEST", "百世", aliases = listOf("百世快递", "百世快运", "百世物流", "BEST Express")),
        CarrierProfile("UC", "优速", aliases = listOf("优速快递", "UC Express")),
        CarrierProfile("ZJS", "宅急送", aliases = listOf("ZJS")),
        CarrierProfile("POST_INT", "国际邮政"),
    )
    // Every name, code and alias paired with its carrier, longest first so longer names match first.
    private val names = all.flatMap { p ->
        listOf(p.name, p.code).map { it to p } + p.aliases.map { it to p }
    }.sortedByDescending { it.first.length }
    /**
     * Allows optional horizontal spaces between each escaped character, so SF Express also matches
     * SFExpress or SF  Express. Names containing a Latin letter get alphanumeric boundaries, so
     * UPS is not found inside GROUPS, while Chinese names match anywhere.
     */
    private fun nameBody(name: String): String {
        val clean = name.filterNot { it.isWhitespace() }
        val body = clean.toList().joinToString("\\h*") { Regex.escape(it.toString()) }
        return if (clean.any { it in 'A'..'Z' || it in 'a'..'z' })
            "(?<![A-Za-z0-9])(?:$body)(?![A-Za-z0-9])"
        else body
    }
    /**
     * Because names is sorted longest first, a longer alias is tried in the alternation before a
     * shorter one it contains.
     */
    val namePattern = names.joinToString("|") { nameBody(it.first) }
    /**
     * Only the pattern text of each prefix is joined, so the IGNORE_CASE flag it was compiled with
     * is not carried over. The last alternative accepts any S10-shaped number without checking its
     * check digit.
     */
    val trackingPattern =
        all.flatMap { it.prefixes }.joinToString("|") { "(?:${it.pattern})" } +
            "|[A-CE-LR-VZ][A-Z][0-9]{9}[A-Z]{2}"
    /**
     * Profiles without a maskedPrefix add nothing here.
     */
    val maskedTrackingPattern =
        all.mapNotNull { it.maskedPrefix }.joinToString("|") { "(?:${it.pattern})" }
    private val nameMatchers =
        names.map { (name, profile) -> Regex(nameBody(name), RegexOption.IGNORE_CASE) to profile }

    private fun prefix(pattern: String): List<Regex> = listOf(Regex(pattern, RegexOption.IGNORE_CASE))

    /**
     * The search is case-insensitive and may match anywhere in text; the first matcher in
     * longest-first order wins, and null means no name was found.
     */
    fun named(text: String): CarrierProfile? = nameMatchers.firstOrNull { it.first.containsMatchIn(text) }?.second

    fun fromTracking(value: String): CarrierProfile? {
        val v = value.filterNot { it.isWhitespace() }.uppercase()
        // Prefix regexes must match the whole cleaned value, so sf 1234 5678 becomes SF12345678
        // and resolves to SF.
        all.firstOrNull { p -> p.prefixes.any { it.matches(v) } }?.let { return it }
        // A number that fits no prefix and fails the S10 check gives null.
        s10Country(v) ?: return null
        // Valid S10 numbers starting with 'E' map to EMS, all others to POST_INT.
        return all.first { it.code == (if (v.startsWith('E')) "EMS" else "POST_INT") }
    }

    // S10 format: 2 letters + 8 digits + weighted mod-11 check digit + 2-letter country code.
    // Returns the country code when the check digit is valid.
    fun s10Country(value: String): String? {
        val v = value.uppercase()
        if (!Regex("[A-CE-LR-VZ][A-Z][0-9]{9}[A-Z]{2}").matches(v)) return null
        // For RR123456785CN, the eight serial digits weigh in as 8+12+12+8+15+30+63+56 = 204.
        val weighted = v.substring(2, 10).map { it.digitToInt() }.zip(listOf(8, 6, 4, 2, 3, 5, 9, 7))
            .sumOf { (d, w) -> d * w }
        // 204 % 11 is 6, so rem is 5. A remainder of 0 gives 11 and maps to 5; a remainder of 1
        // gives 10 and maps to 0.
        val check = when (val rem = 11 - weighted % 11) { 10 -> 0; 11 -> 5; else -> rem }
        // The regex guarantees index 10 is a digit, so RR123456785CN returns CN.
        return if (v[10].digitToInt() == check) v.takeLast(2) else null
    }

    /**
     * The match is whole-string and case-insensitive, and the letters O, I, S, B and T may stand
     * in digit positions, so SF12OO34 counts four digits and resolves to SF.
     */
    fun fromMasked(value: String): CarrierProfile? = all.firstOrNull { profile ->
        val digits = value.count { it.isDigit() }
        // At least four digits are required before a masked prefix counts as a match.
        digits >= 4 && profile.maskedPrefix?.matches(value) == true
    }
}
