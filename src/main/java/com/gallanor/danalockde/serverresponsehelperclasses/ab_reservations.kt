/*
 * Wraps the list of ab_reservation entries under the field response.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ab_reservations(
        val response: List<ab_reservation>
)
