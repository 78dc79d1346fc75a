/*
 * Holds one offer as a Realm-stored record whose fields Gson fills from JSON. Every field is
 * marked @Expose, so a Gson set to honour that annotation reads and writes all of them.
 * DataJobsTest shows that GetOffersJob stores one Offers per offer id and that a failed fetch
 * stores none. On an instance Realm manages, the getters and setters read and write the stored
 * row, so setters must then run inside a write transaction.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Offers extends RealmObject {

    /**
     * Realm primary key: at most one stored Offers per id, and the id can't be changed once the
     * object is managed.
     */
    @Expose
    @PrimaryKey
    private Long playerOfferId;
    @Expose
    private String thumbnailImgUrl;
    @Expose
    private String titleText;
    @Expose
    private String displayText;
    @Expose
    private String qrCodeImgUrl;
    @Expose
    private String fullscreenImgUrl;
    @Expose
    private String wrapperHexCode;
    /**
     * The three flags are boxed, so an offer whose JSON leaves one out holds null rather than
     * false.
     */
    @Expose
    private Boolean expired;
    @Expose
    private Boolean redeemed;
    @Expose
    private Boolean redeemWithTouch;

    /**
     * Result is live and tied to the given Realm instance.
     */
    public static RealmResults<Offers> getAll(Realm realm) {
        // The result is neither filtered nor sorted, so a caller that needs an order must sort it;
        // DataJobsTest compares the ids as a set.
        return realm.where(Offers.class).findAll();
    }

    public Long getPlayerOfferId() {
        return playerOfferId;
    }

    public void setPlayerOfferId(Long playerOfferId) {
        this.playerOfferId = playerOfferId;
    }

    public String getThumbnailImgUrl() {
        return thumbnailImgUrl;
    }

    public void setThumbnailImgUrl(String thumbnailImgUrl) {
        this.thumbnailImgUrl = thumbnailImgUrl;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getQrCodeImgUrl() {
        return qrCodeImgUrl;
    }

    public void setQrCodeImgUrl(String qrCodeImgUrl) {
        this.qrCodeImgUrl = qrCodeImgUrl;
    }

    public String getFullscreenImgUrl() {
        return fullscreenImgUrl;
    }

    public void setFullscreenImgUrl(String fullscreenImgUrl) {
        this.fullscreenImgUrl = fullscreenImgUrl;
    }

    public String getWrapperHexCode() {
        return wrapperHexCode;
    }

    public void setWrapperHexCode(String wrapperHexCode) {
        this.wrapperHexCode = wrapperHexCode;
    }

    public Boolean getExpired() {
        return expired;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public Boolean getRedeemed() {
        return redeemed;
    }

    public void setRedeemed(Boolean redeemed) {
        this.redeemed = redeemed;
    }

    public Boolean getRedeemWithTouch() {
        return redeemWithTouch;
    }

    public void setRedeemWithTouch(Boolean redeemWithTouch) {
        this.redeemWithTouch = redeemWithTouch;
    }

}
