/*
 * Two nullable feature switches, named like VenueConfigPref's enable flags.
 */
package com.taldeno.venues.rest.response

data class VenueAppFeatures(val enableBiometrics: Boolean?, val enableMembershipCard: Boolean?)
