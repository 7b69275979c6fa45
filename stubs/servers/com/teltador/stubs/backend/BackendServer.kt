// Stands in for the Teltador backend (the Retrofit API of apis/api/Endpoints.kt): a small HTTP(S)
// server on 127.0.0.1 serving the monolith under /v3.2/ and the meeting service under
// /meeting/v1/, with the request and response shapes of apis/api/Request.kt and Response.kt and
// real in-memory state per user and team (BackendState.kt).
//
// The app reaches it through the system property teltador.api.url (e.g. https://127.0.0.1:8443/).
// Over https it presents the certificate the app pins (src/main/assets/certs/production-cert.pem,
// or old-production-cert.pem with --old-cert); with --http it serves plain http.
//
// Run on its own:
//   mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
//     -Dexec.mainClass=com.teltador.stubs.backend.BackendServer -Dbackend.port=8443 -Dbackend.seed=seed.json
// (or java ... BackendServer --port 8443 --seed seed.json; backend.http / --http for plain http,
// backend.oldCert / --old-cert for the old certificate)
// In the tests' JVM: BackendServer.shared (started once, sets teltador.api.url), then seed it.
//
// Sign-in: the sign-in stand-in's server auth code "code:<email>" is accepted at
// oauth/callback/mobile; the server issues its own access and refresh tokens, and a Firebase custom
// token "firebase:<email>". Authenticated endpoints need "Authorization: Bearer <access token>".
//
// Seed (JSON; only what a run gives, every key optional):
//   {"teams": [{"id", "admin": email, "tags": [{"name", "color"}],
//               "sharedLabels": [{"sharedLabelId", "name", "isActive", "shareInbox", "owner": email,
//                                 "sharedWithUsers": [{"email", "userLabelName"}]}],
//               "sharedTemplates": [TemplateResponse]}],
//    "users": [{"email", "id", "firstName", "lastName", "picture", "team", "role", "plan", "invited",
//               "aliases": [Alias], "settings": {FirebaseSettings}, "templates": [TemplateResponse],
//               "sequences": [{"sequenceId", "name", "isDraft", "sequenceActions", "variables"}],
//               "rules": {"<id>": RulesResponse}, "meetingSettings": {"prefixMeetingUrl", "whiteLabel"},
//               "meetingTypes": [{"meetingTypeId", "meetingTitle", "hashtag", "active", "duration",
//                                 "description", "timezone", "meetingUrl", "users": [email],
//                                 "slots": [{"date", "startTime", "endTime"}]}]}],
//    "plans": [PlanResponse], "meetingPlans": [PlanResponse],
//    "blacklist": {"blacklist": [..], "dictionary": [..]},
//    "sharedEmails": [{"owner", "threadId", "subject", "members": [email], "sharedLabelId",
//                      "sharingType", "status", "assignee"}]}
//
// Calls a run gives it (no token): POST /__admin/seed (the seed), POST /__admin/opens (an open or
// link click of a tracked message: trackerId or owner+threadId, emailAddress, name, city, ...,
// url for a click), POST /__admin/meetings/book (meetingTypeId, inviteeEmail, startTime),
// POST /__admin/expire (email: its access tokens expire). The tracking pixel
// GET /v3.2/t/image/<data>.gif records an open too.
//
// Realtime: each write the backend makes to the realtime database (notes, assignment/status/tags,
// shared emails, presence, live feed, tracked opens) goes to BackendState.realtime, where the
// realtime database stand-in connects.
package com.teltador.stubs.backend

