/*
 * Holds the fields of one parcel entry and the rules for saving it or prompting about it. When
 * mode is not given, a blank code makes it "self", and any other code makes it "code". Saving
 * needs a credential for the mode, at least one parcel field, and a carrier that isCourierPlatform
 * rejects.
 */
package cn.tortania.app

data class Draft(
    val code: String,
    val carrier: String,
    val source: String,
    val mode: String = if (code.isBlank()) "self" else "code",
    val locker: Boolean = false,
    val freeHours: Int = 0,
    val location: String = "",
    val note: String = "",
    val sendMethod: String = "",
    val pickupWindow: String = "",
    val productName: String = "",
    val productPhoto: String = "",
    val imageSource: String = "",
    val trackingNumber: String = "",
    val carrierAutoFilled: Boolean = false,
) {
    internal fun withTrackingNumber(value: String): Draft {
        val stripped = value.filterNot { it.isWhitespace() }.take(40)
        // The carrier is refilled from the tracking number only if it was blank or was auto-filled
        // before, so a typed carrier stays. A null lookup clears it.
        val auto = carrier.isBlank() || carrierAutoFilled
        return copy(
            trackingNumber = stripped,
            carrier = if (auto) CarrierProfiles.fromTracking(stripped)?.name.orEmpty() else carrier,
            carrierAutoFilled = auto,
        )
    }

    /** 除 self 与 send 模式外，都需要填写取件凭证。 */
    val hasRequiredCredential: Boolean get() = mode == "self" || mode == "send" || code.isNotBlank()

    /** 任一包裹字段或备注非空，即视为有包裹信息。 */
    fun hasParcelInfo(savedNote: String = note): Boolean = listOf(
        code, carrier, trackingNumber, location, pickupWindow, productName, productPhoto, savedNote,
    ).any { it.isNotBlank() }

    val canSave: Boolean get() = hasRequiredCredential && hasParcelInfo() && !isCourierPlatform(carrier)

    /** 至少识别一个非厂商信息才提示；只识别出快递厂商不算识别到信息。 */
    val hasRecognizedInfo: Boolean get() = listOf(
        code, trackingNumber, location, note, pickupWindow, productName, productPhoto,
    ).any { it.isNotBlank() }
}
