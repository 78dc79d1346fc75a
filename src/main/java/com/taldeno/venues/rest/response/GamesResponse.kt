/*
 * Reply of getGames, whose games GetGamesJob copies into Realm.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.Game

data class GamesResponse(val games: List<Game>)
