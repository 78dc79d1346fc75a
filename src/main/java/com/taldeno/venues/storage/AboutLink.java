/*
 * Realm model for one about link, also filled directly from the getAboutItems reply.
 * mobileAboutItemId is its primary key, so there is one row per id. The static queries read
 * through the Realm the caller passes, and GetAboutItemsJob writes rows through the setters inside
 * a transaction.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

public class AboutLink extends RealmObject {

    /**
     * Set once by createObject in GetAboutItemsJob; Realm rejects changing the primary key of a
     * stored row.
     */
    @Expose
    @PrimaryKey
    private Long mobileAboutItemId;
    @Expose
    private String displayText;
    @Expose
    private String externalLinkUrl;
    @Expose
    private Long timeCreatedAt;

    /**
     * Null when no row has this id.
     */
    public static AboutLink getById(long id, Realm realm) {
        return realm.where(AboutLink.class).equalTo("mobileAboutItemId", id).findFirst();
    }

    /**
     * Newest timeCreatedAt first. Result is live and tied to the given Realm instance.
     */
    public static RealmResults<AboutLink> getAllSortedByRecent(Realm realm) {
        // Rows with a null timeCreatedAt still appear; where they fall in the order follows
        // Realm's handling of nulls when sorting.
        return realm.where(AboutLink.class).sort("timeCreatedAt", Sort.DESCENDING).findAll();
    }

    public Long getMobileAboutItemId() {
        return mobileAboutItemId;
    }

    public void setMobileAboutItemId(Long mobileAboutItemId) {
        this.mobileAboutItemId = mobileAboutItemId;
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

    public Long getTimeCreatedAt() {
        return timeCreatedAt;
    }

    public void setTimeCreatedAt(Long timeCreatedAt) {
        this.timeCreatedAt = timeCreatedAt;
    }

}
