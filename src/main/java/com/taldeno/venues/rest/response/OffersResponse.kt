/*
 * Reply of getOffers, parsed into Offers storage objects.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.Offers

data class OffersResponse(val offers: List<Offers>)
