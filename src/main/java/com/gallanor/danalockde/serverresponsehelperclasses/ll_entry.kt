/*
 * Holds a single event id as an Int.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ll_entry(
        val eventid: Int
)
