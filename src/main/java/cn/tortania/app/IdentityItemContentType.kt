/*
 * Returns the content type of row i by applying contentType to items[i].
 */
package cn.tortania.app

internal class IdentityItemContentType(private val contentType: (List<IdentityEntry>) -> Any?, private val items: List<List<IdentityEntry>>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
