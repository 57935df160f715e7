/*
 * Turns pasted notification text, OCR'd screenshots and station share links into Draft and Station
 * values. Text from parse or screenshot passes through normalizeOcr, then candidates and
 * shipments, and ends in draft, which picks a code, location, carrier, tracking number and mode
 * string for each package. screenshot finds every code first, then cuts the text into one slice
 * per code, starting each slice at a carrier line where it can, and drafts each slice. station
 * accepts a tortania scheme link, which it hands to StationShare, or an https link on the default
 * port that matches one of three fixed host and path pairs; from those it takes a single station
 * identifier.
 */
package cn.tortania.app

import java.net.URI
import java.net.URLDecoder

object ImportParser {
    /**
     * Needs a code label word, then an optional "is" word, colon and opening bracket, and captures
     * one to four alphanumeric runs joined by ASCII or full-width dashes; spaces around the dashes
     * are kept here and removed later by normalized.
     */
    private val codePattern = Regex(
        "(?:寄\\s*件\\s*码|寄件凭证|退货码|退件码|取\\s*件\\s*码|提货码|取货码|取件密码|取件口令|开柜码|亮灯码|凭码|凭(?:借)?(?:取件码|提货码|取货码)?)" +
            "\\s*(?:为|是)?\\s*[:：]?\\s*[【\\[]?\\s*" +
            "([A-Za-z0-9]+(?:\\s*[-－—]\\s*[A-Za-z0-9]+){0,3})"
    )
    /**
     * Three dash-joined segments of 1 to 8 characters each; the lookarounds reject runs inside
     * longer chains, so "1-2-3-4" yields no match at all.
     */
    private val shelfCode = Regex("(?<![A-Za-z0-9-])([A-Za-z0-9]{1,8}\\s*[-－—]\\s*[A-Za-z0-9]{1,8}\\s*[-－—]\\s*[A-Za-z0-9]{1,8})(?![A-Za-z0-9-])")
    private val cabinet = Regex("快递柜|智能柜|自提柜|丰巢|菜鸟柜|中邮速递易|速递易")
    /**
     * Vetoes the locker words when the text denies being a locker or describes a station next to
     * one.
     */
    private val notCabinet = Regex("(?:不是|并非|非)快递柜|(?:快递柜|丰巢)旁.{0,5}驿站")
    private val carriers = CarrierProfiles.all.map { it.name }
    /**
     * Characters that mark a number as masked or cut off when they directly follow it; such
     * numbers are never used as tracking numbers.
     */
    private const val mask = "*＊…·°“”\"‘’'"
    /**
     * The "your package" label only counts when 10 to 40 alphanumerics follow it immediately.
     */
    private val trackingPattern = Regex("(?:快递单号|物流单号|运单号|寄件单号|您的包裹(?=[A-Za-z0-9]{10,40}(?![A-Za-z0-9])))\\s*[:：]?\\s*([A-Za-z0-9-]{5,40})")
    private val shipmentLine = Regex("(?m)^([^\\n]{1,30}?)[:：;；]\\h*([A-Za-z0-9]{8,40})(?![A-Za-z0-9])")
    /**
     * The number may carry up to four leading letters, must then have a digit and 7 to 35 more
     * characters, allows horizontal spaces inside, and may start on the next line after the
     * carrier name.
     */
    private val namedShipment = Regex("(?i)(${CarrierProfiles.namePattern})(?:\\h*(?:快\\h*递|速\\h*运|速\\h*递|物\\h*流))?\\h*[:：;；]?\\h*(?:\\n\\h*)?([A-Za-z]{0,4}\\h*[0-9](?:\\h*[A-Za-z0-9]){7,35})(?![A-Za-z0-9])")
    /**
     * Two-letter prefixes with optional inner spaces followed by 8 to 31 digits, on lines that do
     * not mention orders, phones or number tails.
     */
    private val prefixedShipment = Regex("(?im)^(?![^\\n]*(?:订单|手机|电话|尾号))[^\\n]{0,24}?((?:J\\h*T|Y\\h*T|S\\h*F|J\\h*D)\\h*[0-9](?:\\h*[0-9]){7,30})(?![A-Za-z0-9])")

