package cn.tortania.app

// Maps an item index to the key of the item at that index.
internal class StationItemKey(
    private val key: (Station) -> Any,
    private val items: List<Station>
) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise this throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
