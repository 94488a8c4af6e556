/*
 * Wraps an ArrayList of ie_devices under the field devices.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class mc_V3isenrolled(
        val devices: ArrayList<ie_devices>
)
