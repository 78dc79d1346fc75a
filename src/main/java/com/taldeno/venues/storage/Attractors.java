/*
 * Realm model for one attractor from the getMyClub reply, keyed by mobileAttractorId. Besides a
 * display text and a link, each row holds thumbnail and fullscreen image keys, an epoch validity
 * window, a dayVisibility string and the sortKey that getAll orders by. getAll returns every row
 * and does not filter by the window, the day or the venue.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Attractors extends RealmObject {

    @Expose
    @PrimaryKey
    private Long mobileAttractorId;
    @Expose
    private String thumbnailS3Key;
    @Expose
    private String displayText;
    @Expose
    private String externalLinkUrl;
    @Expose
    private String attractorType;
    @Expose
    private String fullscreenS3Key;
    @Expose
    private Long timeCreatedAt;
    /**
     * startDateEpoch and endDateEpoch bound when the attractor applies. Banner's query treats its
     * fields of the same names as epoch millis.
     */
    @Expose
    private Long startDateEpoch;
    @Expose
    private Long endDateEpoch;
    /**
     * Held as one string, as in Banner, where the query looks for a weekday code such as MON
     * inside it.
     */
    @Expose
    private String dayVisibility;
    /**
     * A boxed Integer, so rows with a null sortKey still appear in getAll, placed by Realm's
     * handling of nulls.
     */
    @Expose
    private Integer sortKey;
    /**
     * Stored as received; no query here filters by it.
     */
    @Expose
    private Integer venueID;

    /**
     * Null when no row has this id.
     */
    public static Attractors getById(long id, Realm realm) {
        // Takes a primitive long, so a caller cannot pass a null id.
        return realm.where(Attractors.class).equalTo("mobileAttractorId", id).findFirst();
    }

    /**
     * Ordered by sortKey. Result is live and tied to the given Realm instance.
     */
    public static RealmResults<Attractors> getAll(Realm realm) {
        // Ascending by default, so sortKey 1 lists before sortKey 2.
        return realm.where(Attractors.class).sort("sortKey").findAll();
    }

    public Long getMobileAttractorId() {
        return mobileAttractorId;
    }

    public void setMobileAttractorId(Long mobileAttractorId) {
        this.mobileAttractorId = mobileAttractorId;
    }

    public String getThumbnailS3Key() {
        return thumbnailS3Key;
    }

    public void setThumbnailS3Key(String thumbnailS3Key) {
        this.thumbnailS3Key = thumbnailS3Key;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getExternalLinkUrl() {
        return externalLinkUrl;
    }

    public void setExternalLinkUrl(String externalLinkUrl) {
        this.externalLinkUrl = externalLinkUrl;
    }

    public String getAttractorType() {
        return attractorType;
    }

    public void setAttractorType(String attractorType) {
        this.attractorType = attractorType;
    }

    public String getFullscreenS3Key() {
        return fullscreenS3Key;
    }

    public void setFullscreenS3Key(String fullscreenS3Key) {
        this.fullscreenS3Key = fullscreenS3Key;
    }

    public Long getTimeCreatedAt() {
        return timeCreatedAt;
    }

    public void setTimeCreatedAt(Long timeCreatedAt) {
        this.timeCreatedAt = timeCreatedAt;
    }

    public Long getStartDateEpoch() {
        return startDateEpoch;
    }

    public void setStartDateEpoch(Long startDateEpoch) {
        this.startDateEpoch = startDateEpoch;
    }

    public Long getEndDateEpoch() {
        return endDateEpoch;
    }

    public void setEndDateEpoch(Long endDateEpoch) {
        this.endDateEpoch = endDateEpoch;
    }

    public String getDayVisibility() {
        return dayVisibility;
    }

    public void setDayVisibility(String dayVisibility) {
        this.dayVisibility = dayVisibility;
    }

    public Integer getSortKey() {
        return sortKey;
    }

    public void setSortKey(Integer sortKey) {
        this.sortKey = sortKey;
    }

    public Integer getVenueID() {
        return venueID;
    }

    public void setVenueID(Integer venueID) {
        this.venueID = venueID;
    }

}
