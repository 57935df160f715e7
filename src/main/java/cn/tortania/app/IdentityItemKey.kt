/*
 * Returns the key of row i by applying key to items[i].
 */
package cn.tortania.app

internal class IdentityItemKey(private val key: (List<IdentityEntry>) -> Any, private val items: List<List<IdentityEntry>>) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
