/*
 * Wraps an ArrayList of pc_pin_code entries under the field pin_codes.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class pc_pin_codes(
        val pin_codes: ArrayList<pc_pin_code>
)
