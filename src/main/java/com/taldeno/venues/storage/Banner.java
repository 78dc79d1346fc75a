/*
 * Realm model for one banner from the getVenueConfig reply, keyed by mobileBannerId.
 * getShowingTodayByRecent selects the banners that apply at the moment of the call: it compares
 * the epoch window with System.currentTimeMillis() and looks for today's weekday in dayVisibility.
 * Results belong to the Realm the caller passes.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Banner extends RealmObject {

    @Expose
    @PrimaryKey
    private Long mobileBannerId;
    @Expose
    private String thumbnailS3Key;
    @Expose
    private String externalLinkUrl;
    @Expose
    private String fullscreenS3Key;
    @Expose
    private Long timeCreatedAt;
    /**
     * The field name is both the Realm column and the JSON key matched, so renaming it changes
     * both.
     */
    @Expose
    private Long timeUpdateddAt;
    /**
     * In the showing-today query, startDateEpoch is inclusive and endDateEpoch is exclusive, both
     * in epoch millis.
     */
    @Expose
    private Long startDateEpoch;
    @Expose
    private Long endDateEpoch;
    /**
     * Matched with Realm's contains, which is case-sensitive by default. For example, "MON,WED"
     * matches on a Wednesday but "wed" does not.
     */
    @Expose
    private String dayVisibility;
    @Expose
    private Integer venueID;

    /**
     * Null when no row has this id.
     */
    public static Banner getById(long id, Realm realm) {
        return realm.where(Banner.class).equalTo("mobileBannerId", id).findFirst();
    }

    /**
     * Banners started and not yet ended (epoch millis) whose dayVisibility lists today's weekday
     * ("MON".."SUN"), newest timeCreatedAt first. Now and today are fixed when the query is made.
     */
    public static RealmResults<Banner> getShowingTodayByRecent(Realm realm) {
        // now is read once, so both window bounds and the weekday come from the same instant.
        long now = System.currentTimeMillis();
        // EEE with Locale.US gives a short English name such as Wed, upper-cased to WED whatever
        // the device language. The default time zone decides which day it is.
        String today = new SimpleDateFormat("EEE", Locale.US).format(new Date(now)).toUpperCase(Locale.US);
        // Example: with start 1000 and end 5000, now 1000 includes the banner but now 5000
        // excludes it.
        return realm.where(Banner.class)
                .lessThanOrEqualTo("startDateEpoch", now)
                .greaterThan("endDateEpoch", now)
                .contains("dayVisibility", today)
                .sort("timeCreatedAt", Sort.DESCENDING)
                .findAll();
    }

    public Long getMobileBannerId() {
        return mobileBannerId;
    }

    public void setMobileBannerId(Long mobileBannerId) {
        this.mobileBannerId = mobileBannerId;
    }

    public String getThumbnailS3Key() {
        return thumbnailS3Key;
    }

    public void setThumbnailS3Key(String thumbnailS3Key) {
        this.thumbnailS3Key = thumbnailS3Key;
    }

    public String getExternalLinkUrl() {
        return externalLinkUrl;
    }

    public void setExternalLinkUrl(String externalLinkUrl) {
        this.externalLinkUrl = externalLinkUrl;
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

    public Long getTimeUpdateddAt() {
        return timeUpdateddAt;
    }

    public void setTimeUpdateddAt(Long timeUpdateddAt) {
        this.timeUpdateddAt = timeUpdateddAt;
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

    public Integer getVenueID() {
        return venueID;
    }

    public void setVenueID(Integer venueID) {
        this.venueID = venueID;
    }

}
