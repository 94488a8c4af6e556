/*
 * Holds one link's user, role, name, type, schedule strings and an Int remote; only sorting is a
 * var, so it alone can change after construction.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class lu_activity
(

        val user: String,
        val role: String,
        val start: String,
        val weekdays: String,
        val name: String,
        val type: String,
        val end: String,
        val dailystart: String,
        val dailyend: String,
        val remote: Int,
        val interval: String,
        var sorting: String

)