    /**
     * end is exclusive, which lets the mask check look at the text that starts right after the
     * match.
     */
    private data class Shipment(val carrier: String, val tracking: String, val start: Int, val end: Int)
    /**
     * Collects matches from four sources in a fixed order, so distinctBy keeps the earliest source
     * for each tracking number, and named matches keep their carrier. Any match directly followed
     * by a mask character is dropped, so "YT1234567890**" yields nothing.
     */
    private fun shipments(text: String): List<Shipment> = (
        namedShipment.findAll(text).map {
            Shipment(
                CarrierProfiles.named(it.groupValues[1])?.name.orEmpty(),
                it.groupValues[2].filterNot(Char::isWhitespace),
                it.range.first,
                it.range.last + 1
            )
        } + shipmentLine.findAll(text).mapNotNull {
            val carrier = carrierLabel(it.groupValues[1])
            val tracking = it.groupValues[2]
            // Keeps a label-and-number line only if the label names a carrier or the number alone
            // is recognised by CarrierProfiles.fromTracking.
            if (Regex("订单|手机|电话|尾号").containsMatchIn(it.groupValues[1]) ||
                (carrier.isBlank() && CarrierProfiles.fromTracking(tracking) == null)
            ) {
                null
            } else {
                Shipment(carrier, tracking, it.range.first, it.range.last + 1)
            }
        } + prefixedShipment.findAll(text).map {
            Shipment("", it.groupValues[1].filterNot(Char::isWhitespace), it.range.first, it.range.last + 1)
        } + Regex("(?im)^(?![^\\n]*(?:订单|手机|电话|尾号))[^\\n]{0,24}?((?:${CarrierProfiles.trackingPattern}))(?![A-Za-z0-9])")
            .findAll(text).mapNotNull {
                if (CarrierProfiles.fromTracking(it.groupValues[1]) == null) {
                    null
                } else {
                    Shipment("", it.groupValues[1], it.range.first, it.range.last + 1)
                }
            }
        )
        .filter { match -> !Regex("^\\h*[$mask]").containsMatchIn(text.drop(match.end)) }
        .distinctBy { it.tracking }.sortedBy { it.start }.toList()

    /**
     * Tries an exact name lookup on the label with spaces removed first. Otherwise it compares the
     * label's last four Han characters with each carrier name that has the same first character
     * plus the "express" suffix. A two-character carrier gives a four-character target, so one
     * misread character scores distance 1. A tie for the best score returns "".
     */
    private fun carrierLabel(label: String): String {
        if (Regex("订单|手机|电话|尾号").containsMatchIn(label)) return ""
        val compact = label.filterNot(Char::isWhitespace)
        CarrierProfiles.named(compact)?.let { return it.name }
        // Labels that do not end in four Han characters are never fuzzy-matched.
        val noisy = Regex("[\\p{IsHan}]{4}$").find(label.trim())?.value ?: return ""
        val possible = carriers.filter { it.first() == noisy.first() }
            .map { it to editDistance(noisy, "${it}快递") }
        val best = possible.minOfOrNull { it.second } ?: return ""
        return possible.filter { it.second == best && best <= 2 }.singleOrNull()?.first.orEmpty()
    }

    /**
     * Levenshtein distance kept in two rolling rows; for example "abc" against "abd" gives 1, and
     * an empty left returns right.length.
     */
    private fun editDistance(left: String, right: String): Int {
        var previous = IntArray(right.length + 1) { it }
        left.indices.forEach { leftIndex ->
            val current = IntArray(right.length + 1)
            current[0] = leftIndex + 1
            right.indices.forEach { rightIndex ->
                current[rightIndex + 1] = minOf(
                    current[rightIndex] + 1,
                    previous[rightIndex + 1] + 1,
                    previous[rightIndex] + if (left[leftIndex] == right[rightIndex]) 0 else 1
                )
            }
            previous = current
        }
        return previous.last()
    }

    /**
     * A send or return message with at most one code candidate stays a single draft, because
     * splitting it by line would separate its code from its context. Otherwise each distinct
     * non-blank line becomes a draft, or several when sharedNotice splits it. Blank input returns
     * an empty list.
     */
    fun parse(text: String): List<Draft> {
        if (Regex("寄件|退货|待快递员").containsMatchIn(text) && candidates(text).size <= 1 && text.isNotBlank()) {
            return listOf(draft(text.trim()))
        }
        return text.lineSequence().map(String::trim).filter(String::isNotBlank)
            .distinct().flatMap { line -> (sharedNotice(line) ?: listOf(draft(line))).asSequence() }.toList()
    }

