// Stands in for the Teltador backend's data: the in-memory state per user and team behind the
// replacement server (BackendServer.kt), with the rules the endpoints of Endpoints.kt apply.
// Nothing is built in: users, teams, plans, templates, sequences, rules, meeting types, shared
// labels, the blacklist and shared emails come only from a seed (seed(), a file or a call).
package com.teltador.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class BackendState {

    class HttpError(val code: Int, message: String) : RuntimeException(message)

    class User(val email: String, val id: String) {
        var firstName = ""
        var lastName = ""
        var picture = ""
        var team: String? = null
        var role = "member"
        var plan = ""
        var invited = false
        var aliases = JsonArray()
        var settings = JsonObject()
        var templates = JsonArray()
        var sequences = JsonArray()
        var rules = JsonObject()
        var meetingTypes = JsonArray()
        var meetingSettings = JsonObject()
        var profile: JsonObject? = null
        var device: JsonObject? = null
        val analytics = mutableListOf<String>()
        val registrationTokens = linkedSetOf<String>()
        /** notes, followups, scheduled, snoozed, templates, rules, todos */
        val usage = mutableMapOf<String, Int>()
        /** Live feed, oldest first. */
        val feed = mutableListOf<MutableMap<String, Any?>>()
        val trackers = mutableListOf<Tracker>()
        val schedules = linkedMapOf<String, JsonObject>()
        /** Snoozes and follow-ups by thread id. */
        val snoozes = linkedMapOf<String, JsonObject>()
        /** Follow-ups set at send time by message id (post-processing). */
        val followUps = linkedMapOf<String, JsonObject>()
        val sentLabels = linkedMapOf<String, List<String>>()
        val enrollments = mutableListOf<JsonObject>()
        /** Notes on threads shared with nobody, by thread id. */
        val privateNotes = linkedMapOf<String, MutableList<Note>>()
        val name: String get() = "$firstName $lastName".trim().ifEmpty { email }
    }

    class Team(val id: String, var admin: String) {
        val tags = mutableListOf<Tag>()
        var sharedLabels = JsonArray()
        var sharedTemplates = JsonArray()
    }

    class Tag(val id: Int, val name: String, val color: String, var archived: Boolean = false)

    class Note(val noteId: String, val body: String, val created: Long, val author: String)

    class Activity(val created: Long, val type: String, val trigger: String, val impacted: String?)

    /** A conversation shared with team members; each member sees it under their own thread id. */
    class Shared(val id: String, val owner: String, var subject: String, var sharingType: String) {
        var sharedLabelId: String? = null
        val threadIds = linkedMapOf<String, String>()
        var assignee: String? = null
        var status = "open"
        val tagIds = mutableListOf<Int>()
        val notes = mutableListOf<Note>()
        val activity = mutableListOf<Activity>()
        val presence = mutableListOf<Pair<String, String>>()
    }

    class Tracker(
        val id: String, val owner: String, val threadId: String?, val messageId: String?,
        val subject: String?, val created: Long, val recipients: List<Pair<String, String>>
    ) {
        var mute = false
        val opens = mutableListOf<MutableMap<String, Any?>>()
    }

    private class Token(val email: String, val refresh: String, var expires: Long)

    private val gson = Gson()
    private val users = linkedMapOf<String, User>()
    private val teams = linkedMapOf<String, Team>()
    private var plans = JsonArray()
    private var meetingPlans = JsonArray()
    private var blacklist = JsonObject()
    private val shared = linkedMapOf<String, Shared>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val bookedSlots = mutableMapOf<String, MutableSet<Long>>()
    private var sequence = 0L

    /**
     * Receives each write the realtime database would get from the backend (path, plain
     * Map/List/primitive value), e.g. "notes/<md5 of email>/lastNote". The realtime stand-in
     * connects here; null drops them.
     */
    @Volatile var realtime: ((path: String, value: Any?) -> Unit)? = null

    /** Access tokens live this long (ms). */
    var accessTokenLifetime = 3_600_000L

    private fun nextId(prefix: String) = "$prefix${++sequence}"

    // ---------------------------------------------------------------- seed

    /** Replaces the whole state with the seed (JSON, format in BackendServer.kt). */
    @Synchronized
    fun seed(json: String) {
        users.clear(); teams.clear(); shared.clear(); accessTokens.clear(); refreshTokens.clear()
        bookedSlots.clear(); plans = JsonArray(); meetingPlans = JsonArray(); blacklist = JsonObject()
        val root = JsonParser.parseString(json).asJsonObject
        root.arr("teams").forEach { t ->
            val o = t.asJsonObject
            val team = Team(o.str("id")!!, o.str("admin") ?: "")
            o.arr("tags").forEach { tag ->
                val to = tag.asJsonObject
                team.tags += Tag(team.tags.size + 1, to.str("name")!!, to.str("color") ?: color(team.tags.size), to.bool("archived"))
            }
            team.sharedLabels = o.arr("sharedLabels")
            team.sharedTemplates = o.arr("sharedTemplates")
            teams[team.id] = team
        }
        root.arr("users").forEach { u ->
            val o = u.asJsonObject
            val user = newUser(o.str("email")!!, o.str("id"))
            user.firstName = o.str("firstName") ?: ""
            user.lastName = o.str("lastName") ?: ""
            user.picture = o.str("picture") ?: ""
            user.team = o.str("team")
            user.role = o.str("role") ?: "member"
            user.plan = o.str("plan") ?: ""
            user.invited = o.bool("invited")
            user.aliases = o.arr("aliases")
            user.settings = o.getAsJsonObject("settings") ?: JsonObject()
            user.templates = o.arr("templates")
            user.sequences = o.arr("sequences")
            user.rules = o.getAsJsonObject("rules") ?: JsonObject()
            user.meetingTypes = o.arr("meetingTypes")
            user.meetingSettings = o.getAsJsonObject("meetingSettings") ?: JsonObject()
        }
        plans = root.arr("plans")
        meetingPlans = root.arr("meetingPlans")
        blacklist = root.getAsJsonObject("blacklist") ?: JsonObject()
        root.arr("sharedEmails").forEach { s ->
            val o = s.asJsonObject
            val owner = user(o.str("owner")!!)
            val threadId = o.str("threadId")!!
            val sh = share(owner, threadId, o.str("subject") ?: "", o.str("sharingType") ?: "share")
            sh.sharedLabelId = o.str("sharedLabelId")
            o.arr("members").forEach { join(sh, user(it.asString), threadId) }
            sh.status = o.str("status") ?: "open"
            sh.assignee = o.str("assignee")?.also { join(sh, user(it), threadId) }
        }
    }

    private fun newUser(email: String, id: String? = null) =
        User(email, id ?: "user-" + md5(email).substring(0, 12)).also { users[email] = it }

    private fun user(email: String) = users[email] ?: throw HttpError(404, "unknown user $email")

    private fun teamOf(user: User): Team =
        teams[user.team] ?: teams.getOrPut("solo:${user.email}") { Team("solo:${user.email}", user.email) }

    private fun teamMembers(user: User): List<User> =
        if (user.team == null) listOf(user) else users.values.filter { it.team == user.team }

    // ---------------------------------------------------------------- auth

    /** The server auth code of the sign-in stand-in is "code:<email>"; a new email gets an account. */
    @Synchronized
    fun oauthCallback(code: String?): Map<String, Any?> {
        val email = code?.takeIf { it.startsWith("code:") && it.contains("@") }?.removePrefix("code:")
            ?: throw HttpError(400, "invalid server auth code")
        val created = users[email] == null
        // Named as the sign-in stand-in's GoogleSignInAccount names the e-mail ("jane.doe@..." is Jane Doe).
        if (created) newUser(email).apply {
            val names = email.substringBefore('@').split('.', '_', '-').filter { it.isNotEmpty() }.map { it.replaceFirstChar { c -> c.titlecase() } }
            firstName = names.firstOrNull() ?: ""
            lastName = names.drop(1).joinToString(" ")
        }
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = email
        val access = issueAccessToken(email, refresh)
        // "firebaseToken" here is the plain string "firebase:<email>". It is not a signed JWT
        // minted with a service account, which Firebase Authentication's signInWithCustomToken
        // requires of a real custom token.
        return mapOf(
            "firebaseToken" to "firebase:$email",
            "accessToken" to access,
            "refreshToken" to refresh,
            "expires" to accessTokens[access]!!.expires.toString(),
            "created" to created
        )
    }

    private fun issueAccessToken(email: String, refresh: String): String {
        val access = UUID.randomUUID().toString()
        accessTokens[access] = Token(email, refresh, System.currentTimeMillis() + accessTokenLifetime)
        return access
    }

    @Synchronized
    fun refreshToken(body: JsonObject?): Map<String, Any?> {
        val refresh = body?.str("refreshToken")
        val email = refreshTokens[refresh] ?: throw HttpError(401, "unknown refresh token")
        val access = issueAccessToken(email, refresh!!)
        return mapOf("token" to access, "expires" to accessTokens[access]!!.expires.toString())
    }

    @Synchronized
    fun logout(user: User, body: JsonObject?) {
        val refresh = body?.str("refreshToken") ?: throw HttpError(400, "refreshToken missing")
        if (refreshTokens[refresh] != user.email) throw HttpError(400, "refresh token of another user")
        refreshTokens.remove(refresh)
        accessTokens.entries.removeIf { it.value.refresh == refresh }
    }

    /** The user of a "Bearer <access token>" header; 401 when missing, unknown or expired. */
    @Synchronized
    fun authenticate(authorization: String?): User {
        val token = accessTokens[authorization?.removePrefix("Bearer ")]
        if (authorization?.startsWith("Bearer ") != true || token == null) throw HttpError(401, "not signed in")
        if (token.expires <= System.currentTimeMillis()) throw HttpError(401, "access token expired")
        return user(token.email)
    }

    /** Makes every access token of the user expired, as time passing would. */
    @Synchronized
    fun expireAccessTokens(email: String) {
        accessTokens.values.filter { it.email == email }.forEach { it.expires = 0 }
    }

    // ---------------------------------------------------------------- user, team, plans, settings

    @Synchronized
    fun userDetail(user: User): Map<String, Any?> = mapOf(
        "data" to mapOf(
            "admin" to teamOf(user).admin.ifEmpty { user.email },
            "aliases" to user.aliases,
            "credits" to mapOf(
                "_timestamp" to System.currentTimeMillis() / 1000,
                "followups" to creditsLeft(user, "followups"), "notes" to creditsLeft(user, "notes"),
                "rules" to creditsLeft(user, "rules"), "scheduled" to creditsLeft(user, "scheduled"),
                "snoozed" to creditsLeft(user, "snoozed"), "templates" to creditsLeft(user, "templates"),
                "todos" to creditsLeft(user, "todos")
            ),
            "email" to user.email, "firstName" to user.firstName, "id" to user.id,
            "lastName" to user.lastName, "name" to user.name, "picture" to user.picture,
            "plan" to user.plan, "userId" to user.id
        )
    )

    private fun used(user: User, counter: String) = user.usage[counter] ?: 0

    /** The credits left of a counter on the user's plan, as plans() reports them (0 where the plan sets no limitation). */
    private fun creditsLeft(user: User, counter: String) = (plans + meetingPlans).filter { it.asJsonObject.str("name") == user.plan }
        .flatMap { it.asJsonObject.arr("features") }.mapNotNull { creditsLeft(user, it.asJsonObject) }.toMap()[counter] ?: 0

    /** The team without the caller (the app adds the current user itself). */
    @Synchronized
    fun team(user: User): Map<String, Any?> = mapOf(
        "meta" to mapOf("code" to 200),
        "data" to teamMembers(user).filter { it != user }.map {
            mapOf(
                "displayName" to if (it.invited) "Invited" else it.name,
                "email" to it.email, "photoURL" to it.picture, "role" to it.role
            )
        }
    )

    /** A feature with a limitation: its counter and the credits left, the limitation less what the user used. */
    private fun creditsLeft(user: User, feature: JsonObject): Pair<String, Int>? {
        val counters = mapOf(
            "notes" to "notes", "followup" to "followups", "scheduling" to "scheduled",
            "snoozing" to "snoozed", "templates" to "templates", "rules" to "rules"
        )
        val limitation = feature.get("limitation")?.takeIf { !it.isJsonNull }?.asFloat
        val counter = counters[feature.str("name")]
        return if (limitation != null && counter != null) counter to maxOf(0, limitation.toInt() - used(user, counter)) else null
    }

    /** Features with a limitation report the credits left. */
    @Synchronized
    fun plans(user: User, meeting: Boolean): Map<String, Any?> {
        val data = (if (meeting) meetingPlans else plans).deepCopy()
        data.forEach { plan ->
            plan.asJsonObject.arr("features").forEach { f ->
                creditsLeft(user, f.asJsonObject)?.let { f.asJsonObject.addProperty("currentCredits", it.second) }
            }
        }
        return mapOf("meta" to mapOf("status" to 200), "data" to data)
    }

    @Synchronized
    fun settings(user: User) = mapOf("meta" to mapOf("status" to 200), "data" to user.settings.deepCopy())

    /** The setting name is a dotted path into the settings, e.g. "notifications.newNotes.enabled". */
    @Synchronized
    fun setSetting(user: User, name: String, body: JsonObject?) {
        val value = body?.get("setting") ?: throw HttpError(400, "setting missing")
        val keys = name.split(".")
        var node = user.settings
        keys.dropLast(1).forEach { key ->
            node = node.getAsJsonObject(key) ?: JsonObject().also { node.add(key, it) }
        }
        node.add(keys.last(), value)
    }

    @Synchronized
    fun settingsRefresh(user: User, body: JsonObject?) { user.device = body }

    @Synchronized
    fun putProfile(user: User, body: JsonObject?) { user.profile = body }

    @Synchronized
    fun analytics(user: User, id: String) { user.analytics += id }

    @Synchronized
    fun registrationToken(user: User, body: JsonObject?, add: Boolean) {
        val token = body?.str("registrationToken") ?: throw HttpError(400, "registrationToken missing")
        if (add) user.registrationTokens += token else user.registrationTokens -= token
    }

    fun registrationTokens(email: String): Set<String> = synchronized(this) { users[email]?.registrationTokens?.toSet() ?: emptySet() }

    // ---------------------------------------------------------------- shared emails

    private fun sharedOf(user: User, threadId: String): Shared? =
        shared.values.firstOrNull { it.threadIds[user.email] == threadId }

    private fun share(owner: User, threadId: String, subject: String, sharingType: String): Shared =
        sharedOf(owner, threadId) ?: Shared(nextId("se"), owner.email, subject, sharingType).also {
            it.threadIds[owner.email] = threadId
            // Notes written before the thread was shared go with it.
            owner.privateNotes.remove(threadId)?.let { notes -> it.notes += notes }
            shared[it.id] = it
        }

    /**
     * A new member sees the conversation under the sharer's thread id (the Gmail replacement keeps
     * one id per conversation).
     */
    private fun join(sh: Shared, member: User, threadId: String): Boolean {
        if (sh.threadIds.containsKey(member.email)) return false
        sh.threadIds[member.email] = threadId
        return true
    }

    private fun teammate(user: User, email: String?): User {
        val member = users[email]
        if (member == null || member !in teamMembers(user)) throw HttpError(400, "$email is not in the team")
        return member
    }

    @Synchronized
    fun shareThread(user: User, body: JsonObject?) {
        val threadId = body?.str("threadId") ?: throw HttpError(400, "threadId missing")
        val member = teammate(user, body.str("sharedEmail"))
        val sh = share(user, threadId, body.str("subject") ?: "", "share")
        if (sh.sharingType == "assignment") sh.sharingType = "both"
        if (join(sh, member, threadId)) {
            feed(member, "emailAssignment", sh, mapOf(
                "toThreadId" to sh.threadIds[member.email], "toMessageId" to sh.threadIds[member.email],
                "subject" to sh.subject, "fromPerson" to person(user)
            ))
            push("realtime/sharedEmails/${md5(member.email)}/item", mapOf("threadId" to sh.threadIds[member.email]))
        }
    }

    @Synchronized
    fun convertThreadId(user: User, threadId: String): Map<String, Any?> {
        val sh = sharedOf(user, threadId) ?: return mapOf("meta" to mapOf("status" to 404))
        return mapOf("meta" to mapOf("status" to 200), "data" to sh.id)
    }

    @Synchronized
    fun convertSharedEmailIds(user: User, body: JsonObject?): Map<String, Any?> = mapOf(
        "meta" to mapOf("status" to 200),
        "data" to body.arr("sharedEmailIds").map { listOfNotNull(shared[it.asString]?.threadIds?.get(user.email)) }
    )

    @Synchronized
    fun sharedEmailUsers(user: User, threadId: String): Map<String, Any?> {
        val sh = sharedOf(user, threadId) ?: return mapOf("meta" to mapOf("code" to 404))
        return mapOf("meta" to mapOf("code" to 200), "data" to sh.threadIds.keys.map {
            mapOf("userEmail" to it, "userId" to users[it]!!.id, "isOwner" to (it == sh.owner))
        })
    }

    /** Newest first, at most limit entries. */
    @Synchronized
    fun sharedEmailActivity(user: User, threadId: String, limit: Int): Map<String, Any?> {
        val sh = sharedOf(user, threadId) ?: return mapOf("meta" to mapOf("status" to 404))
        return mapOf("meta" to mapOf("status" to 200), "data" to sh.activity.asReversed().take(limit).map {
            mapOf(
                "created" to it.created, "type" to it.type,
                "triggerByUserId" to activityPerson(it.trigger), "impactedUserId" to it.impacted?.let { e -> activityPerson(e) }
            )
        })
    }

    private fun activityPerson(email: String) = users[email].let {
        mapOf("email" to email, "firstName" to (it?.firstName ?: ""), "lastName" to (it?.lastName ?: ""), "pictureUrl" to (it?.picture ?: ""))
    }

    private fun assigneeOf(sh: Shared): Map<String, Any?>? = sh.assignee?.let { activityPerson(it) }

    private fun tagsOf(sh: Shared, team: Team) = sh.tagIds.mapNotNull { id -> team.tags.firstOrNull { it.id == id } }.map { tagJson(it) }

    private fun tagJson(tag: Tag) = mapOf("tagId" to tag.id.toString(), "id" to tag.id.toString(), "name" to tag.name, "color" to tag.color, "archived" to tag.archived)

    /** Sharing data of the caller's threads; a thread shared with nobody reports shared false. */
    @Synchronized
    fun threadsData(user: User, body: JsonObject?): Map<String, Any?> = mapOf<String, Any?>(
        "meta" to mapOf("status" to 200),
        "data" to body.arr("threadIds").map { it.asString }.map { threadId ->
            val sh = sharedOf(user, threadId)
            mapOf<String, Any?>(
                "threadId" to threadId,
                "assignee" to ((sh?.let { assigneeOf(it) }) ?: activityPerson("").mapValues { "" }),
                "status" to mapOf("isPending" to (if (sh?.status == "pending") 1 else 0), "isClosed" to (if (sh?.status == "closed") 1 else 0)),
                "tags" to (sh?.let { tagsOf(it, teamOf(user)) } ?: emptyList<Any>()),
                "sharingType" to (sh?.sharingType ?: "inbox"),
                "shared" to (sh != null)
            )
        }
    )

    /** Notes and sharing of the caller's threads (sharing is null for a thread shared with nobody). */
    @Synchronized
    fun conversations(user: User, threadIds: List<String>): Map<String, Any?> = mapOf(
        "meta" to mapOf("status" to 200),
        "data" to threadIds.map { threadId ->
            val sh = sharedOf(user, threadId)
            mapOf(
                "threadId" to threadId,
                "notes" to notesOf(user, threadId).map { noteJson(it, threadId) },
                "sharing" to sh?.let {
                    mapOf(
                        "threadId" to threadId, "sharedEmailId" to it.id, "assignee" to assigneeOf(it),
                        "status" to it.status, "tags" to tagsOf(it, teamOf(user)), "sharingType" to it.sharingType
                    )
                }
            )
        }
    )

    /** Assigning a thread shared with nobody shares it with the assignee; a blank email unassigns. */
    @Synchronized
    fun assign(user: User, body: JsonObject?) {
        val threadId = body?.str("threadId") ?: throw HttpError(400, "threadId missing")
        val assignee = body.str("assigneeEmail")?.takeIf { it.isNotBlank() }?.let { teammate(user, it) }
        val sh = sharedOf(user, threadId) ?: share(user, threadId, "", "assignment")
        if (sh.sharingType == "share") sh.sharingType = "both"
        assignee?.let { join(sh, it, threadId) }
        sh.assignee = assignee?.email
        sh.activity += Activity(now(), "ASSIGNED", user.email, assignee?.email)
        sh.threadIds.forEach { (email, memberThreadId) ->
            if (email != user.email) feed(users[email]!!, "assignment", sh, mapOf(
                "eventType" to "assigneeUpdated", "subject" to sh.subject,
                "assignee" to assignee?.let { person(it) }, "assigner" to person(user)
            ))
            push("realtime/assignment/${md5(email)}/item", mapOf(
                "threadId" to memberThreadId, "type" to "assignment", "assigneeEmail" to assignee?.email, "value" to null
            ))
        }
    }

    @Synchronized
    fun updateStatus(user: User, threadId: String, body: JsonObject?) {
        val status = body?.str("status")?.takeIf { it in listOf("open", "pending", "closed") }
            ?: throw HttpError(400, "status must be open, pending or closed")
        val sh = sharedOf(user, threadId) ?: throw HttpError(404, "thread not shared")
        sh.status = status
        sh.activity += Activity(now(), mapOf("open" to "OPENED", "pending" to "PENDING", "closed" to "CLOSED")[status]!!, user.email, null)
        sh.threadIds.forEach { (email, memberThreadId) ->
            if (email != user.email) feed(users[email]!!, "assignment", sh, mapOf(
                "eventType" to "statusUpdated", "subject" to sh.subject, "newStatus" to status, "person" to person(user)
            ))
            push("realtime/assignment/${md5(email)}/item", mapOf(
                "threadId" to memberThreadId, "type" to "status", "assigneeEmail" to sh.assignee, "value" to status
            ))
        }
    }

    @Synchronized
    fun tags(user: User) = mapOf("meta" to mapOf("status" to 200), "data" to teamOf(user).tags.map { tagJson(it) })

    /** Assigns the team's tag of that name, creating it when the team has none. */
    @Synchronized
    fun assignOrCreateTag(user: User, body: JsonObject?) {
        val threadId = body?.str("threadId") ?: throw HttpError(400, "threadId missing")
        val name = body.str("tagName")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "tagName missing")
        val sh = sharedOf(user, threadId) ?: throw HttpError(404, "thread not shared")
        val team = teamOf(user)
        val tag = team.tags.firstOrNull { it.name.equals(name, true) && !it.archived }
            ?: Tag((team.tags.maxOfOrNull { it.id } ?: 0) + 1, name, color(team.tags.size)).also { team.tags += it }
        if (tag.id in sh.tagIds) return
        sh.tagIds += tag.id
        tagRealtime(sh, "add ${tag.name}")
    }

    /** The tag id is the numeric id or the app's encoded form of it (Base64 of "<id>teltador"). */
    @Synchronized
    fun untag(user: User, body: JsonObject?) {
        val threadId = body?.str("threadId") ?: throw HttpError(400, "threadId missing")
        val raw = body.str("tagId") ?: throw HttpError(400, "tagId missing")
        val id = raw.toIntOrNull()
            ?: runCatching { String(Base64.getDecoder().decode(raw)).removeSuffix("teltador").toInt() }.getOrNull()
            ?: throw HttpError(400, "unknown tag id $raw")
        val sh = sharedOf(user, threadId) ?: throw HttpError(404, "thread not shared")
        if (!sh.tagIds.remove(id)) return
        teamOf(user).tags.firstOrNull { it.id == id }?.let { tagRealtime(sh, "remove ${it.name}") }
    }

    private fun tagRealtime(sh: Shared, value: String) = sh.threadIds.forEach { (email, memberThreadId) ->
        push("realtime/assignment/${md5(email)}/item", mapOf(
            "threadId" to memberThreadId, "type" to "tags", "assigneeEmail" to sh.assignee, "value" to value
        ))
    }

    /**
     * Label counts of the caller's shared inboxes: open threads per Unassigned / Mine / Assigned
     * and pending threads, one entry per shared inbox (type "sharedInbox").
     */
    @Synchronized
    fun labelCounts(user: User, labelNames: List<String>): Map<String, Any?> {
        val inboxes = sharedLabelsOf(user).filter { it.bool("shareInbox") }
        val data = inboxes.flatMap { inbox ->
            val threads = shared.values.filter { it.sharedLabelId == inbox.str("sharedLabelId") && it.threadIds.containsKey(user.email) }
            labelNames.mapNotNull { name ->
                val (assigned, mine, pending) = when (name) {
                    "Teltador/Shared/Unassigned" -> Triple(false, false, false)
                    "Teltador/Shared/Mine" -> Triple(true, true, false)
                    "Teltador/Shared/Assigned" -> Triple(true, false, false)
                    "Teltador/Shared/Pending" -> Triple(false, false, true)
                    else -> return@mapNotNull null
                }
                val count = threads.count {
                    if (pending) it.status == "pending"
                    else it.status == "open" && (it.assignee != null) == assigned && (it.assignee == user.email) == mine
                }
                mapOf(
                    "id" to inbox.str("sharedLabelId"), "isAssigned" to assigned, "isAssignedToMe" to mine,
                    "isPending" to pending, "threadsTotal" to count, "type" to "sharedInbox"
                )
            }
        }
        return mapOf("meta" to mapOf("status" to 200), "data" to data)
    }

    /** Shared labels the caller owns or is shared with. */
    private fun sharedLabelsOf(user: User): List<JsonObject> = teamOf(user).sharedLabels.map { it.asJsonObject }.filter { label ->
        label.str("owner") == user.email || label.arr("sharedWithUsers").any { it.asJsonObject.str("email") == user.email }
    }

    @Synchronized
    fun sharedLabels(user: User) = mapOf("meta" to mapOf("status" to 200), "data" to sharedLabelsOf(user).map { label ->
        JsonObject().also { o ->
            listOf("sharedLabelId", "name").forEach { o.addProperty(it, label.str(it)) }
            o.addProperty("isActive", label.get("isActive")?.asBoolean ?: true)
            o.addProperty("shareInbox", label.bool("shareInbox"))
            o.add("sharedWithUsers", label.arr("sharedWithUsers"))
        }
    })

    /** Who views or writes the shared conversation, written where the app's realtime listener reads it. */
    @Synchronized
    fun presence(user: User, body: JsonObject?, add: Boolean) {
        val threadId = body?.str("threadId") ?: throw HttpError(400, "threadId missing")
        val action = body.str("action") ?: throw HttpError(400, "action missing")
        val sh = sharedOf(user, threadId) ?: throw HttpError(404, "thread not shared")
        sh.presence.remove(user.email to action)
        if (add) sh.presence += user.email to action
        push("presence/sharedEmail/${md5(teamOf(user).admin.ifEmpty { user.email })}/group/${sh.id}", sh.presence.associate { (email, act) ->
            "${md5(email)}-$act" to mapOf("action" to act, "userOrigin" to email, "userDisplayName" to users[email]?.name, "userPictureUrl" to users[email]?.picture)
        })
    }

    // ---------------------------------------------------------------- notes

    private fun notesOf(user: User, threadId: String): List<Note> =
        sharedOf(user, threadId)?.notes ?: user.privateNotes[threadId] ?: emptyList()

    private fun noteJson(note: Note, threadId: String) = users[note.author].let {
        mapOf(
            "body" to note.body, "created" to note.created, "email" to note.author,
            "firstName" to (it?.firstName ?: ""), "lastName" to (it?.lastName ?: ""),
            "messageId" to threadId, "noteId" to note.noteId, "pictureUrl" to (it?.picture ?: ""), "threadId" to threadId
        )
    }

    @Synchronized
    fun notes(user: User, threadId: String) = mapOf("data" to mapOf("notes" to notesOf(user, threadId).map { noteJson(it, threadId) }))

    /**
     * A note on a shared thread is seen by every member; "shared" shares the thread with those
     * members first. Mentioned members get a live feed entry.
     */
    @Synchronized
    fun createNote(user: User, body: JsonObject?): Map<String, Any?> {
        val note = body?.getAsJsonObject("note") ?: throw HttpError(400, "note missing")
        val threadId = note.str("threadId") ?: throw HttpError(400, "threadId missing")
        val text = note.str("body")?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "body missing")
        val sharedWith = note.arr("shared").map { teammate(user, it.asString) }
        var sh = sharedOf(user, threadId)
        if (sharedWith.isNotEmpty()) {
            sh = sh ?: share(user, threadId, note.str("subject") ?: "", "share")
            sharedWith.forEach { join(sh, it, threadId) }
        }
        sh?.takeIf { it.subject.isEmpty() }?.subject = note.str("subject") ?: ""
        val created = (note.get("created")?.asLong ?: System.currentTimeMillis()) / 1000
        val saved = Note(nextId("-note"), text, created, user.email)
        if (sh == null) user.privateNotes.getOrPut(threadId) { mutableListOf() } += saved else sh.notes += saved
        user.usage["notes"] = used(user, "notes") + 1
        val mentioned = note.arr("mentioned").map { it.asString }.toSet()
        (sh?.threadIds ?: mapOf(user.email to threadId)).forEach { (email, memberThreadId) ->
            if (email != user.email && email in mentioned) feed(users[email]!!, "note", sh, mapOf(
                "eventType" to "mentioned", "subject" to (sh?.subject ?: ""), "body" to text, "author" to person(user)
            ))
            push("notes/${md5(email)}/lastNote", mapOf(
                "threadId" to memberThreadId, "noteId" to saved.noteId, "body" to text, "created" to created * 1000,
                "email" to user.email, "pictureUrl" to user.picture, "type" to "insert"
            ))
        }
        return mapOf("message" to "Note created", "data" to mapOf("key" to saved.noteId))
    }

    @Synchronized
    fun deleteNote(user: User, threadId: String, noteId: String) {
        val sh = sharedOf(user, threadId)
        val list = sh?.notes ?: user.privateNotes[threadId] ?: throw HttpError(404, "no such note")
        val note = list.firstOrNull { it.noteId == noteId } ?: throw HttpError(404, "no such note")
        if (note.author != user.email) throw HttpError(403, "only the author deletes a note")
        list.remove(note)
        (sh?.threadIds ?: mapOf(user.email to threadId)).forEach { (email, memberThreadId) ->
            push("notes/${md5(email)}/lastNote", mapOf("threadId" to memberThreadId, "noteId" to noteId, "type" to "delete"))
        }
    }

    // ---------------------------------------------------------------- snooze, schedule

    @Synchronized
    fun createSnooze(user: User, body: JsonObject?) {
        val threadIds = body.arr("threadId").map { it.asString }.ifEmpty { throw HttpError(400, "threadId missing") }
        body!!.getAsJsonObject("timer")?.get("timestamp") ?: throw HttpError(400, "timer missing")
        threadIds.forEach { user.snoozes[it] = body }
        val counter = if (body.str("action") == "followup") "followups" else "snoozed"
        user.usage[counter] = used(user, counter) + threadIds.size
    }

    @Synchronized
    fun deleteSnooze(user: User, body: JsonObject?) {
        body.arr("threadIds").forEach { user.snoozes.remove(it.asString) }
    }

    @Synchronized
    fun schedules(user: User) = mapOf("data" to user.schedules.mapValues { (id, body) ->
        mapOf("id" to id, "threadId" to (body.str("threadId") ?: body.str("draftId") ?: ""))
    })

    @Synchronized
    fun createSchedule(user: User, body: JsonObject?) {
        body?.getAsJsonObject("timer")?.get("timestamp") ?: throw HttpError(400, "timer missing")
        user.schedules[nextId("schedule-")] = body
        user.usage["scheduled"] = used(user, "scheduled") + 1
    }

    // ---------------------------------------------------------------- tracking

    private fun recipients(list: JsonArray) = list.map { it.asJsonObject.let { r -> (r.str("emailAddress") ?: "") to (r.str("name") ?: "") } }

    @Synchronized
    fun saveTracker(user: User, body: JsonObject?) {
        val id = body?.str("id") ?: throw HttpError(400, "id missing")
        val all = body.getAsJsonObject("recipients")?.arr("all") ?: JsonArray()
        addTracker(user, id, body.str("threadId"), body.str("messageId"), body.str("subject"), body.str("created"), recipients(all), body.bool("mute"))
    }

    private fun addTracker(user: User, id: String, threadId: String?, messageId: String?, subject: String?, created: String?, recipients: List<Pair<String, String>>, mute: Boolean) {
        user.trackers.removeIf { it.id == id }
        user.trackers += Tracker(id, user.email, threadId, messageId, subject, created?.toLongOrNull() ?: now(), recipients).also { it.mute = mute }
    }

    @Synchronized
    fun trackers(user: User) = mapOf("meta" to mapOf("status" to 200), "data" to user.trackers.filter { it.threadId != null }.map { t ->
        val opens = t.opens.filter { it["url"] == null }
        mapOf(
            "messageId" to (t.messageId ?: ""), "threadId" to t.threadId, "timestamp" to t.created,
            "opensCount" to opens.size, "lastOpen" to (opens.maxOfOrNull { it["timestamp"] as Long } ?: 0L)
        )
    })

    /** Opens (links false) or link clicks (links true) of the thread's trackers. */
    @Synchronized
    fun opens(user: User, threadId: String, sharedEmail: Boolean, links: Boolean): Map<String, Any?> {
        val owners = sharedOf(user, threadId)?.takeIf { sharedEmail }?.threadIds?.map { users[it.key]!! to it.value } ?: listOf(user to threadId)
        val data = owners.flatMap { (owner, ownerThreadId) ->
            owner.trackers.filter { it.threadId == ownerThreadId }.flatMap { t -> t.opens.filter { (it["url"] != null) == links } }
        }.map { it + ("threadId" to threadId) }
        return mapOf("meta" to mapOf("status" to 200, "code" to "OK"), "data" to data)
    }

    /** Flips the mute of the open notifications of the caller's trackers on that thread. */
    @Synchronized
    fun muteThread(user: User, body: JsonObject?) {
        val threadId = body?.str("threadId") ?: throw HttpError(400, "threadId missing")
        val trackers = user.trackers.filter { it.threadId == threadId }.ifEmpty { throw HttpError(404, "thread not tracked") }
        val mute = !trackers.first().mute
        trackers.forEach { t -> t.mute = mute; t.opens.forEach { it["mute"] = mute } }
    }

    /**
     * Records an open (url null) or a link click of a tracked message, as the tracking pixel or
     * link redirect would: o holds trackerId (or owner and threadId) and the opener's emailAddress,
     * name, agentPlatform, city, country_code, country_name, latitude, longitude, url.
     */
    @Synchronized
    fun recordOpen(o: JsonObject) {
        val tracker = o.str("trackerId")?.let { id -> users.values.flatMap { it.trackers }.firstOrNull { it.id == id } }
            ?: users[o.str("owner")]?.trackers?.lastOrNull { it.threadId == o.str("threadId") }
            ?: throw HttpError(404, "unknown tracker")
        val owner = users[tracker.owner]!!
        val email = o.str("emailAddress") ?: tracker.recipients.firstOrNull()?.first ?: ""
        val open = mutableMapOf<String, Any?>(
            "threadId" to tracker.threadId, "messageId" to (tracker.messageId ?: ""), "timestamp" to now(),
            "email" to email, "emailAddress" to email,
            "name" to (o.str("name") ?: tracker.recipients.firstOrNull { it.first == email }?.second),
            "agentPlatform" to o.str("agentPlatform"), "country_code" to o.str("country_code"),
            "country_name" to o.str("country_name"), "city" to o.str("city"),
            "latitude" to o.str("latitude")?.toFloat(), "longitude" to o.str("longitude")?.toFloat(),
            "url" to o.str("url"), "mute" to tracker.mute
        )
        tracker.opens += open
        if (tracker.mute) return
        feed(owner, "tracked", null, mapOf(
            "subject" to tracker.subject, "agent" to mapOf("platform" to open["agentPlatform"]),
            "city" to open["city"], "countryName" to open["country_name"],
            "latitude" to open["latitude"], "longitude" to open["longitude"],
            "recipient" to mapOf("name" to open["name"], "emailAddress" to email)
        ), tracker.threadId, tracker.messageId)
        push("tracked/${md5(owner.email)}/lastTracked", open.toMap())
    }

    /** The tracking pixel: its name is URL-safe Base64 of "UID|<tracker id>|<recipient>". */
    fun pixelOpen(data: String) {
        val parts = runCatching { String(Base64.getUrlDecoder().decode(data)).split("|") }.getOrNull()
        if (parts == null || parts.size < 3 || parts[0] != "UID") throw HttpError(404, "unknown pixel")
        recordOpen(JsonObject().apply { addProperty("trackerId", parts[1]); addProperty("emailAddress", parts[2]) })
    }

    // ---------------------------------------------------------------- send post-processing

    @Synchronized
    fun postProcessing(user: User, body: JsonObject?) {
        val messageId = body?.str("messageId") ?: throw HttpError(400, "messageId missing")
        body.arr("actions").forEach { a ->
            val action = a.asJsonObject
            val params = action.getAsJsonObject("params")
            when (action.str("type")) {
                "tracked" -> params?.let {
                    addTracker(user, it.str("id") ?: nextId("tracker-"), it.str("threadId"), it.str("messageId") ?: messageId,
                        it.str("subject"), it.str("created"), recipients(it.arr("recipients")), it.bool("mute"))
                }
                "sendandlabel" -> user.sentLabels[messageId] = params.arr("labelIds").map { it.asString }
                "followup" -> params?.let {
                    user.followUps[messageId] = it
                    user.usage["followups"] = used(user, "followups") + 1
                }
                "template" -> user.usage["templates"] = used(user, "templates") + 1
                "enrollment" -> params?.let { enroll(user, it) }
                else -> throw HttpError(400, "unknown post-processing action ${action.str("type")}")
            }
        }
    }

    private fun enroll(user: User, params: JsonObject) {
        val sequenceId = params.str("enrolledSequenceId")
        val seq = users.values.flatMap { u -> u.sequences.map { u to it.asJsonObject } }.firstOrNull { it.second.str("sequenceId") == sequenceId }
            ?: throw HttpError(404, "unknown sequence $sequenceId")
        user.enrollments += params
        feed(user, "sequence", null, mapOf(
            "sequenceName" to seq.second.str("name"), "enrolled" to true, "share" to false,
            "recipients" to params.arr("recipients"), "sequenceOwner" to seq.first.name, "pictureUrl" to seq.first.picture
        ))
    }

    // ---------------------------------------------------------------- live feed

    private fun person(user: User) = mapOf(
        "userId" to user.id, "email" to user.email, "name" to user.name,
        "firstName" to user.firstName, "lastName" to user.lastName, "pictureUrl" to user.picture
    )

    private fun feed(to: User, type: String, sh: Shared?, data: Map<String, Any?>, threadId: String? = null, messageId: String? = null) {
        val memberThreadId = threadId ?: sh?.threadIds?.get(to.email)
        val createdAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis())
        val activity = mutableMapOf<String, Any?>(
            "activityId" to nextId("activity-"), "threadId" to memberThreadId, "messageId" to (messageId ?: memberThreadId),
            "userId" to to.id, "type" to type, "payload" to mapOf("data" to data, "version" to 1),
            "createdAt" to mapOf("value" to createdAt), "conversationId" to null, "conversationItemId" to null,
            "typeId" to null, "isRead" to false
        )
        to.feed += activity
        push("realtime/livefeed/${md5(to.email)}/lastItem", activity + ("payload" to mapOf("data" to gson.toJson(data), "version" to 1)))
    }

    /** Newest first; types filters by activity type when given. */
    @Synchronized
    fun liveFeed(user: User, from: Int, limit: Int, types: List<String>) = mapOf(
        "meta" to mapOf("status" to 200),
        "data" to user.feed.asReversed().filter { types.isEmpty() || it["type"] in types }.drop(from).take(limit).map { it.toMap() }
    )

    @Synchronized
    fun markFeedRead(user: User, activityId: String) {
        val activity = user.feed.firstOrNull { it["activityId"] == activityId } ?: throw HttpError(404, "no such activity")
        activity["isRead"] = true
    }

    // ---------------------------------------------------------------- seeded catalogues

    @Synchronized
    fun avatars(body: JsonObject?): Map<String, Any?> {
        val emails = body.arr("emails").map { it.asString }
        val defaults = body.arr("uris").map { it.asString }
        return mapOf("data" to emails.mapIndexed { i, email ->
            users[email]?.picture?.takeIf { it.isNotEmpty() } ?: defaults.getOrNull(i) ?: ""
        })
    }

    @Synchronized
    fun blacklist() = mapOf("blacklist" to blacklist.arr("blacklist"), "dictionary" to blacklist.arr("dictionary"))

    @Synchronized
    fun templates(user: User) = mapOf("meta" to mapOf("status" to 200), "data" to user.templates)

    @Synchronized
    fun sharedTemplates(user: User) = mapOf("meta" to mapOf("status" to 200), "data" to mapOf("templates" to teamOf(user).sharedTemplates))

    @Synchronized
    fun sequences(user: User) = mapOf("meta" to mapOf("status" to 200), "data" to user.sequences.map { it.asJsonObject }.map {
        mapOf("sequenceId" to it.str("sequenceId"), "name" to it.str("name"), "email" to user.email, "isDraft" to (it.get("isDraft")?.asInt ?: 0))
    })

    @Synchronized
    fun sequence(user: User, id: String): Map<String, Any?> {
        val seq = user.sequences.map { it.asJsonObject }.firstOrNull { it.str("sequenceId") == id } ?: throw HttpError(404, "no such sequence")
        return mapOf("meta" to mapOf("status" to 200), "data" to mapOf("sequenceActions" to seq.arr("sequenceActions"), "variables" to seq.arr("variables")))
    }

    @Synchronized
    fun rules(user: User) = mapOf("data" to user.rules)

    private fun meetingTypes(user: User): List<Pair<User, JsonObject>> = teamMembers(user).flatMap { owner ->
        owner.meetingTypes.map { owner to it.asJsonObject }
    }.filter { (owner, type) -> owner == user || type.arr("users").any { it.asString == user.email } }

    private fun meetingType(id: String): Pair<User, JsonObject> =
        users.values.flatMap { u -> u.meetingTypes.map { u to it.asJsonObject } }.firstOrNull { it.second.str("meetingTypeId") == id }
            ?: throw HttpError(404, "no such meeting type")

    private val statusCodeOk = mapOf("status" to 200, "code" to "OK")

    @Synchronized
    fun meetingSettings(user: User) = mapOf("meta" to statusCodeOk, "data" to user.meetingSettings)

    @Synchronized
    fun meetingsBasic(user: User) = mapOf("meta" to statusCodeOk, "data" to meetingTypes(user).map { (owner, t) ->
        mapOf(
            "meetingTypeId" to t.str("meetingTypeId"), "ownerEmail" to owner.email, "meetingTitle" to t.str("meetingTitle"),
            "hashtag" to t.str("hashtag"), "active" to (t.get("active")?.asBoolean ?: true)
        )
    })

    @Synchronized
    fun meetingFull(id: String): Map<String, Any?> {
        val (owner, t) = meetingType(id)
        val members = listOf(owner.email) + t.arr("users").map { it.asString }
        return mapOf("meta" to statusCodeOk, "data" to mapOf(
            "meetingTypeId" to id, "isActive" to (t.get("active")?.asBoolean ?: true), "ownerId" to owner.id,
            "duration" to (t.get("duration")?.asInt ?: 30), "description" to (t.str("description") ?: ""),
            "timezone" to (t.str("timezone") ?: "UTC"), "meetingUrl" to meetingUrl(owner, t),
            "meetingTypeUsers" to members.distinct().map { email ->
                mapOf("userId" to (users[email]?.id ?: email), "user" to users[email]?.let {
                    mapOf("firstName" to it.firstName, "lastName" to it.lastName, "email" to it.email, "pictureUrl" to it.picture)
                })
            }
        ))
    }

    private fun meetingUrl(owner: User, t: JsonObject) =
        t.str("meetingUrl") ?: ((owner.meetingSettings.str("prefixMeetingUrl") ?: "") + (t.str("hashtag") ?: ""))

    /** The snippet the composer inserts: a link to the booking page. */
    @Synchronized
    fun meetingTemplate(id: String): Map<String, Any?> {
        val (owner, t) = meetingType(id)
        return mapOf("meta" to statusCodeOk, "data" to "<a href=\"${meetingUrl(owner, t)}\">${t.str("meetingTitle") ?: ""}</a>")
    }

    /** The seeded slots less those booked. */
    @Synchronized
    fun meetingSlots(id: String): Map<String, Any?> {
        val (_, t) = meetingType(id)
        val booked = bookedSlots[id] ?: emptySet<Long>()
        return mapOf("meta" to statusCodeOk, "data" to t.arr("slots").map { it.asJsonObject }.filter { it.get("startTime").asLong !in booked })
    }

    /** An invitee books a slot: it is no longer offered and the owner's live feed tells of it. */
    @Synchronized
    fun bookMeeting(o: JsonObject) {
        val id = o.str("meetingTypeId") ?: throw HttpError(400, "meetingTypeId missing")
        val (owner, t) = meetingType(id)
        val start = o.get("startTime")?.asLong ?: throw HttpError(400, "startTime missing")
        if (t.arr("slots").none { it.asJsonObject.get("startTime").asLong == start }) throw HttpError(404, "no such slot")
        if (!bookedSlots.getOrPut(id) { mutableSetOf() }.add(start)) throw HttpError(409, "slot already booked")
        feed(owner, "meeting", null, mapOf(
            "action" to "booked", "eventLink" to meetingUrl(owner, t),
            "inviteeEmail" to (o.str("inviteeEmail") ?: throw HttpError(400, "inviteeEmail missing")), "meetingTimestamp" to start
        ))
    }

    // ---------------------------------------------------------------- helpers

    private fun push(path: String, value: Any?) {
        realtime?.invoke(path, plain(gson.toJsonTree(value)))
    }

    /** A Gson tree as the plain Map/List/String/Number/Boolean values a realtime snapshot holds. */
    private fun plain(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }
        e.isJsonArray -> e.asJsonArray.map { plain(it) }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isNumber -> e.asNumber.let { n -> if (n.toDouble() % 1.0 == 0.0) n.toLong() else n.toDouble() }
        else -> e.asString
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun color(index: Int) = listOf("#e53935", "#8e24aa", "#1e88e5", "#43a047", "#fdd835", "#fb8c00", "#6d4c41")[index % 7]

    companion object {
        fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        internal fun JsonObject?.str(key: String): String? = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        internal fun JsonObject?.bool(key: String): Boolean = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        internal fun JsonObject?.arr(key: String): JsonArray = this?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    }
}
