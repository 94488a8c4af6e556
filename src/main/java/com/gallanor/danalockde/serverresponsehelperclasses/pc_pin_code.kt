/*
 * Pairs an Int identifier with its digits, kept as a string, which keeps any leading zeros.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class pc_pin_code(
        val identifier: Int,
        val digits: String
)
