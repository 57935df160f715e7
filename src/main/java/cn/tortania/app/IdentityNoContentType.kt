/*
 * Content-type function that returns null for every identity row.
 */
package cn.tortania.app

internal object IdentityNoContentType : (List<IdentityEntry>) -> Any? { override fun invoke(i: List<IdentityEntry>): Any? = null }
