/*
 * Holds an advertisement's token, timestamp, body and template as strings, plus a list of
 * adv_controls.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class adv_advertisment(
        val token: String,
        val timestamp: String,
        val body: String,
        val template: String,
        val controls: List<adv_controls>
)
