/*
 * Reply of getGame; the token and the code are both nullable.
 */
package com.taldeno.venues.rest.response

data class GetGameResponse(val gameToken: String?, val gameCode: String?)
