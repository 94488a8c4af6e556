/*
 * Holds one log activity: a Long timestamp, the user string and a nested ll_entry.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ll_activity(
        val timestamp: Long,
        val user: String,
        val entry: ll_entry
)
