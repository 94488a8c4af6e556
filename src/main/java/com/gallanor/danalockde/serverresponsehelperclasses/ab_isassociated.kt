/*
 * Wraps a single ab_listing_id under the field airbnb, so the listing id sits one level down.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ab_isassociated(
    val airbnb: ab_listing_id
)
