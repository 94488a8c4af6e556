package com.gallanor.danalockde.serverresponsehelperclasses

/**
 * Links a user's unique id to their mail address.
 */
data class ua_userinfo(
        val user: String, // this is the unique id, not the mail
        val mail: String
)
