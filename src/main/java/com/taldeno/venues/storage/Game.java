/*
 * Realm model for one game, keyed by gameId, filled from getGames and stored by GetGamesJob.
 * getAll orders rows by sortKey. getPlayableCount returns rows, not a number: those whose
 * epochTimePlayableAt is set.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Game extends RealmObject {

    @Expose
    @PrimaryKey
    private Long gameId;
    @Expose
    private String name;
    @Expose
    private String prizeText;
    @Expose
    private String thumbnailUrl;
    /**
     * Kept as text; a value that Color.parseColor rejects needs a fallback such as
     * toColorOrDefault.
     */
    @Expose
    private String gameHexColor;
    /**
     * A boxed Long: null means no playable time, and such games are left out of getPlayableCount.
     */
    @Expose
    private Long epochTimePlayableAt;
    @Expose
    private Integer sortKey;

    /**
     * Null when no row has this id.
     */
    public static Game getById(long id, Realm realm) {
        return realm.where(Game.class).equalTo("gameId", id).findFirst();
    }

    /**
     * Ordered by sortKey. Result is live and tied to the given Realm instance.
     */
    public static RealmResults<Game> getAll(Realm realm) {
        // Ascending, so a game with sortKey 1 lists before one with sortKey 2.
        return realm.where(Game.class).sort("sortKey").findAll();
    }

    /**
     * Games that have a playable time; callers count those whose time has come.
     */
    public static RealmResults<Game> getPlayableCount(Realm realm) {
        // Checks isNotNull only, so a game whose playable time is still in the future also
        // matches. The size is therefore not yet the number of games playable now.
        return realm.where(Game.class).isNotNull("epochTimePlayableAt").findAll();
    }

    public Long getGameId() {
        return gameId;
    }

    public void setGameId(Long gameId) {
        this.gameId = gameId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrizeText() {
        return prizeText;
    }

    public void setPrizeText(String prizeText) {
        this.prizeText = prizeText;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getGameHexColor() {
        return gameHexColor;
    }

    public void setGameHexColor(String gameHexColor) {
        this.gameHexColor = gameHexColor;
    }

    public Long getEpochTimePlayableAt() {
        return epochTimePlayableAt;
    }

    public void setEpochTimePlayableAt(Long epochTimePlayableAt) {
        this.epochTimePlayableAt = epochTimePlayableAt;
    }

    public Integer getSortKey() {
        return sortKey;
    }

    public void setSortKey(Integer sortKey) {
        this.sortKey = sortKey;
    }

}
