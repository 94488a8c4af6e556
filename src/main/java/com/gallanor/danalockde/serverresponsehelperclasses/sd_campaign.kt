/*
 * Holds one campaign's texts, image and button URLs, id and country code as strings, plus Long
 * fromDate and tillDate values.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

data class sd_campaign(
        val bannerImage: String,
        val buttonString: String,
        val buttonUrl: String,
        val fromDate: Long,
        val tillDate: Long,

        val longtextString: String,
        val mainImage: String,
        val subheaderString: String,
        val titelString: String,
        val id: String,
        val countryCode: String
)
