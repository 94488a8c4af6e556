/*
 * Describes one device by its serial number, an enrolled flag and a nested ie_product.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ie_devices(
        val serial_number: String,
        val enrolled: Boolean,
        val product: ie_product
)
