@file:JvmName("ShippingInfoKt")

package cn.tortania.app

/**
 * Keys are the method codes produced by ShippingInfo.parse; linkedMapOf keeps this display order.
 */
val shippingMethods = linkedMapOf(
    "home" to "上门取件",
    "store" to "服务点自寄",
    "locker" to "快递柜寄件",
)
