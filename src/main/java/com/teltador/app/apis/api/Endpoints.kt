/*
 * Declares the Retrofit calls the app makes to the Teltador API, each a suspend function whose
 * body and result types come from the Request and Response holders. Every call passes through
 * TeltadorInterceptor, which adds a fixed User-Agent and JSON Accept and Content-Type headers,
 * strips the GTH headers, retries once on an IOException and passes on any other error raised
 * while proceeding as an IOException. The interceptor replaces Teltador.baseUrl in each URL with
 * the chosen service's base plus a version segment. For example, baseUrl + "settings" becomes
 * baseUrl + "v3.2/settings", while baseUrl + "meetingType/basic" with GTH-Micro-Service: meeting
 * becomes baseUrl + "meeting/v1/meetingType/basic".
 */
package com.teltador.app.apis.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each method's GTH-Authenticated header is read and stripped by TeltadorInterceptor. Only "true"
 * adds the bearer token. GTH-Micro-Service selects the service base path, and methods without it
 * go to the monolith API.
 */
interface Endpoints {

    /**
     * If setAccessToken has not been called yet, the interceptor sends this and every other
     * authenticated call with no Authorization header at all.
     */
    @POST("oauth/logout")
    @Headers("GTH-Authenticated: true")
    suspend fun logout(@Body body: Request.LogoutBody)

    /**
     * This exchanges a server auth code for a Teltador token. No access token exists yet, so the
     * call is sent unauthenticated.
     */
    @GET("oauth/callback/mobile")
    @Headers("GTH-Authenticated: false")
    suspend fun oauthCallback(
        @Query("code") serverAuthCode: String,
    ): Response.TeltadorToken

    /**
     * Sent without a bearer token; any token obtained here reaches later calls only once it is
     * passed to TeltadorInterceptor.setAccessToken.
     */
    @POST("oauth/token")
    @Headers("GTH-Authenticated: false")
    suspend fun refreshToken(@Body body: Request.RefreshTokenBody): Response.RefreshTokenResult

    /**
     * Retrofit rejects a null path value, so a null analyticsId throws before any request is sent,
     * even though the type allows it; the Unit result means the response body is ignored.
     */
    @GET("profile/analytics/{analyticsId}")
    @Headers("GTH-Authenticated: true")
    suspend fun sentProfileAnalytics(
        @Path("analyticsId") analyticsId: String?
    )

    // Settings
    @GET("settings")
    @Headers("GTH-Authenticated: true")
    suspend fun getSettings(): Response.Settings

    /**
     * Retrofit URL-encodes the setting name as one path segment, so a slash in it is sent as %2F
     * rather than adding a level.
     */
    @PUT("settings/{settingName}")
    @Headers("GTH-Authenticated: true")
    suspend fun setSettings(
        @Path("settingName") settingName: String,
        @Body body: Request.SettingsEditBody
    )

    /**
     * Takes a body even though the path is fixed, so what gets refreshed is chosen by the body's
     * fields.
     */
    @POST("settings/refresh")
    @Headers("GTH-Authenticated: true")
    suspend fun settingsRefresh(@Body body: Request.SettingsRefresh)

    // Profile
    @PUT("profile")
    @Headers("GTH-Authenticated: true")
    suspend fun putProfile(@Body body: Request.PutProfileBody)

    // Notifications
    @PUT("presence")
    @Headers("GTH-Authenticated: true")
    suspend fun registerPresence(@Body body: Request.PresenceBody)

    /**
     * Paired with deleteRegistrationToken on the same path and body type: POST adds the token and
     * DELETE removes it.
     */
    @POST("users/messaging")
    @Headers("GTH-Authenticated: true")
    suspend fun setRegistrationToken(@Body body: Request.RegistrationTokenBody)

    /**
     * Retrofit's plain DELETE annotation cannot carry a body, so the generic HTTP form with
     * hasBody = true is used to send PresenceBody.
     */
    @HTTP(method = "DELETE", path = "presence", hasBody = true)
    @Headers("GTH-Authenticated: true")
    suspend fun removePresence(@Body body: Request.PresenceBody)

