/*
 * Replaces the stored Game rows with the games the server lists for the user in UserPref.userId.
 * onRun blocks on the call through the injected peService, then writes inside one transaction on
 * the default Realm, which use closes afterwards.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.Game
import io.realm.Realm

/**
 * One waiting copy at most, run one after another. Screens follow the stored games through Realm,
 * so no event is posted.
 */
class GetGamesJob : BaseJob(Params(JobPriority.HIGH).requireNetwork().singleInstanceBy("get-games").groupBy("get-games")) {

    override fun onRun() {
        Realm.getDefaultInstance().use { realm ->
            with(peService.getGames(UserPref.userId).execute()) {
                // Any non-2xx reply throws before the transaction, leaving the stored games
                // untouched.
                if (!isSuccessful) {
                    throw Exception()
                } else {
                    // A success with no body, such as a 204 gives, fails here before any write.
                    val resp = body()!!
                    realm.executeTransaction {
                        // Games the server no longer lists disappear; delete and re-add commit together.
                        realm.delete(Game::class.java)
                        // After the delete, the query can only match a gameId repeated earlier in
                        // this list. That row is reused, so a duplicate id never reaches
                        // createObject twice.
                        resp.games.forEach { game ->
                            val stored = realm.where(Game::class.java)
                                    .equalTo("gameId", game.gameId)
                                    .findFirst()
                                    ?: realm.createObject(Game::class.java, game.gameId)
                            with(stored) {
                                game.name?.let { name = it }
                                game.prizeText?.let { prizeText = it }
                                game.thumbnailUrl?.let { thumbnailUrl = it }
                                game.gameHexColor?.let { gameHexColor = it }
                                game.epochTimePlayableAt?.let { epochTimePlayableAt = it }
                                game.sortKey?.let { sortKey = it }
                            }
                            realm.copyToRealmOrUpdate(stored)
                        }
                    }
                }
            }
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}
}
