/*
 * Realm model for one flash message, keyed by flashMessageId and filled straight from
 * getFlashMessageHistory. The two Boolean flags, seen and dismissed, drive the queries. The unseen
 * query keeps rows where neither flag is true, the undismissed query keeps rows not dismissed, and
 * countAllUnseen returns the unseen list. Each flag has two accessor pairs over one field.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

public class FlashMessage extends RealmObject {

    @Expose
    @PrimaryKey
    private Long flashMessageId;
    @Expose
    private String userID;
    @Expose
    private Integer venueID;
    @Expose
    private String title;
    @Expose
    private String message;
    /**
     * No query here filters on expiryTime, so expired messages stay in all three results.
     */
    @Expose
    private Long expiryTime;
    @Expose
    private Long timeCreatedAt;
    /**
     * SerializedName maps the JSON key isSeen onto this field, so the JSON name and the Realm
     * column name differ.
     */
    @Expose
    @SerializedName("isSeen")
    private Boolean seen;
    /**
     * Mapped from isDismissed the same way; the queries use the Realm name dismissed.
     */
    @Expose
    @SerializedName("isDismissed")
    private Boolean dismissed;

    /**
     * Null when no message has this id.
     */
    public static FlashMessage getById(Realm realm, Long id) {
        // Takes the Realm first and a boxed Long id, the reverse order of the other models'
        // getById.
        return realm.where(FlashMessage.class).equalTo("flashMessageId", id).findFirst();
    }

    /**
     * Messages neither seen nor dismissed, oldest timeCreatedAt first.
     */
    public static RealmResults<FlashMessage> getAllUnseenOrderByOldest(Realm realm) {
        // Uses notEqualTo true rather than equalTo false, so a null flag counts as not set. For
        // example, a message with seen null and dismissed false is included.
        return realm.where(FlashMessage.class).notEqualTo("seen", true).notEqualTo("dismissed", true)
                .sort("timeCreatedAt").findAll();
    }

    /**
     * Messages not dismissed, newest timeCreatedAt first.
     */
    public static RealmResults<FlashMessage> getAllUndismissedOrderByRecent(Realm realm) {
        // A seen message still appears here as long as it is not dismissed. The list is newest
        // first, the reverse of the unseen list.
        return realm.where(FlashMessage.class).notEqualTo("dismissed", true)
                .sort("timeCreatedAt", Sort.DESCENDING).findAll();
    }

    /**
     * The unseen, undismissed messages; the count is the size of the live result.
     */
    public static RealmResults<FlashMessage> countAllUnseen(Realm realm) {
        // Shares the unseen query, so its rows and order match getAllUnseenOrderByOldest exactly.
        return getAllUnseenOrderByOldest(realm);
    }

    public Long getFlashMessageId() {
        return flashMessageId;
    }

    public void setFlashMessageId(Long flashMessageId) {
        this.flashMessageId = flashMessageId;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Integer getVenueID() {
        return venueID;
    }

    public void setVenueID(Integer venueID) {
        this.venueID = venueID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public Long getTimeCreatedAt() {
        return timeCreatedAt;
    }

    public void setTimeCreatedAt(Long timeCreatedAt) {
        this.timeCreatedAt = timeCreatedAt;
    }

    public Boolean getSeen() {
        return seen;
    }

    public void setSeen(Boolean seen) {
        this.seen = seen;
    }

    /**
     * Same stored field as getSeen(), named as in the JSON ("isSeen").
     */
    public Boolean getIsSeen() {
        return seen;
    }

    public void setIsSeen(Boolean seen) {
        this.seen = seen;
    }

    public Boolean getDismissed() {
        return dismissed;
    }

    public void setDismissed(Boolean dismissed) {
        this.dismissed = dismissed;
    }

    /**
     * Same stored field as getDismissed(), named as in the JSON ("isDismissed").
     */
    public Boolean getIsDismissed() {
        return dismissed;
    }

    public void setIsDismissed(Boolean dismissed) {
        this.dismissed = dismissed;
    }

}
