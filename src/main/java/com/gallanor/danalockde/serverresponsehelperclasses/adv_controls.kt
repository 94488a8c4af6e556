package com.gallanor.danalockde.serverresponsehelperclasses

/**
 * One answer an advertisement offers, e.g. id "ok" or "cancel".
 */
data class adv_controls(
        val id: String
)
