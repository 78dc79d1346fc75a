/*
 * Holds one promotion as a Realm-stored record that Gson fills from JSON. It carries a name, an
 * image, a type, drawing and entry counts, millisecond times, and four hex code strings for the
 * entry button and its text. Every field is @Expose, and only freeEntryEligible takes a JSON key
 * other than its field name. Promotions are keyed by promotionId, and getAll returns every stored
 * one in no set order. Setters on a managed instance change the stored row and need a write
 * transaction.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class Promotion extends RealmObject {

    /**
     * Realm primary key: one stored Promotion per id. DataJobsTest finds 701 and 702 after
     * GetPromotionsJob runs.
     */
    @Expose
    @PrimaryKey
    private Long promotionId;
    @Expose
    private String promotionName;
    @Expose
    private String imageUrl;
    @Expose
    private String wrapperHexCode;
    @Expose
    private String promotionType;
    /**
     * The boxed Long and Integer fields hold null when the JSON leaves them out, so a caller that
     * unboxes one must check for null first.
     */
    @Expose
    private Long nextDrawingDate;
    @Expose
    private Integer earnedEntriesForNextDrawingDate;
    @Expose
    private Integer entriesInLastDrawing;
    /**
     * Gson maps the JSON key isFreeEntryEligible onto this field, while Realm still knows the
     * column as freeEntryEligible, which is the name a Realm query must use.
     */
    @Expose
    @SerializedName("isFreeEntryEligible")
    private Boolean freeEntryEligible;
    @Expose
    private Long promotionStartMillis;
    @Expose
    private Long promotionEndMillis;
    @Expose
    private Long lastAwardedFreeEntryMillis;
    @Expose
    private Long nextAwardedFreeEntryMillis;
    /**
     * These four strings come in pairs: button and text for an entry that is available, then
     * button and text for an entry that is claimed.
     */
    @Expose
    private String entryAvailableButtonHexCode;
    @Expose
    private String entryAvailableTextHexCode;
    @Expose
    private String entryClaimedButtonHexCode;
    @Expose
    private String entryClaimedTextHexCode;

    /**
     * Result is live and tied to the given Realm instance.
     */
    public static RealmResults<Promotion> getAll(Realm realm) {
        // No filter or sort is applied, so the order is Realm's own; DataJobsTest compares the ids
        // as a set.
        return realm.where(Promotion.class).findAll();
    }

    public Long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(Long promotionId) {
        this.promotionId = promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWrapperHexCode() {
        return wrapperHexCode;
    }

    public void setWrapperHexCode(String wrapperHexCode) {
        this.wrapperHexCode = wrapperHexCode;
    }

    public String getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(String promotionType) {
        this.promotionType = promotionType;
    }

    public Long getNextDrawingDate() {
        return nextDrawingDate;
    }

    public void setNextDrawingDate(Long nextDrawingDate) {
        this.nextDrawingDate = nextDrawingDate;
    }

    public Integer getEarnedEntriesForNextDrawingDate() {
        return earnedEntriesForNextDrawingDate;
    }

    public void setEarnedEntriesForNextDrawingDate(Integer earnedEntriesForNextDrawingDate) {
        this.earnedEntriesForNextDrawingDate = earnedEntriesForNextDrawingDate;
    }

    public Integer getEntriesInLastDrawing() {
        return entriesInLastDrawing;
    }

    public void setEntriesInLastDrawing(Integer entriesInLastDrawing) {
        this.entriesInLastDrawing = entriesInLastDrawing;
    }

    /**
     * Named as in the JSON ("isFreeEntryEligible").
     */
    public Boolean getIsFreeEntryEligible() {
        // From Kotlin this getter reads as the property isFreeEntryEligible, which DataJobsTest
        // uses: promotion 701 gives true and 702 gives false.
        return freeEntryEligible;
    }

    /**
     * Takes a boxed Boolean, so passing null leaves the flag unset rather than false.
     */
    public void setIsFreeEntryEligible(Boolean freeEntryEligible) {
        this.freeEntryEligible = freeEntryEligible;
    }

    public Long getPromotionStartMillis() {
        return promotionStartMillis;
    }

    public void setPromotionStartMillis(Long promotionStartMillis) {
        this.promotionStartMillis = promotionStartMillis;
    }

    public Long getPromotionEndMillis() {
        return promotionEndMillis;
    }

    public void setPromotionEndMillis(Long promotionEndMillis) {
        this.promotionEndMillis = promotionEndMillis;
    }

    public Long getLastAwardedFreeEntryMillis() {
        return lastAwardedFreeEntryMillis;
    }

    public void setLastAwardedFreeEntryMillis(Long lastAwardedFreeEntryMillis) {
        this.lastAwardedFreeEntryMillis = lastAwardedFreeEntryMillis;
    }

    public Long getNextAwardedFreeEntryMillis() {
        return nextAwardedFreeEntryMillis;
    }

    public void setNextAwardedFreeEntryMillis(Long nextAwardedFreeEntryMillis) {
        this.nextAwardedFreeEntryMillis = nextAwardedFreeEntryMillis;
    }

    public String getEntryAvailableButtonHexCode() {
        return entryAvailableButtonHexCode;
    }

    public void setEntryAvailableButtonHexCode(String entryAvailableButtonHexCode) {
        this.entryAvailableButtonHexCode = entryAvailableButtonHexCode;
    }

    public String getEntryAvailableTextHexCode() {
        return entryAvailableTextHexCode;
    }

    public void setEntryAvailableTextHexCode(String entryAvailableTextHexCode) {
        this.entryAvailableTextHexCode = entryAvailableTextHexCode;
    }

    public String getEntryClaimedButtonHexCode() {
        return entryClaimedButtonHexCode;
    }

    public void setEntryClaimedButtonHexCode(String entryClaimedButtonHexCode) {
        this.entryClaimedButtonHexCode = entryClaimedButtonHexCode;
    }

    public String getEntryClaimedTextHexCode() {
        return entryClaimedTextHexCode;
    }

    public void setEntryClaimedTextHexCode(String entryClaimedTextHexCode) {
        this.entryClaimedTextHexCode = entryClaimedTextHexCode;
    }

}
