package com.gallanor.danalockde.serverresponsehelperclasses

/**
 * The user field is a unique id, as in ua_userinfo.
 */
data class mc_userindomain (
        val user: String, // this is the unique id, not the mail
        val role: String,
        val name: String,
        val type: String
)
