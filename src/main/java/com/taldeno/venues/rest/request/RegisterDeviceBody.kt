/*
 * Body for registerNotificationToken: a device token, its delivery type and the venue.
 */
package com.taldeno.venues.rest.request

data class RegisterDeviceBody(val deliveryType: String, val deviceToken: String, val venueId: Int)
