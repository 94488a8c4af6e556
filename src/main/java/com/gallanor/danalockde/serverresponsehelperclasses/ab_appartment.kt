/*
 * Holds an id, a name and a picture URL, all kept as strings.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class ab_appartment(
        val id: String,
        val name: String,
        val picture_url: String
)
