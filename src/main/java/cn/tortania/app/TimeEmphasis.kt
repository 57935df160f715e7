/*
 * Three emphasis levels, NORMAL, SOON and ELAPSED, which StorageReference carries.
 */
package cn.tortania.app

enum class TimeEmphasis { NORMAL, SOON, ELAPSED }