    /**
     * Same DELETE-with-body form as removePresence, needed because the token to remove travels in
     * the body.
     */
    @HTTP(method = "DELETE", path = "users/messaging", hasBody = true)
    @Headers("GTH-Authenticated: true")
    suspend fun deleteRegistrationToken(@Body body: Request.RegistrationTokenBody)

    // Conversations
    @GET("conversations")
    @Headers("GTH-Authenticated: true")
    suspend fun conversations(
        @Query("format") format: String,
        @Query("threadIds") threadIds: List<String>
    ): Response.GetConversationsDataResponse

    // Overview Stats
    @GET("features/label/count")
    @Headers("GTH-Authenticated: true")
    suspend fun getLabelsCount(
        @Query("labelNames") labelNames: List<String>
    ): Response.GetLabelsCountResponse

    // Activity
    @GET("activity")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchLiveFeedActivities(
        @Query("from") from: Int,
        @Query("limit") limit: Int,
        @Query("types[]") types: List<String>?
    ): Response.FetchLiveFeedActivitiesResponse

    /**
     * Has no body parameter, so Retrofit sends an empty body for this PUT while the interceptor
     * still labels it as JSON.
     */
    @PUT("activity/read/{activityId}")
    @Headers("GTH-Authenticated: true")
    suspend fun markAsReadLivefeedActivity(
        @Path("activityId") activityId: String
    )

    // Assignments
    @POST("features/assignment/assign/threadsData")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchThreadsAssignData(
        @Body body: Request.ThreadsDataBody
    ): Response.ThreadsDataResponse

    /**
     * Shares its path prefix with fetchThreadsAssignData, which only reads assignment data, while
     * this call changes it.
     */
    @POST("features/assignment/assign")
    @Headers("GTH-Authenticated: true")
    suspend fun assign(@Body body: Request.AssignBody)

    /**
     * Tags are added by POST and removed by DELETE on this same path, with the tag details in each
     * body.
     */
    @POST("features/assignment/tags")
    @Headers("GTH-Authenticated: true")
    suspend fun assignOrCreateTag(
        @Body body: Request.AssignOrCreateTagBody
    )

    /**
     * Uses the DELETE-with-body form because the thread and tag to remove go in UnTagBody, not the
     * path.
     */
    @HTTP(method = "DELETE", path = "features/assignment/tags", hasBody = true)
    @Headers("GTH-Authenticated: true")
    suspend fun untagConversation(@Body body: Request.UnTagBody)

    /**
     * The thread is picked by the path and the new status by the body, so one call can close or
     * reopen.
     */
    @PUT("features/assignment/status/{threadId}")
    @Headers("GTH-Authenticated: true")
    suspend fun updateTicketStatus(
        @Path("threadId") threadId: String,
        @Body body: Request.CloseTicketBody
    )

    // Trackers
    @GET("features/emailactivity/bythread")
    @Headers("GTH-Authenticated: true")
    suspend fun getOpensByThread(
        @Query("threadId") threadId: String,
        @Query("isSharedEmail") isSharedEmail: Boolean
    ): Response.TrackOpensResponse

    /**
     * Returns the same TrackOpensResponse as getOpensByThread, so both kinds of opens can be
     * handled by one parser.
     */
    @GET("features/linktrack/getOpensConversation/{threadId}")
    @Headers("GTH-Authenticated: true")
    suspend fun getLinkOpensByThread(
        @Path("threadId") threadId: String
    ): Response.TrackOpensResponse

    /**
     * Lists trackers with GET, while saveTracker POSTs to this same path to create one.
     */
    @GET("features/emailactivity")
    @Headers("GTH-Authenticated: true")
    suspend fun getAllTrackers(): Response.AllTrackers

    /**
     * Returns nothing, so a caller needing the saved tracker must reload it with getAllTrackers.
     */
    @POST("features/emailactivity")
    @Headers("GTH-Authenticated: true")
    suspend fun saveTracker(@Body body: Request.CreateTrackerBody)

