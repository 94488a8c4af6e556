/*
 * Holds one listing id, kept as a string rather than a number.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ab_listing_id(
    val listing_id: String
)
