/*
 * Pairs a text with a TimeEmphasis level; data-class equality compares both fields.
 */
package cn.tortania.app

data class StorageReference(val text: String, val emphasis: TimeEmphasis)
