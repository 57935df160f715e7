/*
 * Turns a content-type function into a lookup by index over a fixed list.
 */
package cn.tortania.app

private class TrashItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
