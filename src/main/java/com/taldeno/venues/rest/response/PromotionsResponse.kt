/*
 * Reply of getPromotions, parsed into Promotion storage objects.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.Promotion

data class PromotionsResponse(val promotions: List<Promotion>)
