/*
 * Pairs a state string with a Long time value.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class lockStateTimeClass(
        val state: String,
        val time: Long

)
