/*
 * Holds a product's name, type and version, with the version kept as a string.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ie_product(
        val name: String,
        val type: String,
        val version: String
)
