/*
 * A key function that returns null for every item it is given.
 */
package cn.tortania.app

private object TrashItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
