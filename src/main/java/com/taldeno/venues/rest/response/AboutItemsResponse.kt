/*
 * Reply of getAboutItems, parsed straight into AboutLink storage objects.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.AboutLink

data class AboutItemsResponse(val aboutItems: List<AboutLink>)
