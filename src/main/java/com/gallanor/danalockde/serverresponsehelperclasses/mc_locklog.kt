/*
 * Wraps a list of ll_activity entries under the field activities.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class mc_locklog(
        val activities: List<ll_activity>
)
