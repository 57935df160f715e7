/*
 * Puts each message straight into model.message, replacing whatever was there.
 */
package cn.tortania.app

/** The error callback IdentityRowContent hands each IdentityCard: the text goes to model.message. */
internal class IdentityActionHandler(private val model: PocketModel) : (String) -> Unit {
    override fun invoke(message: String) {
        model.message = message
    }
}
