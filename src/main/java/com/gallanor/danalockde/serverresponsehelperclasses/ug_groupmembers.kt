/*
 * Holds members as one String rather than a list, unlike the other wrappers here.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ug_groupmembers(
        val members: String
)