    /**
     * Each call flips the mute of the thread's open notifications, so the same call unmutes.
     */
    @POST("features/emailactivity/mute")
    @Headers("GTH-Authenticated: true")
    suspend fun muteThread(@Body body: Request.MuteThreadBody)

    // Tags
    @GET("features/assignment/tags")
    @Headers("GTH-Authenticated: true")
    suspend fun getTags(): Response.GetAllTicketTags

    // Notes
    @GET("features/note/{threadId}")
    @Headers("GTH-Authenticated: true")
    suspend fun getNotes(@Path("threadId") threadId: String): Response.AllNotesResponse

    /**
     * Unlike most create calls here, this one parses a result, CreateNoteResult, from the
     * response.
     */
    @POST("features/note")
    @Headers("GTH-Authenticated: true")
    suspend fun createNote(@Body body: Request.CreateNoteBody): Response.CreateNoteResult

    /**
     * hasBody = false because both ids travel in the path, unlike the body-carrying deletes above.
     */
    @HTTP(method = "DELETE", path = "features/note/{threadId}/{noteId}",
        hasBody = false)
    @Headers("GTH-Authenticated: true")
    suspend fun deleteNote(@Path("threadId") threadId: String, @Path("noteId") noteId: String)

    // Snooze
    @POST("features/snooze")
    @Headers("GTH-Authenticated: true")
    suspend fun createSnooze(@Body body: Request.CreateSnoozeBody)

    /**
     * Needs a body to say which snooze to remove, hence the generic HTTP form with hasBody = true.
     */
    @HTTP(method = "DELETE", path = "features/snooze",
        hasBody = true)
    @Headers("GTH-Authenticated: true")
    suspend fun deleteSnooze(@Body body: Request.DeleteSnoozeBody)

    // Schedule
    @GET("features/schedule")
    @Headers("GTH-Authenticated: true")
    suspend fun getAllSchedule(): Response.AllSchedule

    /**
     * Creation posts to a create subpath, while reading uses features/schedule itself.
     */
    @POST("features/schedule/create")
    @Headers("GTH-Authenticated: true")
    suspend fun createSchedule(@Body body: Request.CreateScheduleBody)

    // Shared labels
    @GET("features/sharedLabels/linked")
    @Headers("GTH-Authenticated: true")
    suspend fun getSharedLabels(@Query("format") format: String): Response.SharedLabelsResult

    /**
     * Authenticated POST with no result, so only an HTTP or I/O failure is reported to the caller.
     */
    @POST("message/send/postprocessing")
    @Headers("GTH-Authenticated: true")
    suspend fun postProcessing(@Body body: Request.PostProcessingBody)

    // Shared email
    @GET("features/sharedEmail/users/{threadId}")
    @Headers("GTH-Authenticated: true")
    suspend fun getSharedEmailUsers(
        @Path("threadId") threadId: String
    ): Response.SharedEmailUsersResult

    /**
     * limit caps how many activity entries come back for the thread and is sent as a query
     * parameter.
     */
    @GET("features/sharedEmail/activity/{threadId}")
    @Headers("GTH-Authenticated: true")
    suspend fun getActivity(@Path("threadId") threadId: String,
                            @Query ("limit") limit: Int): Response.GetActivityResponse

    /**
     * Shares a thread; its users are read back with getSharedEmailUsers.
     */
    @POST("features/sharedEmail")
    @Headers("GTH-Authenticated: true")
    suspend fun shareThread(@Body body: Request.ShareBody)

    /**
     * The reverse lookup, convertSharedEmailId, sends its ids in a POST body rather than in the
     * path.
     */
    @GET("features/sharedEmail/convertThreadId/{threadId}")
    @Headers("GTH-Authenticated: true")
    suspend fun convertThreadId(@Path("threadId") threadId: String): Response.ConvertThreadId

