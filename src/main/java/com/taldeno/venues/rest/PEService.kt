/*
 * Lists the Retrofit endpoints the app uses. Each method only builds a Call, which callers run
 * themselves, as the jobs do with a blocking execute(). Paths are relative to the Retrofit
 * instance's base URL. User routes take the userId string as a path segment and venue routes take
 * an Int venue id, and callers judge the Call<Unit> ones by status alone.
 */
package com.taldeno.venues.rest

import com.taldeno.venues.BuildConfig
import com.taldeno.venues.rest.request.CompleteGameRequestBody
import com.taldeno.venues.rest.request.RegisterAppStateBody
import com.taldeno.venues.rest.request.RegisterDeviceBody
import com.taldeno.venues.rest.request.SendSmsUserRequestBody
import com.taldeno.venues.rest.request.VerifyPhoneNumberRequestBody
import com.taldeno.venues.rest.request.VerifySmsSignUpRequestBody
import com.taldeno.venues.rest.response.AboutItemsResponse
import com.taldeno.venues.rest.response.FlashMessageHistoryResponse
import com.taldeno.venues.rest.response.GamesResponse
import com.taldeno.venues.rest.response.GeofencesResponse
import com.taldeno.venues.rest.response.GetGameResponse
import com.taldeno.venues.rest.response.MyClubResponse
import com.taldeno.venues.rest.response.OffersResponse
import com.taldeno.venues.rest.response.PromotionsResponse
import com.taldeno.venues.rest.response.UserProfileResponse
import com.taldeno.venues.rest.response.VenueConfigResponse
import com.taldeno.venues.rest.response.VenueThemeResponse
import com.taldeno.venues.rest.response.VerifyPhoneNumberResponseBody
import com.taldeno.venues.rest.response.VerifySmsSignUpResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface PEService {

    /**
     * Checks a mobile number against the venue. Both flags in the reply are nullable, so a flag
     * missing from the reply reads as null.
     */
    @POST("signup/verify-mobile")
    fun signupVerifyMobileNumber(@Body body: VerifyPhoneNumberRequestBody): Call<VerifyPhoneNumberResponseBody>

    /** 200: SMS sent; 204: the member number does not match the mobile number. */
    @POST("signup/send-sms")
    fun signupSendSms(@Body body: SendSmsUserRequestBody): Call<Unit>

    /** 200: code accepted, with the user's ids; 204: wrong code. */
    @POST("signup/verify-sms")
    fun signupVerifySms(@Body body: VerifySmsSignUpRequestBody): Call<VerifySmsSignUpResponseBody>

    /**
     * The reply's user is nullable, so a reply without a profile must be handled.
     */
    @GET("users/{userId}/profile")
    fun getUserProfile(@Path("userId") userId: String): Call<UserProfileResponse>

    @GET("users/{userId}/venue-config")
    fun getVenueConfig(@Path("userId") userId: String): Call<VenueConfigResponse>

    @GET("venues/{venueId}/theme")
    fun getVenueTheme(@Path("venueId") venueId: Int): Call<VenueThemeResponse>

    /**
     * A property instead of a function: the venue id is built into the path from BuildConfig, so
     * no argument is passed. Each read of geofences asks Retrofit for a new Call.
     */
    @get:GET("venues/${BuildConfig.venueId}/geofences")
    val geofences: Call<GeofencesResponse>

    @GET("users/{userId}/messages")
    fun getFlashMessageHistory(@Path("userId") userId: String): Call<FlashMessageHistoryResponse>

    @PUT("users/{userId}/messages/{messageId}/seen")
    fun setFlashMessageSeen(@Path("userId") userId: String, @Path("messageId") messageId: Long): Call<Unit>

    /**
     * Same route shape as setFlashMessageSeen, ending in dismissed. SetNotificationDismissedJob
     * calls it and throws on a non-2xx reply.
     */
    @PUT("users/{userId}/messages/{messageId}/dismissed")
    fun setFlashMessageDismissed(@Path("userId") userId: String, @Path("messageId") messageId: Long): Call<Unit>

    @GET("users/{userId}/offers")
    fun getOffers(@Path("userId") userId: String): Call<OffersResponse>

    @GET("users/{userId}/club")
    fun getMyClub(@Path("userId") userId: String): Call<MyClubResponse>

    @GET("users/{userId}/promotions")
    fun getPromotions(@Path("userId") userId: String): Call<PromotionsResponse>

    @GET("users/{userId}/games")
    fun getGames(@Path("userId") userId: String): Call<GamesResponse>

    /**
     * gameId is a String path value here but a Long in completeGame.
     */
    @GET("users/{userId}/games/{gameId}")
    fun getGame(@Path("userId") userId: String, @Path("gameId") gameId: String): Call<GetGameResponse>

    /**
     * The body carries the game token, the finish result, the selections and the finish time in
     * epoch form.
     */
    @POST("users/{userId}/games/{gameId}/complete")
    fun completeGame(@Path("userId") userId: String, @Path("gameId") gameId: Long, @Body body: CompleteGameRequestBody): Call<Unit>

    /**
     * Takes an Int venue id; GetAboutItemsJob passes BuildConfig.venueId.
     */
    @GET("venues/{venueId}/about")
    fun getAboutItems(@Path("venueId") venueId: Int): Call<AboutItemsResponse>

    @POST("users/{userId}/app-state")
    fun registerAppState(@Path("userId") userId: String, @Body body: RegisterAppStateBody): Call<Unit>

    /**
     * Posts a device token with its delivery type and venue id.
     */
    @POST("users/{userId}/device")
    fun registerNotificationToken(@Path("userId") userId: String, @Body body: RegisterDeviceBody): Call<Unit>
}
