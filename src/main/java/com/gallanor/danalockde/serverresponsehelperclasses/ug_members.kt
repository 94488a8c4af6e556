/*
 * Pairs a user string with a role string.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ug_members(
        val user: String,
        val role: String
)
