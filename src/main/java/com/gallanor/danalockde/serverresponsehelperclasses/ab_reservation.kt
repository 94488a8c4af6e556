/*
 * Holds one reservation's confirmation code, start and end dates and guest email, all as strings.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ab_reservation(
        val confirmation_code: String,
        val end_date: String,
        val start_date: String,
        val guest_email: String
)
