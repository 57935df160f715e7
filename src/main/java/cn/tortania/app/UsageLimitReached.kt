/*
 * Thrown by UsageLimits; as an IllegalArgumentException, handlers for that type also catch it.
 */
package cn.tortania.app

class UsageLimitReached(message: String) : IllegalArgumentException(message)
