/*
 * Body for completeGame; the finish time is an epoch Long.
 */
package com.taldeno.venues.rest.request

data class CompleteGameRequestBody(
    val gameToken: String,
    val gameFinishedResult: String,
    val gameFinishedSelections: String,
    val gameFinishedDateTimeEpoch: Long
)
