package com.gallanor.danalockde

import com.prirevel.ekey.TokenProcessor

/**
 * The Authorization value for a login with username and password, as the ekey requests build it.
 */
object myBase64encoder {
    /**
     * This delegates entirely to TokenProcessor, which defines the encoding.
     */
    fun getAuthenticationToken(username: String, password: String): String = TokenProcessor.getAuthenticationToken(username, password)
}
