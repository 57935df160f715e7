package cn.tortania.app

// Maps an item index to the content type of the item at that index.
internal class StationItemContentType(
    private val contentType: (Station) -> Any?,
    private val items: List<Station>
) : (Int) -> Any? {
    /**
     * A null result leaves the item without a content type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