    /**
     * Turns "12 － 3" into "12-3", the form that is compared against Draft.code.
     */
    private fun normalized(match: MatchResult): String =
        match.groupValues[1].replace(Regex("\\s+"), "").replace('－', '-').replace('—', '-')

    /**
     * Rejects runs of 11 or more digits such as "12345678901", hotline and landline shapes, and
     * dash-separated values that start with "20" followed by two digits.
     */
    private fun valid(code: String): Boolean =
        code.length in 1..24 && !code.matches(Regex("\\d{11,}|(?:400|800)-\\d{3}-\\d{4}|0\\d{2,3}-\\d{3,4}-\\d{4}|20\\d{2}-\\d{1,2}-\\d{1,2}"))

    /**
     * Joins alphanumerics split by OCR dash look-alikes, including the Han character for one, so
     * "A一12" becomes "A-12". It also rewrites known misreadings of two carrier names when that
     * carrier's number shape follows.
     */
    private fun normalizeOcr(text: String): String =
        text.replace(Regex("(?<=[A-Za-z0-9])\\s*[一–—－−]\\s*(?=[A-Za-z0-9])"), "-")
            .replace(Regex("(?:国通|团通|园通)(?=\\h*(?:快递)?\\h*[:：]?\\h*YT)", RegexOption.IGNORE_CASE), "圆通")
            .replace(Regex("吉政(?=\\h*[:：]?\\h*[0-9]{10,})"), "邮政")

    private fun usableCandidate(text: String, match: MatchResult): Boolean {
        if (!valid(normalized(match))) return false
        // Only the 24 characters before the match are checked, so the label must end right before
        // the code to disqualify it.
        val before = text.substring(maxOf(0, match.range.first - 24), match.range.first)
        return !Regex("(?:电话|热线|致电|回拨|咨询|联系|运单号|订单号|物流单号)\\s*[:：]?\\s*$")
            .containsMatchIn(before)
    }

    /**
     * Labeled codes always count. Bare shelf codes count only in shipment context, in text with
     * pickup words, or when the whole text is a shelf code. A shelf code is dropped if a labeled
     * match covers it, which also removes duplicates with the same range.
     */
    private fun candidates(text: String, shipmentContext: Boolean = false): List<MatchResult> {
        val labeled = codePattern.findAll(text).filter { usableCandidate(text, it) }.toList()
        val unlabeled = if (shipmentContext || Regex("取件|取货|领取|自提").containsMatchIn(text) || shelfCode.matches(text.trim()))
            shelfCode.findAll(text).filter {
                usableCandidate(text, it) && !Regex("运单|订单|物流单")
                    .containsMatchIn(text.substring(maxOf(0, it.range.first - 8), it.range.first))
            }.toList()
        else emptyList()
        return (labeled + unlabeled.filter { inner ->
            labeled.none { outer -> outer.range.first <= inner.range.first && outer.range.last >= inner.range.last }
        }).sortedBy { it.range.first }
    }

    private fun sharedNotice(text: String): List<Draft>? {
        // Handles only a single line that reports a number of packages; null tells the caller to
        // draft the line normally.
        if ('\n' in text || !Regex("您有[0-9一二两三四五六七八九十]+个包裹").containsMatchIn(text)) return null
        val codes = candidates(text).map(::normalized).distinct()
        // One draft per distinct code, each using the full line as its source; a single code
        // returns null so the caller drafts the line normally.
        return codes.takeIf { it.size > 1 }?.map { draft(text, it) }
    }

