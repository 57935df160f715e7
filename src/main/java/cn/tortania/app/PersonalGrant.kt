/*
 * Verified license record: id, issue time, owner and device-binding flag.
 */
package cn.tortania.app

data class PersonalGrant(val id: String, val issuedAt: Long, val owner: String, val deviceBound: Boolean = false)
