/*
 * Wraps a list of adv_advertisment entries under the field advertisments.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class adv_advertisments(
        val advertisments: List<adv_advertisment>
)