    /**
     * Sends ids in a body, so unlike convertThreadId it is not limited to a single path segment.
     */
    @POST("features/sharedEmail/convertSharedEmailId")
    @Headers("GTH-Authenticated: true")
    suspend fun convertSharedEmailId(@Body body: Request.ConvertSharedEmailIdBody): Response.ConvertSharedEmailIdResponse

    // Profile
    @POST("avatars")
    @Headers("GTH-Authenticated: false")
    suspend fun getAvatars(@Body body: Request.Avatars): Response.Avatars

    // Blacklist tracker
    @GET("blacklistTrackers")
    @Headers("GTH-Authenticated: false")
    suspend fun getBlackList(): Response.BlackListResult

    // Teams
    @GET("users/team/full")
    @Headers("GTH-Authenticated: true")
    suspend fun getTeamDetails(): Response.TeamDetailsResult

    // Users
    @GET("users")
    @Headers("GTH-Authenticated: true")
    suspend fun getUserDetail(): Response.UserDetailResult

    // Shared Templates
    @GET("templates/shared")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchSharedTemplates(): Response.FetchSharedTemplatesResponse

    // Templates
    @GET("templates")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchTemplates(): Response.FetchTemplatesResponse

    // Plans
    @GET("plans")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchPlans(): Response.FetchPlansResponse

    // Sequence
    @GET("features/sequence")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchSequenceList(): Response.FetchSequenceListResponse

    /**
     * Fetches one sequence by id, while fetchSequenceList fetches them all from the base path.
     */
    @GET("features/sequence/{sequenceId}")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchFullSequence(
        @Path("sequenceId") sequenceId: String
    ): Response.FetchFullSequenceResponse

    // Meeting
    @GET("meetingTypeSettings")
    @Headers("GTH-Authenticated: true", "GTH-Micro-Service: meeting")
    suspend fun fetchMeetingSettings(): Response.FetchMeetingSettingsResponse

    /**
     * Reuses FetchPlansResponse from fetchPlans, but the meeting header sends it to the meeting
     * service; the interceptor lowercases the header value, and any value other than monolith or
     * meeting falls back to the monolith.
     */
    @GET("meetingType/plans")
    @Headers("GTH-Authenticated: true", "GTH-Micro-Service: meeting")
    suspend fun fetchMeetingPlans(): Response.FetchPlansResponse

    /**
     * Retrofit matches paths literally, so this fixed basic segment and the templated meetingType
     * paths below are different endpoints.
     */
    @GET("meetingType/basic")
    @Headers("GTH-Authenticated: true", "GTH-Micro-Service: meeting")
    suspend fun fetchMeetingsBasic(): Response.FetchMeetingBasicResponse

    /**
     * The build suffix separates this template call from fetchFullMeeting, which uses the same id.
     */
    @GET("meetingType/{meetingTypeId}/build")
    @Headers("GTH-Authenticated: true", "GTH-Micro-Service: meeting")
    suspend fun fetchMeetingTemplate(
        @Path("meetingTypeId") meetingTypeId: String
    ): Response.FetchMeetingTemplateResponse

    /**
     * Returns the full meeting type, where fetchMeetingTemplate returns its build form.
     */
    @GET("meetingType/{meetingTypeId}")
    @Headers("GTH-Authenticated: true", "GTH-Micro-Service: meeting")
    suspend fun fetchFullMeeting(
        @Path("meetingTypeId") meetingTypeId: String
    ): Response.FetchMeetingFullResponse

    /**
     * The only meeting call sent without a token, yet it still has its URL rewritten to the
     * meeting service.
     */
    @GET("public/meetingType/slot/{meetingTypeId}")
    @Headers("GTH-Authenticated: false", "GTH-Micro-Service: meeting")
    suspend fun fetchMeetingAvailableSlots(
        @Path("meetingTypeId") meetingTypeId: String
    ): Response.FetchMeetingAvailableSlotsResponse

    // Cc bcc rules
    @GET("features/rules")
    @Headers("GTH-Authenticated: true")
    suspend fun fetchCcBccRules(): Response.FetchCcBccRulesResponse
}
