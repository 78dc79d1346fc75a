/*
 * Reply of the geofences call, parsed into Geofence storage objects.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.Geofence

data class GeofencesResponse(val geofences: List<Geofence>)
