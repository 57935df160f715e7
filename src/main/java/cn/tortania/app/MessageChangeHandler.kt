/*
 * Callback that copies each edited message string into the model's message.
 */
package cn.tortania.app

private class MessageChangeHandler(
    private val model: PocketModel,
) : (String) -> Unit {

    override fun invoke(message: String) {
        model.message = message
    }
}
