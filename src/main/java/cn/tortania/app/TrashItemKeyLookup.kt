/*
 * Turns an item key function into a lookup by index over a fixed list.
 */
package cn.tortania.app

private class TrashItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
