/*
 * Stores each string it is called with as the model's message.
 */
package cn.tortania.app

internal class SetMessageAction(private val model: PocketModel) : (String) -> Unit {
    override fun invoke(it: String) {
        model.message = it
    }
}