    /**
     * Tries four patterns in order: an explicit address label, "placed at" verbs, "arrived at"
     * verbs, then "go to" phrases. The lazy captures stop at punctuation or at pickup, contact and
     * complaint wording.
     */
    private fun pickupLocation(text: String): String {
        val explicit = Regex("(?:取件地址|取件地点|存放地址|存放地点|寄件地址|上门地址|地址|地点)\\s*[:：]\\s*([^，,。；;\\n]{2,120})")
            .find(text)?.groupValues?.get(1)
            ?: Regex("(?:已(?:经)?(?:放置?|存放|暂存|寄存|投放)(?:在|于|到|至)?|暂帮[你您]放到)\\s*[:：]?\\s*([^，,。；;\\n]{2,120}?)(?=[，,。；;\\n]|请(?:凭|尽快|及时)|(?:货物|包裹)异常|(?:可)?联系|投诉|详询|滞留[0-9]|取包裹|取运单|领取|取件|取快递|取货|来取|取(?:[，,。；;\\n]|$)|$)").find(text)?.groupValues?.get(1)
            ?: Regex("(?:(?:已(?:经)?|现已)(?:到达|到|在|送达|送至|投递至)|(?:包裹|快递)到|派送至|您有[0-9一二两三四五六七八九十]+个包裹在)\\s*[:：]?\\s*([^，,。；;\\n]{2,120}?)(?=[，,。；;\\n]|请(?:凭|尽快|及时)|(?:货物|包裹)异常|(?:可)?联系|投诉|详询|滞留[0-9]|取包裹|取运单|领取|取件|取快递|取货|来取|取(?:[，,。；;\\n]|$)|$)").find(text)?.groupValues?.get(1)
            ?: Regex("(?:凭[^，,。；;\\n]{1,40}?(?:到|至)|请前往|前往|请到|(?:^|[，,。；;\\n])\\s*(?:到|至))\\s*[:：]?\\s*([^，,。；;\\n]{2,120}?)(?=[，,。；;\\n]|请(?:凭|尽快|及时)|(?:货物|包裹)异常|(?:可)?联系|投诉|详询|滞留[0-9]|取包裹|取运单|领取|取件|取快递|取货|来取|取(?:[，,。；;\\n]|$)|$)").find(text)?.groupValues?.get(1).orEmpty()
        // A trailing particle is removed, and generic placeholders such as "designated place"
        // become "".
        return explicit.trim().removeSuffix("了").takeUnless {
            Regex("^(?:指定地点|当前位置|您指定的地点)").containsMatchIn(it)
        }.orEmpty()
    }