import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class BackendServer(val state: BackendState = BackendState()) {

    private class Call(
        val params: Map<String, String>,
        val query: Map<String, List<String>>,
        val body: JsonObject?,
        val rawBody: String,
        private val caller: BackendState.User?
    ) {
        val user: BackendState.User get() = caller!!
        fun path(name: String) = params.getValue(name)
        fun query(name: String) = query[name]?.firstOrNull()
    }

    private class Route(val method: String, pattern: String, val authenticated: Boolean, val handler: (Call) -> Any?) {
        val segments = pattern.trim('/').split("/")
        fun match(method: String, path: List<String>): Map<String, String>? {
            if (method != this.method || path.size != segments.size) return null
            val params = mutableMapOf<String, String>()
            segments.forEachIndexed { i, s ->
                if (s.startsWith("{")) params[s.trim('{', '}')] = path[i] else if (s != path[i]) return null
            }
            return params
        }
    }

    private val gson = Gson()
    private var server: HttpServer? = null

    /** The base URL the app is given, e.g. https://127.0.0.1:8443/ */
    lateinit var url: String
        private set

    private val routes = mutableListOf<Route>()

    private fun monolith(method: String, path: String, authenticated: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, "v3.2/$path", authenticated, handler)
    }

    private fun meeting(method: String, path: String, authenticated: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, "meeting/v1/$path", authenticated, handler)
    }

    init {
        val s = state
        monolith("POST", "oauth/logout") { s.logout(it.user, it.body) }
        monolith("GET", "oauth/callback/mobile", false) { s.oauthCallback(it.query("code")) }
        monolith("POST", "oauth/token", false) { s.refreshToken(it.body) }
        monolith("GET", "profile/analytics/{id}") { s.analytics(it.user, it.path("id")) }
        monolith("GET", "settings") { s.settings(it.user) }
        monolith("PUT", "settings/{name}") { s.setSetting(it.user, it.path("name"), it.body) }
        monolith("POST", "settings/refresh") { s.settingsRefresh(it.user, it.body) }
        monolith("PUT", "profile") { s.putProfile(it.user, it.body) }
        monolith("PUT", "presence") { s.presence(it.user, it.body, true) }
        monolith("DELETE", "presence") { s.presence(it.user, it.body, false) }
        monolith("POST", "users/messaging") { s.registrationToken(it.user, it.body, true) }
        monolith("DELETE", "users/messaging") { s.registrationToken(it.user, it.body, false) }
        monolith("GET", "conversations") { s.conversations(it.user, it.query["threadIds"] ?: emptyList()) }
        monolith("GET", "features/label/count") { s.labelCounts(it.user, it.query["labelNames"] ?: emptyList()) }
        monolith("GET", "activity") {
            s.liveFeed(it.user, it.query("from")?.toInt() ?: 0, it.query("limit")?.toInt() ?: 20, it.query["types[]"] ?: emptyList())
        }
        monolith("PUT", "activity/read/{id}") { s.markFeedRead(it.user, it.path("id")) }
        monolith("POST", "features/assignment/assign/threadsData") { s.threadsData(it.user, it.body) }
        monolith("POST", "features/assignment/assign") { s.assign(it.user, it.body) }
        monolith("POST", "features/assignment/tags") { s.assignOrCreateTag(it.user, it.body) }
        monolith("DELETE", "features/assignment/tags") { s.untag(it.user, it.body) }
        monolith("GET", "features/assignment/tags") { s.tags(it.user) }
        monolith("PUT", "features/assignment/status/{threadId}") { s.updateStatus(it.user, it.path("threadId"), it.body) }
        monolith("GET", "features/emailactivity/bythread") {
            s.opens(it.user, it.query("threadId") ?: "", it.query("isSharedEmail") == "true", false)
        }
        monolith("GET", "features/linktrack/getOpensConversation/{threadId}") { s.opens(it.user, it.path("threadId"), false, true) }
        monolith("GET", "features/emailactivity") { s.trackers(it.user) }
        monolith("POST", "features/emailactivity") { s.saveTracker(it.user, it.body) }
        monolith("POST", "features/emailactivity/mute") { s.muteThread(it.user, it.body) }
        monolith("GET", "features/note/{threadId}") { s.notes(it.user, it.path("threadId")) }
        monolith("POST", "features/note") { s.createNote(it.user, it.body) }
        monolith("DELETE", "features/note/{threadId}/{noteId}") { s.deleteNote(it.user, it.path("threadId"), it.path("noteId")) }
        monolith("POST", "features/snooze") { s.createSnooze(it.user, it.body) }
        monolith("DELETE", "features/snooze") { s.deleteSnooze(it.user, it.body) }
        monolith("GET", "features/schedule") { s.schedules(it.user) }
        monolith("POST", "features/schedule/create") { s.createSchedule(it.user, it.body) }
        monolith("GET", "features/sharedLabels/linked") { s.sharedLabels(it.user) }
        monolith("POST", "message/send/postprocessing") { s.postProcessing(it.user, it.body) }
        monolith("GET", "features/sharedEmail/users/{threadId}") { s.sharedEmailUsers(it.user, it.path("threadId")) }
        monolith("GET", "features/sharedEmail/activity/{threadId}") {
            s.sharedEmailActivity(it.user, it.path("threadId"), it.query("limit")?.toInt() ?: 99)
        }
        monolith("POST", "features/sharedEmail") { s.shareThread(it.user, it.body) }
        monolith("GET", "features/sharedEmail/convertThreadId/{threadId}") { s.convertThreadId(it.user, it.path("threadId")) }
        monolith("POST", "features/sharedEmail/convertSharedEmailId") { s.convertSharedEmailIds(it.user, it.body) }
        monolith("POST", "avatars", false) { s.avatars(it.body) }
        monolith("GET", "blacklistTrackers", false) { s.blacklist() }
        monolith("GET", "users/team/full") { s.team(it.user) }
        monolith("GET", "users") { s.userDetail(it.user) }
        monolith("GET", "templates/shared") { s.sharedTemplates(it.user) }
        monolith("GET", "templates") { s.templates(it.user) }
        monolith("GET", "plans") { s.plans(it.user, false) }
        monolith("GET", "features/sequence") { s.sequences(it.user) }
        monolith("GET", "features/sequence/{id}") { s.sequence(it.user, it.path("id")) }
        monolith("GET", "features/rules") { s.rules(it.user) }
        monolith("GET", "t/image/{file}", false) { s.pixelOpen(it.path("file").removeSuffix(".gif")); PIXEL }
        meeting("GET", "meetingTypeSettings") { s.meetingSettings(it.user) }
        meeting("GET", "meetingType/plans") { s.plans(it.user, true) }
        meeting("GET", "meetingType/basic") { s.meetingsBasic(it.user) }
        meeting("GET", "meetingType/{id}/build") { s.meetingTemplate(it.path("id")) }
        meeting("GET", "meetingType/{id}") { s.meetingFull(it.path("id")) }
        meeting("GET", "public/meetingType/slot/{id}", false) { s.meetingSlots(it.path("id")) }
        routes += Route("POST", "__admin/seed", false) { s.seed(it.rawBody) }
        routes += Route("POST", "__admin/opens", false) { s.recordOpen(it.body ?: JsonObject()) }
        routes += Route("POST", "__admin/meetings/book", false) { s.bookMeeting(it.body ?: JsonObject()) }
        routes += Route("POST", "__admin/expire", false) { s.expireAccessTokens(it.body?.get("email")?.asString ?: "") }
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one). */
    fun start(port: Int = 0, https: Boolean = true, oldCertificate: Boolean = false): BackendServer {
        val address = InetSocketAddress("127.0.0.1", port)
        val server = if (https) {
            HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(BackendTls.sslContext(oldCertificate)) }
        } else {
            HttpServer.create(address, 0)
        }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "teltador-backend").apply { isDaemon = true } }
        server.start()
        this.server = server
        url = "${if (https) "https" else "http"}://127.0.0.1:${server.address.port}/"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Replaces the state with the seed JSON. */
    fun seed(json: String) = state.seed(json)

    private fun handle(exchange: HttpExchange) {
        var code = 200
        val response: Any? = try {
            val path = exchange.requestURI.rawPath.trim('/').split("/").map { URLDecoder.decode(it, "UTF-8") }
            var params: Map<String, String>? = null
            val route = routes.firstOrNull { r -> r.match(exchange.requestMethod, path)?.also { params = it } != null }
                ?: throw BackendState.HttpError(404, "no route for ${exchange.requestMethod} ${exchange.requestURI.rawPath}")
            val rawBody = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = rawBody.takeIf { it.isNotBlank() }
                ?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }?.takeIf { it.isJsonObject }?.asJsonObject
            val caller = if (route.authenticated) state.authenticate(exchange.requestHeaders.getFirst("Authorization")) else null
            route.handler(Call(params!!, query(exchange.requestURI.rawQuery), body, rawBody, caller))
        } catch (e: BackendState.HttpError) {
            code = e.code
            mapOf("meta" to mapOf("status" to e.code), "message" to e.message)
        } catch (e: Exception) {
            code = 500
            mapOf("meta" to mapOf("status" to 500), "message" to e.toString())
        }
        if (response is ByteArray) {
            exchange.responseHeaders.add("Content-Type", "image/gif")
            exchange.sendResponseHeaders(code, response.size.toLong())
            exchange.responseBody.write(response)
            return
        }
        val bytes = (if (response == null || response == Unit) "{}" else gson.toJson(response)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, List<String>> =
        raw?.split("&")?.filter { it.isNotEmpty() }?.map { pair ->
            val (k, v) = (pair.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }?.groupBy({ it.first }, { it.second }) ?: emptyMap()

    companion object {
        const val PROPERTY = "teltador.api.url"

        /** A 1x1 transparent GIF, the tracking pixel's answer. */
        private val PIXEL = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7")

        /**
         * One server for the tests' JVM (https, free port); teltador.api.url points at it, and its
         * realtime writes go to the app's realtime database stand-in.
         */
        val shared: BackendServer by lazy {
            BackendServer().start().also { System.setProperty(PROPERTY, it.url) }.also {
                it.state.realtime = { path, value -> FirebaseDatabase.getInstance().reference.child(path).setValue(value) }
            }
        }

        /** Arguments [--port N] [--http] [--old-cert] [--seed file.json], or the backend.* properties. */
        @JvmStatic
        fun main(args: Array<String>) {
            fun arg(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
                ?: System.getProperty("backend.$name")
            fun flag(name: String, property: String) = "--$name" in args || System.getProperty("backend.$property") == "true"
            val server = BackendServer().start(arg("port")?.toInt() ?: 8443, !flag("http", "http"), flag("old-cert", "oldCert"))
            arg("seed")?.let { server.seed(File(it).readText()) }
            println("Teltador backend replacement on ${server.url} (run the app with -D$PROPERTY=${server.url})")
            Thread.currentThread().join()
        }
    }
}
