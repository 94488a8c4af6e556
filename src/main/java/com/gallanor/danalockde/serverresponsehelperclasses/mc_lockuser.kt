/*
 * Wraps an ArrayList of lu_activity entries under the field links.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class mc_lockuser(
        val links: ArrayList<lu_activity>
)
