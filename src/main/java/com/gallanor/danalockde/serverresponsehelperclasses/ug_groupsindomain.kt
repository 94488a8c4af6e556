package com.gallanor.danalockde.serverresponsehelperclasses

/**
 * One group of the domain, as a value of GET /ekey/v2/groups; user groups have type "users".
 */
data class ug_groupsindomain(
        val name: String,
        val type: String
)
