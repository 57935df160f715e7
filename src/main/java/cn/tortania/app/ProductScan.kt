/*
 * Holds one scan: OCR text, product name, cropped and full photo names.
 */
package cn.tortania.app

data class ProductScan(val text: String, val name: String, val photo: String, val source: String)
