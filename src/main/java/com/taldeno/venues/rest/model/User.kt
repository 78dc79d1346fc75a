/*
 * Gson model of one user's loyalty account: identity and membership ids, point balances, current
 * and next tier, and a last-updated time. Every property is nullable and starts as null, so a key
 * missing from the JSON leaves its property null, and readers must check each value before use.
 */
package com.taldeno.venues.rest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class User {

    @SerializedName("cmsplayerId")
    @Expose
    var cmsplayerId: String? = null

    @SerializedName("currentPointBalance")
    @Expose
    var currentPointBalance: Double? = null

    /**
     * Two balances are kept side by side, and both are Doubles even though the point totals below
     * are Ints.
     */
    @SerializedName("currentPointBalanceDollars")
    @Expose
    var currentPointBalanceDollars: Double? = null

    @SerializedName("digitalMemberCard")
    @Expose
    var digitalMemberCard: String? = null

    @SerializedName("firstName")
    @Expose
    var firstName: String? = null

    @SerializedName("lastName")
    @Expose
    var lastName: String? = null

    @SerializedName("nextTierLevel")
    @Expose
    var nextTierLevel: Int? = null

    @SerializedName("nextTierLevelText")
    @Expose
    var nextTierLevelText: String? = null

    @SerializedName("nextTierPointLevel")
    @Expose
    var nextTierPointLevel: Int? = null

    @SerializedName("playerAccountNum")
    @Expose
    var playerAccountNum: String? = null

    @SerializedName("pointsToQualify")
    @Expose
    var pointsToQualify: Int? = null

    @SerializedName("tierLevel")
    @Expose
    var tierLevel: Int? = null

    @SerializedName("tierLevelText")
    @Expose
    var tierLevelText: String? = null

    /**
     * Read as a Long with no unit or conversion applied here.
     */
    @SerializedName("timeLastUpdated")
    @Expose
    var timeLastUpdated: Long? = null

    @SerializedName("totalPoints")
    @Expose
    var totalPoints: Int? = null

    @SerializedName("userId")
    @Expose
    var userId: String? = null

    @SerializedName("venueId")
    @Expose
    var venueId: Int? = null

}
