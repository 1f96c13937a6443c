/*
 * Declares the app's HTTP endpoints as a Retrofit interface; Retrofit generates the
 * implementation, and each method returns an RxJava Observable that performs the request when it
 * is subscribed to. Most endpoints are GET requests whose arguments become URL query parameters
 * resolved against the base URL of the Retrofit instance. Four target absolute URLs, and a few
 * send a form, JSON or multipart body. The return type decides the parsing: ResponseBody hands raw
 * bytes to the caller, and a model type goes through the Retrofit converter. Response wrappers
 * expose the HTTP status and emit non-2xx replies as values, where plain body types would signal
 * an error.
 */
package com.evriria.shared.network

import com.evriria.app.admin.ReportedMessage
import com.evriria.app.admin.data.ReportedEvent
import com.evriria.app.discuss.model.DiscussionData
import com.evriria.app.event.model.ExchangeRate
import com.evriria.app.messages.model.ChatThread
import com.evriria.app.profile.data.ProfileModel
import com.evriria.app.reward.release.PaymentRequestWrapper
import com.evriria.app.unused.EventData
import com.evriria.app.unused.PrivateMessageData
import com.evriria.shared.location.LocationRequestWrapper

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {

    /**
     * The static Content-Type header is added to the request unchanged; a GET carries no body, so
     * nothing here is encoded as JSON.
     */
    @Headers("Content-Type: application/json")
    @GET("addEventAsFavorite")
    fun addEventAsFavorite(@Query("eventId") eventId: String): Observable<ResponseBody>

    /**
     * Form encoding puts username and password in the request body as
     * application/x-www-form-urlencoded fields, not in the URL; refreshToken sends the same two
     * fields to the same endpoint.
     */
    @FormUrlEncoded
    @POST("authenticate")
    fun authenticateUser(@Field("username") username: String, @Field("password") password: String): Observable<ResponseBody>

    /**
     * Query parameters follow declaration order, so eventId 7, userId 3 and key k give
     * banEvent?eventId=7&userId=3&securityKey=k.
     */
    @Headers("Content-Type: application/json")
    @GET("banEvent")
    fun banEvent(@Query("eventId") eventId: String, @Query("userId") userId: String, @Query("securityKey") securityKey: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("banMessage")
    fun banMessage(@Query("messageId") messageId: String, @Query("userId") userId: String, @Query("securityKey") securityKey: String): Observable<ResponseBody>

    /**
     * The Int and Boolean arguments are sent as their string forms, so 30 days with no permanent
     * ban gives banExpirationDays=30&permanentBan=false.
     */
    @Headers("Content-Type: application/json")
    @GET("banUser")
    fun banUser(@Query("userId") userId: String, @Query("banExpirationDays") banExpirationDays: Int, @Query("permanentBan") permanentBan: Boolean, @Query("adminId") adminId: String, @Query("securityKey") securityKey: String): Observable<ResponseBody>

    /**
     * The Kotlin parameter voteCount is sent under the query name vote; Response<Void> drops any
     * reply body and keeps only the status and headers.
     */
    @Headers("Content-Type: application/json")
    @GET("insertVote")
    fun changeMessageVote(@Query("messageId") messageId: String, @Query("voteDate") voteDate: String, @Query("vote") voteCount: String): Observable<Response<Void>>

    /**
     * The path variable is substituted into the route, so eventId 42 and time t give
     * newDiscussionMessageForId/42/?timeStamp=t, with the trailing slash kept.
     */
    @Headers("Content-Type: application/json")
    @GET("newDiscussionMessageForId/{event_id}/")
    fun checkMessages(@Path("event_id") eventId: Long, @Query("timeStamp") lastCheckedTime: String): Observable<ResponseBody>

    /**
     * eventIds goes out as a single query value, URL-encoded by Retrofit, so several ids reach the
     * server only in whatever joined form the caller builds.
     */
    @Headers("Content-Type: application/json")
    @GET("getPrivateMessagesForEventsAfterTimestamp")
    fun checkPrivateMessages(@Query("eventIds") eventIds: String, @Query("timeStamp") lastCheckedTime: String): Observable<ResponseBody>

    /**
     * An absolute URL in the annotation replaces the base URL, but the request still runs on the
     * client of whichever Retrofit instance created this service.
     */
    @Headers("Content-Type: application/json")
    @GET("https://api.duckduckgo.com/?q=whats+my+ip&format=json")
    fun checkTor(): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("collectReward")
    fun collectReward(@Query("paymentId") paymentId: String, @Query("publicBitcoinKey") publicBitcoinKey: String): Observable<ResponseBody>

    /**
     * All fourteen values are strings placed in the query string, so numbers such as latitude or
     * bountyAmount arrive in whatever format the caller produced; the reply is converted into
     * EventData.
     */
    @Headers("Content-Type: application/json")
    @GET("newEvent")
    fun createEvent(@Query("eventCreator") eventCreator: String, @Query("eventType") eventType: String, @Query("latitude") latitude: String, @Query("longitude") longitude: String,
                    @Query("streetAddress") streetAddress: String, @Query("city") city: String, @Query("state") state: String, @Query("zip") zip: String,
                    @Query("eventTimestamp") eventTimestamp: String, @Query("description") description: String, @Query("bountyAmount") bountyAmount: String, @Query("userPublicKey") userPublicKey: String, @Query("eventExpirationTimestamp") eventExpirationTimestamp: String, @Query("transactionId") transactionId: String): Observable<EventData>

    @Headers("Content-Type: application/json")
    @GET("newuser")
    fun createNewUser(@Query("uniqueDevId") uniqueDevId: String, @Query("bountyAppKey") bountyAppKey: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("deletePrivateMessagesThreadForUser")
    fun deleteChatThread(@Query("receiverId") receiverId: String): Observable<Response<Void>>

    /**
     * The annotation URL already carries one query parameter, so Retrofit appends the rest after
     * it: ...json?sensor=true&key=K&latlng=L. fetchLatLngFromAddress differs only in sending
     * address instead of latlng.
     */
    @Headers("Content-Type: application/json")
    @GET("https://maps.googleapis.com/maps/api/geocode/json?sensor=true")
    fun fetchAddressFromLatLng(@Query("key") key: String, @Query("latlng") latLng: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("https://maps.googleapis.com/maps/api/geocode/json?sensor=true")
    fun fetchLatLngFromAddress(@Query("key") key: String, @Query("address") address: String): Observable<ResponseBody>

    /**
     * Both fetchProfile overloads use the same path; this one adds no query parameter, and the
     * next one adds userId.
     */
    @Headers("Content-Type: application/json")
    @GET("userProfle")
    fun fetchProfile(): Observable<ProfileModel>

    @Headers("Content-Type: application/json")
    @GET("userProfle")
    fun fetchProfile(@Query("userId") userId: String): Observable<ProfileModel>

    @Headers("Content-Type: application/json")
    @GET("getDiscussionsForEvents")
    fun fetchPublicMessages(@Query("eventIds") eventIds: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getUnexpiredEvents")
    fun fetchUnexpiredEvents(): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("checkUserCreatedFreeEvent")
    fun fetchUserCreatedEvents(): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getPrivateMessagesForUser")
    fun getAllPrivateMessagesForUser(): Observable<ResponseBody>

    /**
     * Paged listing: offset is sent in the query, and the reply is converted straight into a List
     * of the same ReportedEvent type that getReportedEvents returns.
     */
    @Headers("Content-Type: application/json")
    @GET("getAllRecordsForManualRefund")
    fun getAllRecordsForManualRefund(@Query("offset") offset: Int): Observable<List<ReportedEvent>>

    /**
     * The reply is converted into a List of ChatThread, the same element type getPrivateThreads
     * returns; offset selects the page.
     */
    @Headers("Content-Type: application/json")
    @GET("getPrivateMessagesThreadForUser")
    fun getChatMessages(@Query("receiverId") receiverId: String, @Query("offset") offset: Int): Observable<List<ChatThread>>

    @Headers("Content-Type: application/json")
    @GET("getEventById")
    fun getEventById(@Query("eventId") eventId: String): Observable<EventData>

    /**
     * Absolute URL outside the base URL; the JSON reply is converted into ExchangeRate.
     */
    @Headers("Content-Type: application/json")
    @GET("https://api.coindesk.com/v1/bpi/currentprice.json")
    fun getExchangeRate(): Observable<ExchangeRate>

    /**
     * Example: coordinates 40.7 and -74.0, radius 5 and offset 20 give
     * getLatestEvents?latitude=40.7&longitude=-74.0&radius=5&offset=20. getNearByEvents and
     * getPopularEvents take the same four parameters, while getListEvents and getMapEvents omit
     * offset.
     */
    @Headers("Content-Type: application/json")
    @GET("getLatestEvents")
    fun getLatestEvents(@Query("latitude") latitude: String, @Query("longitude") longitude: String, @Query("radius") radius: String, @Query("offset") offset: Int): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getEvents")
    fun getListEvents(@Query("latitude") latitude: String, @Query("longitude") longitude: String, @Query("radius") radius: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getEventsForMap")
    fun getMapEvents(@Query("latitude") latitude: String, @Query("longitude") longitude: String, @Query("radius") radius: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getMeData")
    fun getMeItems(): Observable<ResponseBody>

    /**
     * Takes the same two parameters as checkPrivateMessages but queries the discussion route.
     */
    @Headers("Content-Type: application/json")
    @GET("getDiscussionMessagesAfterTimestamp")
    fun getMessages(@Query("eventIds") eventIds: String, @Query("timeStamp") lastCheckedTime: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getNearbyEvents")
    fun getNearByEvents(@Query("latitude") latitude: String, @Query("longitude") longitude: String, @Query("radius") radius: String, @Query("offset") offset: Int): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getPopularEvents")
    fun getPopularEvents(@Query("latitude") latitude: String, @Query("longitude") longitude: String, @Query("radius") radius: String, @Query("offset") offset: Int): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("getPrivateMessageThreadsListingForUser")
    fun getPrivateThreads(): Observable<List<ChatThread>>

    @Headers("Content-Type: application/json")
    @GET("getReportedEvents")
    fun getReportedEvents(@Query("offset") offset: Int): Observable<List<ReportedEvent>>

    @Headers("Content-Type: application/json")
    @GET("getReportedMessages")
    fun getReportedMessages(@Query("offset") offset: Int): Observable<List<ReportedMessage>>

    /**
     * The reply is converted into ProfileModel, the same model fetchProfile returns.
     */
    @Headers("Content-Type: application/json")
    @GET("newuserRegistered")
    fun getUserWithToken(@Query("oneTimeToken") oneTimeToken: String, @Query("uniqueDevId") uniqueDevId: String, @Query("bountyAppKey") bountyAppKey: String): Observable<ProfileModel>

    /**
     * The wrapper object is serialized by the Retrofit converter into the POST body;
     * Response<ResponseBody> keeps both the status and the raw reply.
     */
    @Headers("Content-Type: application/json")
    @POST("provideUserProximity")
    fun provideProximity(@Body locationRequestWrapper: LocationRequestWrapper): Observable<Response<ResponseBody>>

    /**
     * The Long arguments are sent as decimal strings, and the time is sent under the lowercase
     * name locationtimestamp.
     */
    @Headers("Content-Type: application/json")
    @GET("provideUserProximityUpdated")
    fun provideUserProximity(@Query("eventRelevance") eventRelevance: String, @Query("eventId") eventId: Long, @Query("locationtimestamp") time: Long): Observable<Response<ResponseBody>>

    @FormUrlEncoded
    @POST("authenticate")
    fun refreshToken(@Field("username") username: String, @Field("password") password: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("successfulManualRefundForEvent")
    fun refundManually(@Query("eventId") eventId: String, @Query("userId") userId: String, @Query("securityKey") securityKey: String): Observable<ResponseBody>

    /**
     * The wrapper is serialized into the POST body by the Retrofit converter, and the raw reply is
     * returned unparsed.
     */
    @Headers("Content-Type: application/json")
    @POST("releaseReward")
    fun releaseRewards(@Body paymentRequestWrapper: PaymentRequestWrapper): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("removeBanFromEvent")
    fun removeBanFromEvent(@Query("eventId") eventId: String, @Query("userId") userId: String, @Query("securityKey") securityKey: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("removeBanFromMessage")
    fun removeBanFromMessage(@Query("messageId") messageId: String, @Query("userId") userId: String, @Query("securityKey") securityKey: String): Observable<ResponseBody>

    /**
     * The route string is matched by the server exactly as written, including the lowercase u in
     * removeBanFromuser, independent of the method name.
     */
    @Headers("Content-Type: application/json")
    @GET("removeBanFromuser")
    fun removeBanFromUser(@Query("userId") userId: String, @Query("adminId") adminId: String, @Query("securityKey") securityKey: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("removeEventAsFavorite")
    fun removeEventAsFavorite(@Query("eventId") eventId: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("reportEvent")
    fun reportEvent(@Query("eventId") eventId: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("reportMessage")
    fun reportMessage(@Query("messageId") messageId: String): Observable<Response<Void>>

    @Headers("Content-Type: application/json")
    @GET("requestForPrivateMessages")
    fun requestForPrivateMessages(@Query("receiverId") receiverId: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("requestActionForPrivateMessages")
    fun respondToMessageRequest(@Query("requestAction") action: String, @Query("receiverId") receiverId: String): Observable<Response<Void>>

    /**
     * The trailing slash is part of the route, and the feedback text travels URL-encoded in the
     * query string.
     */
    @Headers("Content-Type: application/json")
    @GET("insertFeedback/")
    fun sendFeedback(@Query("message") message: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("insertDiscussionMessage")
    fun sendMessage(@Query("discussionMessage") message: String, @Query("userId") userId: String, @Query("securityKey") securityKey: String): Observable<DiscussionData>

    /**
     * sendPrivateChatMessage and sendPrivateMessage call the same route with the same query names;
     * they differ in the type of parentMessageId (an Int here, sent as its decimal string) and in
     * the model the reply is converted into.
     */
    @Headers("Content-Type: application/json")
    @GET("insertPrivateMessageUpdated")
    fun sendPrivateChatMessage(@Query("eventId") eventId: String, @Query("messageContent") messageContent: String, @Query("replyToUserId") replyToUserId: String, @Query("parentMessageId") parentMessageId: Int): Observable<ChatThread>

    @Headers("Content-Type: application/json")
    @GET("insertPrivateMessageUpdated")
    fun sendPrivateMessage(@Query("eventId") eventId: String, @Query("messageContent") messageContent: String, @Query("replyToUserId") replyToUserId: String, @Query("parentMessageId") parentMessageId: String): Observable<PrivateMessageData>

    /**
     * The four flags are sent as given, so callers choose their string form.
     */
    @Headers("Content-Type: application/json")
    @GET("toggleGranularNotifications")
    fun toggleGranularNotifications(@Query("eventNotification") eventNotification: String, @Query("privateNotification") privateNotification: String,
        @Query("publicNotification") publicNotification: String, @Query("bountyNotification") bountyNotification: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("toggleUserNotifications")
    fun toggleUserNotifications(@Query("state") state: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET("updateRegisteredUserInfo")
    fun updateProfile(@Query("name") name: String, @Query("url") url: String): Observable<Response<Void>>

    @POST
    fun uploadPhoto(@Body body: RequestBody, @Url url: String): Observable<Response<Void>>

    @Multipart
    @POST
    fun uploadPhoto(@Part("userId") userId: RequestBody, @Part("securityKey") securityKey: RequestBody, @Part filePart: MultipartBody.Part, @Url url: String): Observable<Response<Void>>


}