    private fun draft(raw: String, selectedCode: String? = null): Draft {
        val text = normalizeOcr(raw)
        val code = selectedCode ?: candidates(text).firstOrNull()?.let(::normalized).orEmpty()
        val location = pickupLocation(text)
        val explicitShipment = shipments(text).firstOrNull()
        // The labeled tracking number wins unless a mask character follows it; otherwise the first
        // shipment's number is used.
        val explicitTracking = trackingPattern.find(text)?.takeIf {
            text.drop(it.range.last + 1).trimStart().firstOrNull()?.let(mask::contains) != true
        }?.groupValues?.get(1) ?: explicitShipment?.tracking.orEmpty()
        // Three listed names are left out, so the "<carrier> package" phrase is not matched on
        // them.
        val carrierNames = carriers.filterNot { it in listOf("菜鸟", "丰巢", "近邻宝") }.joinToString("|")
        // Carrier fallback order: the shipment's carrier, a "<carrier> package" phrase, a
        // bracketed label through carrierLabel, a name lookup on the text with the location
        // removed, and finally a tracking-number or masked-number prefix.
        val carrier = explicitShipment?.carrier.orEmpty().ifBlank {
            Regex("($carrierNames)(?:快递|速递|速运|物流|配送)?(?:[*＊]?[0-9]{4})?(?:的)?包裹|($carrierNames)(?:快递|速递)?请凭")
                .find(text)?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }.orEmpty()
                .ifBlank {
                    Regex("[【\\[]([^】\\]\\n]{1,24})[】\\]]").findAll(text)
                        .map { carrierLabel(it.groupValues[1]) }
                        .firstOrNull(String::isNotBlank)
                        .orEmpty()
                        .ifBlank {
                            CarrierProfiles.named(text.replace(location, ""))?.name.orEmpty()
                        }
                }.ifBlank {
                    val masked = Regex("(?i)(?:${CarrierProfiles.maskedTrackingPattern})(?=[$mask])").find(text)?.value.orEmpty()
                    val explicit = explicitTracking.isNotBlank()
                    (if (explicit) CarrierProfiles.fromTracking(explicitTracking) else CarrierProfiles.fromMasked(masked))
                        ?.name.orEmpty()
                }
        }
        val pickupPhone = Regex("凭(?:手机)?尾号\\s*[0-9]{4}").find(text)?.value.orEmpty()
        val locker = cabinet.containsMatchIn(text) && !notCabinet.containsMatchIn(text)
        // In arrival notices, promotional clauses about sending or returns are removed before
        // ShippingInfo.parse, so advertising cannot switch on send mode.
        val shippingText = if (Regex("(?:包裹|快递).{0,12}已(?:经)?(?:到|放|存|暂存|送达)").containsMatchIn(text))
            text.split(Regex("[，,。；;\\n]")).filterNot {
                Regex(
                    "(?:退货|寄行李|寄件).*(?:免费|优惠|服务)|" +
                        "(?:免费|优惠).*(?:上门|寄件|寄行李)|" +
                        "(?:如需|需要|欢迎|提供).*(?:寄件|退货|上门)"
                ).containsMatchIn(it)
            }.joinToString("\n")
        else text
        val shipping = ShippingInfo.parse(shippingText)
        val shipMode = shipping.method.isNotBlank() ||
            Regex("寄件码|寄件凭证|退货码|退件码|待快递员取件|快递员.{0,12}上门|上门.{0,8}取件|寄件预约|退货寄件")
                .containsMatchIn(shippingText)
        // For example "12-3-456" with no locker gives "code", while "A123" with no locker gives
        // "light".
        val mode = when {
            shipMode -> "send"
            Regex("自行找件|自行查找|无需取件码").containsMatchIn(text) && code.isBlank() -> "self"
            Regex("亮灯").containsMatchIn(text) && !locker -> "light"
            code.isNotBlank() -> if (locker || code.contains('-')) "code" else "light"
            else -> "self"
        }
        val trackingTail = Regex("(?:快递|包裹|运单)(?:单号)?尾号\\s*[:：]?\\s*([0-9]{4})(?![0-9])")
            .find(text)?.groupValues?.get(1)
        val method = code.ifBlank { pickupPhone }
        // The locker flag is forced false in send mode.
        return Draft(
            method,
            carrier,
            text,
            mode,
            locker && !shipMode,
            location = location.trim(),
            note = trackingTail?.let { "快递尾号 $it" }.orEmpty(),
            sendMethod = if (shipMode) shipping.method else "",
            pickupWindow = if (shipMode) shipping.window else "",
            productName = shipping.product,
            trackingNumber = explicitTracking
        )
    }

    /**
     * Shipment context here also enables bare shelf codes in candidates.
     */
    fun screenshot(raw: String): List<Draft> {
        val text = normalizeOcr(raw)
        val shared = sharedNotice(text)
        if (shared != null) return shared
        val shipmentContext = shipments(text).isNotEmpty()
        val plainCodes = candidates(text, shipmentContext)
        val listedCodes = if (shipmentContext || Regex("取件|寄件|领取|自提|亮灯").containsMatchIn(text))
            // Lines holding only 4 to 8 alphanumerics, optionally after edit or delete words and
            // before an O-like mark, count as list entries.
            Regex("(?m)^[ \\t]*(?:(?:编辑|删除)[ \\t]+)?([A-Za-z0-9]{4,8})(?:[ \\t]+[Oo〇○])?[ \\t]*$").findAll(text).filter { match ->
                val value = match.groupValues[1]
                val previous = text.substring(0, match.range.first)
                    .lineSequence().filter(String::isNotBlank).toList().takeLast(4).joinToString(" ")
                val next = text.substring(match.range.last + 1)
                    .lineSequence().filter(String::isNotBlank).take(3).joinToString("\n")
                val listHeader = "取件清单" in text || "待取包裹" in text
                // This needs a digit, or all capitals that are not part of "EXPRESS", which
                // excludes headings read from a logo.
                val codeShaped = value.any(Char::isDigit) || value.all(Char::isUpperCase) && !"EXPRESS".contains(value)
                val codeLabel = Regex("取\\s*件\\s*码|亮灯码|寄件码").containsMatchIn(previous)
                val carrierHeader = carriers.any { previous.contains(it) }
                val packageText = shipments(previous).isNotEmpty() || shipments(next).isNotEmpty() || codeLabel
                codeShaped && (listHeader || carrierHeader || packageText) &&
                    !Regex("尾号|手机|运单|订单|物流单").containsMatchIn(previous.takeLast(24)) &&
                    plainCodes.none { it.range.first <= match.range.last && it.range.last >= match.range.first }
            }.toList()
        else emptyList()
        val codes = (plainCodes + listedCodes).sortedBy { it.range.first }
        if (codes.isEmpty()) return listOf(draft(text.trim()))
        val firstShipment = shipments(text).firstOrNull()
        // True when shipment lines head each package block, so the carrier lines that carry
        // tracking numbers start new slices.
        val splitByShipment = firstShipment != null && firstShipment.start < codes.first().range.first
        val starts = codes.mapIndexed { index, match ->
            if (index == 0) 0 else {
                val previousEnd = codes[index - 1].range.last + 1
                val between = text.substring(previousEnd, match.range.first)
                // A package starts at the last carrier line between the previous code and this one.
                Regex("(?im)^.*(?:${CarrierProfiles.namePattern}).*$")
                    .findAll(between)
                    .filterNot {
                        // Without that layout, carrier lines that carry tracking data belong to
                        // the previous package and are skipped as slice starts.
                        !splitByShipment && (trackingPattern.containsMatchIn(it.value) ||
                            shipments(it.value).isNotEmpty() ||
                            namedShipment.containsMatchIn(it.value) ||
                            prefixedShipment.containsMatchIn(it.value) ||
                            Regex("(?i)(?:${CarrierProfiles.maskedTrackingPattern})[$mask]")
                                .containsMatchIn(it.value))
                    }
                    .lastOrNull()?.range?.first?.plus(previousEnd) ?: match.range.first
            }
        }
        return codes.mapIndexed { index, match ->
            val source = text.substring(starts[index], starts.getOrElse(index + 1) { text.length }).trim()
            val code = normalized(match)
            val parsed = draft(source)
            // If redrafting the slice picks a different code, for example an unlabeled list entry,
            // a synthetic label is prepended so that code comes first. source is then reset to the
            // plain slice.
            if (parsed.code == code) parsed
            else draft("取件码:$code\n$source").copy(source = source)
        }
    }

    fun station(raw: String, name: String): Station {
        // The URI constructor throws on malformed input before any further check.
        val value = raw.trim().replace("\\&", "&")
        val uri = URI(value)
        if (uri.scheme == "tortania") return StationShare.parse(value, name)
        // Links with user info or a non-default port are rejected.
        val officialHttps = uri.scheme == "https" && uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443)
        if (!officialHttps) {
            throw IllegalArgumentException(
                "仅支持官方 HTTPS 驿站链接"
            )
        }
        // The first accepted page carries its parameters in a fragment route, and the third page
        // accepts no fragment.
        val cainiao = uri.host == "page.cainiao.com" &&
            uri.path == "/xiniao-web/xn-h5-earningsTab/" &&
            uri.rawFragment?.startsWith("/combined-pickup-code-relink?") == true
        val taobao = uri.host == "pages-fast.m.taobao.com" &&
            uri.path == "/wow/z/uniapp/1100731/last-mile-fe/m-end-pickup-platform/package-search"
        val pinduoduo = uri.host == "mdkd.pinduoduo.com" &&
            uri.path == "/weixin/package" && uri.rawFragment == null
        val supported = cainiao || taobao || pinduoduo
        if (!supported) {
            throw IllegalArgumentException(
                "不是支持的驿站取件页面"
            )
        }
        val query = if (cainiao) checkNotNull(uri.rawFragment).substringAfter('?') else uri.rawQuery.orEmpty()
        // A part with no "=" gets an empty value; URLDecoder throws IllegalArgumentException on
        // bad percent escapes.
        val parameters = query.split('&').map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val key = if (pinduoduo) "station_code" else "stationCode"
        val identifiers = parameters.filter { it.first == key }.map { it.second }
        // The key must appear exactly once and be 1 to 80 characters of letters, digits, "_" or
        // "-"; duplicates are rejected.
        val identifier = identifiers.singleOrNull()
            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) }
            ?: throw IllegalArgumentException("缺少有效的站点编号")
        // The third page gets a prefixed identifier and a URL rebuilt from the identifier alone,
        // which drops any other query parameters.
        if (pinduoduo) {
            return Station(
                "pdd:$identifier",
                name.trim().ifBlank { "拼多多驿站 $identifier" },
                "https://mdkd.pinduoduo.com/weixin/package?station_code=$identifier"
            )
        }
        // The second page's URL comes from searchUrl, and the first keeps the link as pasted.
        return Station(
            identifier,
            name.trim().ifBlank { "驿站 $identifier" },
            if (taobao) searchUrl(identifier) else value
        )
    }
}
