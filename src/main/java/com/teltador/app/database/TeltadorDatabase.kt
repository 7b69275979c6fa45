/*
 * Room database definition for the app's local store: the annotation lists every entity class and
 * the schema version, the abstract functions return Room-generated DAOs, and the companion object
 * owns one shared instance plus the chain of schema migrations. Callers run init once with a
 * Context before reading instance, and Room opens the file on first use. At that point it applies
 * every migration on the path from the stored version to 53. Migrations add columns, create
 * tables, or rebuild a table by renaming it, creating the new shape, copying rows and dropping the
 * old copy. Queued actions are a queue_item row plus a row with the same uuid in a table for their
 * kind.
 */
package com.teltador.app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.teltador.app.apis.model.BlackListTracker
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.compose.CcBccRule
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.apis.model.compose.Recipient
import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.SharedInboxLabelCount
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.sharing.SharedEmailUser
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketActivity
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.apis.model.user.Note
import com.teltador.app.apis.model.user.Schedule
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.apis.model.user.Tracker
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.dao.BlackListTrackerDao
import com.teltador.app.database.dao.LiveFeedActivityDao
import com.teltador.app.database.dao.PlanDao
import com.teltador.app.database.dao.ScheduleDao
import com.teltador.app.database.dao.compose.CcBccRuleDao
import com.teltador.app.database.dao.compose.DraftDao
import com.teltador.app.database.dao.compose.MeetingDao
import com.teltador.app.database.dao.compose.RecipientDao
import com.teltador.app.database.dao.compose.SequenceDao
import com.teltador.app.database.dao.compose.TemplateDao
import com.teltador.app.database.dao.labels.LabelDao
import com.teltador.app.database.dao.labels.SharedInboxLabelCountDao
import com.teltador.app.database.dao.queue.AssignOrCreateTicketTagQueueItemDao
import com.teltador.app.database.dao.queue.AssignThreadQueueItemDao
import com.teltador.app.database.dao.queue.ChangeTicketStatusQueueItemDao
import com.teltador.app.database.dao.queue.CreateLabelQueueItemDao
import com.teltador.app.database.dao.queue.CreateNoteQueueItemDao
import com.teltador.app.database.dao.queue.CreateSnoozeQueueItemDao
import com.teltador.app.database.dao.queue.DeleteNoteQueueItemDao
import com.teltador.app.database.dao.queue.DeletePermanentlyMessagesQueueItemDao
import com.teltador.app.database.dao.queue.DeleteSnoozeQueueItemDao
import com.teltador.app.database.dao.queue.ModifyLabelQueueItemDao
import com.teltador.app.database.dao.queue.QueueItemDao
import com.teltador.app.database.dao.queue.SettingBooleanQueueItemDao
import com.teltador.app.database.dao.queue.SettingIntQueueItemDao
import com.teltador.app.database.dao.queue.ShareThreadQueueItemDao
import com.teltador.app.database.dao.queue.UnTagConversationQueueItemDao
import com.teltador.app.database.dao.sharing.SharedEmailUserDao
import com.teltador.app.database.dao.sharing.ThreadAssignmentDao
import com.teltador.app.database.dao.sharing.TicketActivityDao
import com.teltador.app.database.dao.sharing.TicketTagDao
import com.teltador.app.database.dao.thread.MessageDao
import com.teltador.app.database.dao.thread.OpensDao
import com.teltador.app.database.dao.thread.ThreadDao
import com.teltador.app.database.dao.user.CurrentUserDao
import com.teltador.app.database.dao.user.NoteDao
import com.teltador.app.database.dao.user.SettingsDao
import com.teltador.app.database.dao.user.TeamMemberDao
import com.teltador.app.database.dao.user.TrackerDao
import com.teltador.app.database.dao.user.UserDao
import com.teltador.app.database.typeConverters.Converters
import com.teltador.app.database.typeConverters.DraftConverters
import com.teltador.app.database.typeConverters.MessageConverters
import com.teltador.app.database.typeConverters.PlanConverters
import com.teltador.app.database.typeConverters.QueueTypeConverters
import com.teltador.app.database.typeConverters.SettingsConverters
import com.teltador.app.database.typeConverters.TicketTagConverters
import com.teltador.app.database.typeConverters.UserConverters
import com.teltador.app.helpers.queue.items.AssignOrCreateTicketTagQueueItem
import com.teltador.app.helpers.queue.items.AssignThreadQueueItem
import com.teltador.app.helpers.queue.items.ChangeTicketStatusQueueItem
import com.teltador.app.helpers.queue.items.CreateLabelQueueItem
import com.teltador.app.helpers.queue.items.CreateNoteQueueItem
import com.teltador.app.helpers.queue.items.CreateSnoozeQueueItem
import com.teltador.app.helpers.queue.items.DeleteNoteQueueItem
import com.teltador.app.helpers.queue.items.DeletePermanentlyMessagesQueueItem
import com.teltador.app.helpers.queue.items.DeleteSnoozeQueueItem
import com.teltador.app.helpers.queue.items.ModifyLabelQueueItem
import com.teltador.app.helpers.queue.items.QueueItem
import com.teltador.app.helpers.queue.items.SettingBooleanQueueItem
import com.teltador.app.helpers.queue.items.SettingIntQueueItem
import com.teltador.app.helpers.queue.items.ShareThreadQueueItem
import com.teltador.app.helpers.queue.items.UnTagConversationQueueItem

/**
 * Room checks this list against the entity classes when the file is opened. A fresh install gets
 * its tables straight from the entities without running any migration. An older file must be
 * carried to version 53 by the registered migrations, after which Room compares each table's
 * columns, keys and indices with what the entities expect and throws on any difference. Changing
 * an entity therefore needs a version bump and a migration whose SQL produces exactly the new
 * shape. With exportSchema false, Room writes no schema JSON for these versions.
 */
@Database(
    entities = [User::class, CurrentUser::class, Label::class,
                Thread::class, Message::class,
                BlackListTracker::class, Open::class,
                Recipient::class, Plan::class,
                Template::class, Sequence::class,
                CcBccRule::class, ThreadAssignment::class,
                Settings::class, Draft::class,
                Tracker::class, Schedule::class,
                TeamMember::class, Note::class,
                TicketTag::class, SharedEmailUser::class,
                TicketActivity::class,
                Meeting::class, QueueItem::class,
                SettingBooleanQueueItem::class, SettingIntQueueItem::class,
                CreateNoteQueueItem::class, DeleteNoteQueueItem::class,
                CreateLabelQueueItem::class, ModifyLabelQueueItem::class,
                CreateSnoozeQueueItem::class, DeleteSnoozeQueueItem::class,
                ShareThreadQueueItem::class, AssignThreadQueueItem::class,
                AssignOrCreateTicketTagQueueItem::class, UnTagConversationQueueItem::class,
                ChangeTicketStatusQueueItem::class, SharedInboxLabelCount::class,
                LiveFeedActivity::class, DeletePermanentlyMessagesQueueItem::class],
    version = 53, exportSchema = false)
/**
 * Room applies these converter classes to entity fields whose Kotlin type has no direct column
 * type. Whatever text or number they write is what rows already on disk hold. A change to a
 * converter's format therefore also meets values written by earlier app versions, including those
 * the migrations below copy across unchanged.
 */
@TypeConverters(Converters::class, DraftConverters::class, MessageConverters::class,
    PlanConverters::class, QueueTypeConverters::class, SettingsConverters::class,
    TicketTagConverters::class, UserConverters::class)
/**
 * Abstract because Room generates the concrete subclass at build time; instances come from
 * Room.databaseBuilder, as in init, not from a constructor call.
 */
abstract class TeltadorDatabase : RoomDatabase() {

    // Each abstract accessor in this class gets its body from the Room-generated subclass, so
    // exposing a new DAO only takes another abstract function here. In the migrated schema the
    // user table is keyed by email. Many per-account tables declare user_id as a foreign key to
    // that email with ON DELETE CASCADE.
    abstract fun userDao(): UserDao

    abstract fun currentUserDao(): CurrentUserDao

    // Label rows are keyed by (label_id, user_id) since version 21, so the same label id can exist
    // once per account. The version 38 step adds indices on user_id and on (user_id, name).
    abstract fun labelDao(): LabelDao

    // Thread rows are keyed by (id, user_id), and message and ticket_activity rows reference that
    // pair with ON DELETE CASCADE. When foreign key enforcement is on, deleting a thread also
    // deletes its messages and activity rows.
    abstract fun threadDao(): ThreadDao

    // Message rows are keyed by (id, thread_id, user_id) and carry payload_headers as text. The
    // version 24 migration built that column from the former header table as a JSON-style array.
    abstract fun messageDao(): MessageDao

    // black_list_tracker rows, created at version 5, have an INTEGER id as their key and a NOT
    // NULL text column named dictionary.
    abstract fun blackListTrackerDao(): BlackListTrackerDao

    // Open rows are keyed by (thread_id, message_id, timestamp), so two opens of one message
    // recorded at the same timestamp share a key. Since version 25, descriptive columns such as
    // city, latitude and longitude may be NULL.
    abstract fun opensDao(): OpensDao

    // recipient rows are keyed by (email, user_id) and carry a NOT NULL name.
    abstract fun recipientDao(): RecipientDao

    // plan rows are keyed by (name, user_id), with features held as NOT NULL text.
    abstract fun planDao(): PlanDao

    // template rows are keyed by (id, user_id), so a template id appears at most once per account.
    abstract fun templateDao(): TemplateDao

    // sequence rows are keyed by (sequence_id, user_id) and carry the is_draft flag added at
    // version 23.
    abstract fun sequenceDao(): SequenceDao

    // cc_bcc_rule rows are keyed by (id, user_id); field, condition, trigger, recipients and
    // exceptions are all NOT NULL text.
    abstract fun ccBccRuleDao(): CcBccRuleDao

    // thread_assignment is keyed by (thread_id, user_id), so there is at most one row per thread
    // per account. Each row holds nullable assignee fields, the INTEGER flags is_pending and
    // is_closed, tags and sharing_type.
    abstract fun threadAssignmentDao(): ThreadAssignmentDao

    // settings is keyed by user_id alone, so each account has at most one settings row, holding
    // two NOT NULL text columns.
    abstract fun settingsDao(): SettingsDao

    // Draft rows are keyed by (uuid, user_id), and the flags is_send, is_discarded and is_tracked
    // are stored as INTEGER columns.
    abstract fun draftDao(): DraftDao

    // tracker rows are keyed by (user_id, thread_id, message_id) and hold opens_count, last_open
    // and timestamp.
    abstract fun trackerDao(): TrackerDao

    // schedule rows consist only of user_id and thread_id, both part of the key, so a thread is
    // listed at most once per account.
    abstract fun scheduleDao(): ScheduleDao

    // team_member is keyed by (user_id, email_address), which gives one row per teammate address
    // per account.
    abstract fun teamMemberDao(): TeamMemberDao

    // Since version 52, note_id is TEXT and notes are keyed by (user_id, thread_id, note_id). The
    // version 52 step recreated the table empty rather than converting the earlier integer ids.
    abstract fun noteDao(): NoteDao

    // ticket_tag rows are keyed by (tag_id, user_id) and carry a NOT NULL name and color.
    abstract fun ticketTagDao(): TicketTagDao

    // The shared_email_user key spans user_id, user_email and thread_id, so each sharer address
    // appears once per thread per account.
    abstract fun sharedEmailUserDao(): SharedEmailUserDao

    // ticket_activity rows reference thread(id, user_id) rather than user directly, so with
    // enforcement on they follow their thread on delete. The version 51 step emptied this table.
    abstract fun ticketActivityDao(): TicketActivityDao

    // Since version 45 the meeting table holds only user_id, meeting_type_id, owner_email,
    // meeting_title and hashtag. The wider layout created at version 44 was dropped without
    // copying its rows.
    abstract fun meetingDao(): MeetingDao

    // queue_item is the parent of every per-kind queue table and holds the shared fields type,
    // enqueue_date, status and retry_left. Each child row's uuid is both its primary key and a
    // foreign key to queue_item(uuid) with ON DELETE CASCADE. With enforcement on, a queue_item
    // row must therefore exist before its child row can be inserted.
    abstract fun queueItemDao(): QueueItemDao

    // setting_boolean_queue_item stores its value in an INTEGER column; Room maps a Kotlin Boolean
    // to 0 or 1 there.
    abstract fun settingBooleanQueueItemDao(): SettingBooleanQueueItemDao

    // setting_int_queue_item stores a setting_name and an INTEGER value under each queued uuid.
    abstract fun settingIntQueueItemDao(): SettingIntQueueItemDao

    // create_note_queue_item carries note_id, thread_id, body, subject, shared_with and mentioned.
    // Its note_id is TEXT since version 52.
    abstract fun createNoteQueueItemDao(): CreateNoteQueueItemDao

    // delete_note_queue_item identifies its note by thread_id plus a TEXT note_id.
    abstract fun deleteNoteQueueItemDao(): DeleteNoteQueueItemDao

    // create_label_queue_item holds only label_name besides its uuid.
    abstract fun createLabelQueueItemDao(): CreateLabelQueueItemDao

    // modify_label_queue_item holds thread_ids, add_label_ids and remove_label_ids, all NOT NULL
    // text.
    abstract fun modifyLabelQueueItemDao(): ModifyLabelQueueItemDao

    // create_snooze_queue_item holds thread_ids, an INTEGER timestamp and the if_no_reply flag.
    abstract fun createSnoozeQueueItemDao(): CreateSnoozeQueueItemDao

    // delete_snooze_queue_item holds only thread_ids besides its uuid.
    abstract fun deleteSnoozeQueueItemDao(): DeleteSnoozeQueueItemDao

    // share_thread_queue_item holds thread_id, subject and shared_email.
    abstract fun shareThreadQueueItemDao(): ShareThreadQueueItemDao

    // assign_thread_queue_item holds thread_id and team_member_email.
    abstract fun assignThreadQueueItemDao(): AssignThreadQueueItemDao

    // assign_or_create_ticket_tag_queue_item refers to its tag by tag_name, not by tag id.
    abstract fun assignOrCreateTicketTagQueueItemDao(): AssignOrCreateTicketTagQueueItemDao

    // un_tag_conversation_queue_item refers to its tag by tag_id together with thread_id.
    abstract fun unTagConversationQueueItemDao(): UnTagConversationQueueItemDao

    // change_ticket_status_queue_item holds thread_id and a ticket_status text.
    abstract fun changeTicketStatusQueueItemDao(): ChangeTicketStatusQueueItemDao

    // delete_permanently_messages_queue_item, created at version 50, holds message_ids. It took
    // the place of delete_permanently_queue_item, which held thread_ids and was dropped without
    // its rows being copied.
    abstract fun deletePermanentlyMessagesQueueItemDao(): DeletePermanentlyMessagesQueueItemDao

    // shared_inbox_label_count has a five-column key. There is one row per shared label, account
    // and combination of the is_assigned, is_assigned_to_me and is_pending flags, with
    // threads_total as that row's count.
    abstract fun sharedInboxLabelCountDao(): SharedInboxLabelCountDao

    // Since version 53 livefeed_activity is keyed by (activity_id, user_id). The rebuilds of this
    // table at versions 50 and 53 each started it empty.
    abstract fun liveFeedActivityDao(): LiveFeedActivityDao

    // Holds the shared instance, the file name and the Migration objects, all created once when
    // the companion is first accessed.
    companion object {


        /**
         * File name Room uses inside the app's databases directory. A different value makes Room
         * open or create another file, leaving the existing data behind and unmigrated.
         */
        private const val dataBaseName = "teltador-database"

        /**
         * Within this class only init assigns it, and reading it before init has run throws
         * UninitializedPropertyAccessException. It is a public var, so code elsewhere can also
         * replace it.
         */
        lateinit var instance: TeltadorDatabase

        /**
         * Checks the lateinit field through a property reference, which returns false instead of
         * throwing when instance has never been set.
         */
        fun isInitialized() = ::instance.isInitialized

        /**
         * Builds the database once and keeps it for the process; calls after the first do nothing,
         * so any Context passed later is ignored. build() does not open the file. Migrations and
         * schema validation run on the first database access, and that is where a failing
         * migration's exception surfaces.
         */
        fun init(context: Context) {
            // Prevents a second RoomDatabase from being built over the same file; a repeat call
            // keeps the first instance.
            if (!isInitialized()) {
                // The spread operator passes each Migration in ALL_MIGRATIONS as its own argument.
                // Every step here moves up by one version, so an upgrade from version 30 runs
                // 30→31, 31→32 and so on through 52→53 in that order. No destructive fallback is
                // configured, so a gap in the chain makes Room throw on open.
                val teltadorDatabase =
                    Room.databaseBuilder(
                        context,
                        TeltadorDatabase::class.java,
                        dataBaseName
                    ).addMigrations(*ALL_MIGRATIONS).build()
                // Assigned only after build() returns, so isInitialized stays false if the builder
                // throws.
                instance = teltadorDatabase
            }
        }

        /**
         * Every Migration below runs from Room's upgrade hook, which SQLiteOpenHelper wraps in one
         * transaction. A failing statement therefore rolls back every step applied during that
         * open, and the file keeps its old version. This first step adds a nullable detail column,
         * and ALTER TABLE ADD COLUMN gives existing users NULL there.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE user ADD COLUMN detail TEXT")
            }
        }

        /**
         * Adds the nullable format column to thread; threads already stored read it as NULL.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE thread ADD COLUMN format TEXT")
            }
        }

        /**
         * Adds two nullable message columns in one step. Both statements run in the same upgrade
         * transaction, so a failure in the second also undoes the first.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE message ADD COLUMN image_url TEXT")
                database.execSQL("ALTER TABLE message ADD COLUMN html TEXT")
            }
        }

        /**
         * Creates black_list_tracker with a single INTEGER primary key. IF NOT EXISTS lets the
         * statement pass when a table of that name is already present, but Room's later check
         * still requires its columns to match the entity.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS black_list_tracker (id INTEGER NOT NULL, dictionary TEXT NOT NULL, PRIMARY KEY(id))")
            }
        }

        /**
         * Adds the nullable attachments column to message; the rebuilds at versions 24 and 35 copy
         * it forward unchanged.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE message ADD COLUMN attachments TEXT")
            }
        }

        /**
         * Creates opens keyed by (thread_id, message_id, timestamp). For example, two rows for
         * thread T and message M with timestamp 1000 clash on that key, while timestamps 1000 and
         * 1001 make separate rows. The location columns start as NOT NULL here and become nullable
         * at version 25.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS opens (thread_id TEXT NOT NULL, message_id TEXT NOT NULL, timestamp INTEGER NOT NULL, email TEXT NOT NULL, name TEXT NOT NULL, agent_platform TEXT NOT NULL, country_code TEXT NOT NULL, country_name TEXT NOT NULL, city TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, image_url TEXT, url TEXT, PRIMARY KEY(thread_id, message_id, timestamp))")
            }
        }

        /**
         * First and last name start out nullable on user, and the version 53 rebuild of user keeps
         * them nullable.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE user ADD COLUMN first_name TEXT")
                database.execSQL("ALTER TABLE user ADD COLUMN last_name TEXT")
            }
        }

        /**
         * mute is added without a default, so every existing open reads NULL rather than 0.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE opens ADD COLUMN mute INTEGER")
            }
        }

        /**
         * Adds nullable replies_html and signature_html to message; the version 24 and 35 rebuilds
         * copy both forward.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE message ADD COLUMN replies_html TEXT")
                database.execSQL("ALTER TABLE message ADD COLUMN signature_html TEXT")
            }
        }

        /**
         * Creates template keyed by (id, user_id). FROM and TO are SQL keywords, so those column
         * names are single-quoted, which SQLite reads as an identifier where only a name fits. The
         * version 35 rebuild writes them with backticks instead.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS template (id TEXT NOT NULL, user_id TEXT NOT NULL, name TEXT NOT NULL, is_shared INTEGER NOT NULL, category TEXT NOT NULL, hashtag TEXT NOT NULL, body TEXT NOT NULL, 'from' TEXT NOT NULL, send INTEGER NOT NULL, signature INTEGER NOT NULL, subject TEXT NOT NULL, label_ids TEXT NOT NULL, 'to' TEXT NOT NULL, cc TEXT NOT NULL, bcc TEXT NOT NULL, owner_picture TEXT, PRIMARY KEY(id, user_id))")
            }
        }

        /**
         * Creates sequence keyed by (sequence_id, user_id). Only sequence_id, user_id, name and
         * is_full are NOT NULL; the message fields may be NULL.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS sequence (sequence_id TEXT NOT NULL, user_id TEXT NOT NULL, name TEXT NOT NULL, is_full INTEGER NOT NULL, 'from' TEXT, cc TEXT, bcc TEXT, subject TEXT, message TEXT, signature INTEGER, tracked INTEGER, variables TEXT, PRIMARY KEY(sequence_id, user_id))")
            }
        }

        /**
         * Creates cc_bcc_rule keyed by (id, user_id); trigger is an SQL keyword, hence its quotes.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS cc_bcc_rule (id TEXT NOT NULL, user_id TEXT NOT NULL, field TEXT NOT NULL, condition TEXT NOT NULL, 'trigger' TEXT NOT NULL, recipients TEXT NOT NULL, exceptions TEXT NOT NULL, PRIMARY KEY(id , user_id))")
            }
        }

        /**
         * Creates recipient keyed by (email, user_id). An address is stored once per account, so
         * the same address under two accounts makes two rows.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS recipient (user_id TEXT NOT NULL, email TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY(email, user_id))")
            }
        }

        /**
         * PLAN is an SQLite keyword, hence the quoted table name. Rows are keyed by (name,
         * user_id), giving one row per plan name per account.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS 'plan' (user_id TEXT NOT NULL, name TEXT NOT NULL, features TEXT NOT NULL, PRIMARY KEY(name, user_id))")
            }
        }

        /**
         * Adding a NOT NULL column needs a non-null DEFAULT, so existing messages receive
         * history_id 0.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE message ADD COLUMN history_id INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Empties the cached mail tables without changing their shape. Each table named here has
         * to exist in a version 16 file, or the DELETE throws and the whole upgrade rolls back.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DELETE FROM label_to_threads")
                database.execSQL("DELETE FROM thread")
                database.execSQL("DELETE FROM header")
                database.execSQL("DELETE FROM message")
                database.execSQL("DELETE FROM thread")
                database.execSQL("DELETE FROM label")
            }
        }

        /**
         * Creates shared_thread_id keyed by (thread_id, user_id). Version 35 rebuilds it with a
         * user foreign key, and version 43 drops it.
         */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS shared_thread_id (user_id TEXT NOT NULL, thread_id TEXT NOT NULL, PRIMARY KEY(thread_id, user_id))")
            }
        }

        /**
         * Creates assignee and a first thread_assignment layout, both of which the next step
         * discards.
         */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS assignee (id TEXT NOT NULL, email TEXT NOT NULL, first_name TEXT NOT NULL, last_name TEXT NOT NULL, picture_url TEXT NOT NULL, PRIMARY KEY(email, id))")
                database.execSQL("CREATE TABLE IF NOT EXISTS thread_assignment (user_id TEXT NOT NULL, thread_id TEXT NOT NULL, first_name TEXT NOT NULL, PRIMARY KEY(thread_id, user_id))")
            }
        }

        /**
         * Replaces assignee and the old thread_assignment with one thread_assignment table whose
         * assignee fields sit in its own columns. Nothing is copied across, so the new table
         * starts empty.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DELETE FROM assignee")
                database.execSQL("DELETE FROM thread_assignment")
                database.execSQL("DROP TABLE IF EXISTS assignee")
                database.execSQL("DROP TABLE IF EXISTS thread_assignment")
                database.execSQL("CREATE TABLE IF NOT EXISTS thread_assignment (user_id TEXT NOT NULL, thread_id TEXT NOT NULL, assignee_email TEXT NOT NULL, assignee_first_name TEXT NOT NULL, assignee_last_name TEXT NOT NULL, assignee_picture_url TEXT NOT NULL, PRIMARY KEY(thread_id, user_id))")
            }
        }

        /**
         * Rebuilds label with the same columns. ALTER TABLE cannot change a column's constraints
         * or a table's primary key, so the table is renamed, recreated in the wanted shape,
         * refilled from the old copy, and the old copy is dropped. The new shape keys labels by
         * (label_id, user_id).
         */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            // The SELECT writes the column as `order` with backticks. A single-quoted 'order'
            // there would be read as a text literal and put the word order into every row, while
            // in the CREATE and INSERT column lists single quotes are taken as a name. Each
            // selected column must exist in the version 20 table or the INSERT fails.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE label RENAME TO label_old")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS label (label_id TEXT NOT NULL, name TEXT NOT NULL, user_id TEXT NOT NULL, color TEXT NOT NULL, unread_count INTEGER NOT NULL, type INTEGER NOT NULL, 'order' INTEGER NOT NULL, image_url TEXT, is_shared_label INTEGER NOT NULL, PRIMARY KEY(label_id, user_id))")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO label (label_id, name, user_id, color, unread_count, type, 'order', image_url, is_shared_label)" +
                        "SELECT label_id, name, user_id, color, unread_count, type, `order`, image_url, is_shared_label" +
                        "   FROM label_old"
                )

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS label_old")
            }
        }

        /**
         * Rebuilds team_member with primary key (user_id, email_address), using the same rename,
         * create, copy and drop order as the label rebuild.
         */
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            // The INSERT copies every old row as is, with no grouping. Two old rows sharing a
            // (user_id, email_address) pair would therefore make it fail with a constraint error
            // and roll back the upgrade.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE team_member RENAME TO team_member_old")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS team_member (user_id TEXT NOT NULL, display_name TEXT NOT NULL, email_address TEXT NOT NULL, photo_url TEXT, role TEXT NOT NULL, PRIMARY KEY(user_id, email_address))")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO team_member (user_id, display_name, email_address, photo_url, role)" +
                        "SELECT user_id, display_name, email_address, photo_url, role" +
                        "   FROM team_member_old"
                )

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS team_member_old")
            }
        }

        /**
         * Existing sequences get is_draft 0 through the default that the new NOT NULL column
         * requires.
         */
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE sequence ADD COLUMN is_draft INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Rebuilds message, keyed by (id, thread_id), and folds the separate header table into a
         * payload_headers text column. The old labels_ids column becomes label_ids along the way.
         */
        private val MIGRATION_23_24 = object : Migration(23, 24) {
            // The copy LEFT JOINs header and, for each message, uses GROUP_CONCAT to put one
            // object per header inside '[...]', doubling backslashes and escaping double quotes.
            // Example: headers Subject = Hi and To = x give [{"name":
            // "Subject","value":"Hi"},{"name": "To","value":"x"}], in whatever order SQLite visits
            // them. For a message with no header rows every piece is NULL, GROUP_CONCAT returns
            // NULL, and payload_headers ends up NULL rather than [].
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE message RENAME TO message_old")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS message (\n" +
                        "    id TEXT NOT NULL,\n" +
                        "    thread_id TEXT NOT NULL,\n" +
                        "    history_id INTEGER NOT NULL,\n" +
                        "    label_ids TEXT,\n" +
                        "    snippet TEXT NOT NULL,\n" +
                        "    internal_date INTEGER NOT NULL,\n" +
                        "    image_url TEXT,\n" +
                        "    html TEXT,\n" +
                        "    replies_html TEXT,\n" +
                        "    signature_html TEXT,\n" +
                        "    attachments TEXT,\n" +
                        "    payload_headers TEXT,\n" +
                        "    \n" +
                        "    PRIMARY KEY(id, thread_id)\n" +
                        ")")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO message (id, thread_id, history_id, label_ids, snippet, internal_date, image_url, html, replies_html, signature_html, attachments, payload_headers)\n" +
                        "    SELECT m.id, m.thread_id, m.history_id, m.labels_ids as 'label_ids', m.snippet, m.internal_date, m.image_url, m.html, m.replies_html, m.signature_html, m.attachments, '[' || GROUP_CONCAT('{\"name\": \"' || REPLACE(REPLACE(h.name, '\\', '\\\\'), '\"', '\\\"') || '\",\"value\":\"' || REPLACE(REPLACE(h.value, '\\', '\\\\'), '\"', '\\\"') || '\"}', ',') || ']' as 'payload_headers' FROM message_old m\n" +
                        "        LEFT JOIN header h ON h.message_id = m.id\n" +
                        "    GROUP BY m.id, m.thread_id, m.history_id, m.labels_ids, m.snippet, m.internal_date, m.image_url, m.html, m.replies_html, m.signature_html, m.attachments"
                )

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS message_old")
                // header can only be dropped after the INSERT above has read it; from here on its
                // data exists only in payload_headers.
                database.execSQL("DROP TABLE IF EXISTS header")
            }
        }

        /**
         * Rebuilds opens to make agent_platform, country_code, country_name, city, latitude and
         * longitude nullable, which ALTER TABLE cannot do in place. The key stays (thread_id,
         * message_id, timestamp).
         */
        private val MIGRATION_24_25 = object : Migration(24, 25) {
            // The INSERT names every column on both sides, so moving url, mute and image_url
            // within the new table's column order does not shift any value.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE opens RENAME TO opens_old")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS opens (\n" +
                        "    thread_id TEXT NOT NULL,\n" +
                        "    message_id TEXT NOT NULL,\n" +
                        "    timestamp INTEGER NOT NULL,\n" +
                        "    email TEXT NOT NULL,\n" +
                        "    name TEXT NOT NULL,\n" +
                        "    agent_platform TEXT,\n" +
                        "    country_code TEXT,\n" +
                        "    country_name TEXT,\n" +
                        "    city TEXT,\n" +
                        "    latitude REAL,\n" +
                        "    longitude REAL,\n" +
                        "    url TEXT,\n" +
                        "    mute INTEGER,\n" +
                        "    image_url TEXT,\n" +
                        "    \n" +
                        "    PRIMARY KEY(thread_id, message_id, timestamp)\n" +
                        ")")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO opens (thread_id, message_id, timestamp, email, name, agent_platform, country_code, country_name, city, latitude, longitude, url, mute, image_url)\n" +
                        "    SELECT thread_id, message_id, timestamp, email, name, agent_platform, country_code, country_name, city, latitude, longitude, url, mute, image_url FROM opens_old"
                )

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS opens_old")
            }
        }

        /**
         * Rebuilds label_to_threads with a foreign key on (label_id, user_id) to label's primary
         * key, which that table has had since version 21. With ON DELETE CASCADE and enforcement
         * on, deleting a label removes its mapping row.
         */
        private val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE label_to_threads RENAME TO label_to_threads_old")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS label_to_threads (\n" +
                        "    user_id TEXT NOT NULL,\n" +
                        "    label_id TEXT NOT NULL,\n" +
                        "    thread_ids TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(user_id, label_id),\n" +
                        "    \n" +
                        "    CONSTRAINT fk_label_label_to_threads\n" +
                        "        FOREIGN KEY (label_id, user_id)\n" +
                        "        REFERENCES label(label_id, user_id)\n" +
                        "        ON DELETE CASCADE\n" +
                        ")")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO label_to_threads (user_id, label_id, thread_ids)\n" +
                        "    SELECT user_id, label_id, thread_ids FROM label_to_threads_old"
                )

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS label_to_threads_old")
            }
        }

        /**
         * Repeats the same rebuild with ON DELETE NO ACTION. With enforcement on, deleting a label
         * that still has a label_to_threads row is now reported as a constraint failure instead of
         * cascading. Version 35 switches back to CASCADE.
         */
        private val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE label_to_threads RENAME TO label_to_threads_old")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS label_to_threads (\n" +
                        "    user_id TEXT NOT NULL,\n" +
                        "    label_id TEXT NOT NULL,\n" +
                        "    thread_ids TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(user_id, label_id),\n" +
                        "    \n" +
                        "    CONSTRAINT fk_label_label_to_threads\n" +
                        "        FOREIGN KEY (label_id, user_id)\n" +
                        "        REFERENCES label(label_id, user_id)\n" +
                        "        ON DELETE NO ACTION\n" +
                        ")")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO label_to_threads (user_id, label_id, thread_ids)\n" +
                        "    SELECT user_id, label_id, thread_ids FROM label_to_threads_old"
                )

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS label_to_threads_old")
            }
        }

        /**
         * Existing tracker rows get timestamp 0 from the default that the new NOT NULL column
         * requires.
         */
        private val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE tracker ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Creates draft keyed by (uuid, user_id). Every column name is single-quoted, which covers
         * keywords such as from, to and references. Version 35 rebuilds the table with backticks
         * and a user foreign key.
         */
        private val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS draft (\n" +
                        "    'uuid' TEXT NOT NULL,\n" +
                        "    'user_id' TEXT NOT NULL,\n" +
                        "    'from' TEXT NOT NULL,\n" +
                        "    'subject' TEXT NOT NULL,\n" +
                        "    'to' TEXT NOT NULL,\n" +
                        "    'cc' TEXT NOT NULL,\n" +
                        "    'bcc' TEXT NOT NULL,\n" +
                        "    'message_html' TEXT NOT NULL,\n" +
                        "    'draft_id' TEXT,\n" +
                        "    'thread_id' TEXT,\n" +
                        "    'message_id' TEXT,\n" +
                        "    'attachments' TEXT NOT NULL,\n" +
                        "    'in_reply_to' TEXT,\n" +
                        "    'references' TEXT,\n" +
                        "    'is_send' INTEGER NOT NULL,\n" + // Boolean -> Int
                        "    'is_discarded' INTEGER NOT NULL,\n" + // Boolean -> Int
                        "    'is_tracked' INTEGER NOT NULL,\n" + // Boolean -> Int
                        "    'tracker_builder' TEXT,\n" +
                        "    'send_and_label_as' TEXT NOT NULL,\n" +
                        "    'schedule_time' TEXT,\n" +
                        "    'follow_up_time' TEXT,\n" +
                        "    'template_id' TEXT,\n" +
                        "    'variable_filled_in_sequence' TEXT NOT NULL,\n" +
                        "    'sequence_id' TEXT,\n" +
                        "    \n" +
                        "    PRIMARY KEY(uuid, user_id)\n" +
                        ")")
            }
        }

        /**
         * Rebuilds thread_assignment so the assignee columns may be NULL, and adds the NOT NULL
         * flags is_pending and is_closed.
         */
        private val MIGRATION_29_30 = object : Migration(29, 30) {
            // The copy selects the constant 0 for both new flags, so every existing assignment
            // arrives with is_pending 0 and is_closed 0, and its other columns keep their values.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE thread_assignment RENAME TO thread_assignment_old")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS thread_assignment (\n" +
                        "    user_id TEXT NOT NULL,\n" +
                        "    thread_id TEXT NOT NULL,\n" +
                        "    is_pending INTEGER NOT NULL,\n" + // Boolean -> Int
                        "    is_closed INTEGER NOT NULL,\n" + // Boolean -> Int
                        "    assignee_email TEXT,\n" +
                        "    assignee_first_name TEXT,\n" +
                        "    assignee_last_name TEXT,\n" +
                        "    assignee_picture_url TEXT,\n" +
                        "    \n" +
                        "    PRIMARY KEY(thread_id, user_id)\n" +
                        ")")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO thread_assignment (user_id, thread_id, is_pending, is_closed, assignee_email, assignee_first_name, assignee_last_name, assignee_picture_url)\n" +
                        "    SELECT user_id, thread_id, 0 as 'is_pending', 0 as 'is_closed', assignee_email, assignee_first_name, assignee_last_name, assignee_picture_url FROM thread_assignment_old"
                )

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS thread_assignment_old")
            }
        }

        /**
         * Creates ticket_tag keyed by (tag_id, user_id), one row per tag id per account; version
         * 35 adds the user foreign key.
         */
        private val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS ticket_tag (\n" +
                        "    user_id TEXT NOT NULL,\n" +
                        "    tag_id TEXT NOT NULL,\n" +
                        "    name TEXT NOT NULL,\n" +
                        "    color TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(tag_id, user_id)\n" +
                        ")")
            }
        }

        /**
         * Creates shared_email_user keyed by user_id, user_email and thread_id together, with
         * is_owner stored as an INTEGER flag.
         */
        private val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS shared_email_user (\n" +
                        "    user_id TEXT NOT NULL,\n" +
                        "    user_email TEXT NOT NULL,\n" +
                        "    thread_id TEXT NOT NULL,\n" +
                        "    is_owner INTEGER NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(user_id, user_email, thread_id)\n" +
                        ")")
            }
        }

        /**
         * tags is added NOT NULL, which SQLite allows only with a non-null default; existing
         * assignments receive that default.
         */
        private val MIGRATION_32_33 = object : Migration(32, 33) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE thread_assignment ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Both new label columns are nullable with a NULL default, so existing labels read NULL
         * for them.
         */
        private val MIGRATION_33_34 = object : Migration(33, 34) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE label ADD COLUMN is_shared_inbox INTEGER DEFAULT null")
                database.execSQL("ALTER TABLE label ADD COLUMN shared_label_id TEXT DEFAULT null")
            }
        }

        /**
         * Rebuilds the per-account tables so each declares a user_id foreign key to user(email)
         * with ON DELETE CASCADE, and gives message a user_id. Every copy groups by the new
         * primary key, so rows sharing a key collapse into one and the INSERT cannot hit a UNIQUE
         * failure. SQLite takes the remaining columns from an arbitrary row of each group.
         * Example: two old label rows with label_id L1 and user_id u1 become a single row.
         */
        private val MIGRATION_34_35 = object : Migration(34, 35) {
            // Order matters here: label is rebuilt before label_to_threads, whose new foreign key
            // names label, and thread before message, whose copy joins the new thread. The message
            // copy inner-joins thread on thread_id and takes user_id from it. A message whose
            // thread is missing is dropped, and a thread id stored under two accounts yields one
            // message row per account. thread_assignment_old is dropped first because renaming
            // onto an existing name fails.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename table
                database.execSQL("ALTER TABLE `label` RENAME TO `label_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `label` (`color` TEXT NOT NULL, `unread_count` INTEGER NOT NULL, `type` INTEGER NOT NULL, `order` INTEGER NOT NULL, `image_url` TEXT, `is_shared_label` INTEGER, `is_shared_inbox` INTEGER, `shared_label_id` TEXT, `label_id` TEXT NOT NULL, `name` TEXT NOT NULL, `user_id` TEXT NOT NULL, PRIMARY KEY(`label_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `label` (`color`, `unread_count`, `type`, `order`, `image_url`, `is_shared_label`, `is_shared_inbox`, `shared_label_id`, `label_id`, `name`, `user_id`) SELECT `color`, `unread_count`, `type`, `order`, `image_url`, `is_shared_label`, `is_shared_inbox`, `shared_label_id`, `label_id`, `name`, `user_id` FROM `label_old` GROUP BY `label_id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `label_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `label_to_threads` RENAME TO `label_to_threads_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `label_to_threads` (`user_id` TEXT NOT NULL, `label_id` TEXT NOT NULL, `thread_ids` TEXT NOT NULL, PRIMARY KEY(`user_id`, `label_id`), FOREIGN KEY(`label_id`, `user_id`) REFERENCES `label`(`label_id`, `user_id`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `label_to_threads` (`user_id`, `label_id`, `thread_ids`) SELECT `user_id`, `label_id`, `thread_ids` FROM `label_to_threads_old` GROUP BY `user_id`, `label_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `label_to_threads_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `thread` RENAME TO `thread_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `thread` (`has_attachment` INTEGER NOT NULL, `image_url` TEXT, `format` TEXT, `user_id` TEXT NOT NULL, `id` TEXT NOT NULL, `history_id` INTEGER NOT NULL, PRIMARY KEY(`id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")
                // Created without IF NOT EXISTS, so the name idx_thread_id must be unused in a
                // version 34 file or the upgrade fails. The index exists before the copy, and the
                // GROUP BY on (id, user_id) keeps the copied rows unique within it.
                database.execSQL("CREATE UNIQUE INDEX `idx_thread_id` ON `thread` (`id`, `user_id`);")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `thread` (`has_attachment`, `image_url`, `format`, `user_id`, `id`, `history_id`) SELECT `has_attachment`, `image_url`, `format`, `user_id`, `id`, `history_id` FROM `thread_old` GROUP BY `id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `thread_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `message` RENAME TO `message_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `message` (`image_url` TEXT, `html` TEXT, `replies_html` TEXT, `signature_html` TEXT, `attachments` TEXT, `id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `history_id` INTEGER NOT NULL, `label_ids` TEXT, `snippet` TEXT NOT NULL, `internal_date` INTEGER NOT NULL, `payload_headers` TEXT, `user_id` TEXT NOT NULL, PRIMARY KEY(`id`, `thread_id`, `user_id`), FOREIGN KEY(`thread_id`, `user_id`) REFERENCES `thread`(`id`, `user_id`) ON UPDATE NO ACTION ON DELETE CASCADE );");

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `message` (`image_url`, `html`, `replies_html`, `signature_html`, `attachments`, `id`, `thread_id`, `history_id`, `label_ids`, `snippet`, `internal_date`, `payload_headers`, `user_id`) SELECT mo.`image_url`, mo.`html`, mo.`replies_html`, mo.`signature_html`, mo.`attachments`, mo.`id`, mo.`thread_id`, mo.`history_id`, mo.`label_ids`, mo.`snippet`, mo.`internal_date`, mo.`payload_headers`, t.`user_id` as `user_id` FROM `message_old` mo JOIN `thread` t on t.`id` = mo.`thread_id` GROUP BY mo.`id`, mo.`thread_id`, t.`user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `message_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `settings` RENAME TO `settings_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`user_id` TEXT NOT NULL, `mobile_settings` TEXT NOT NULL, `firebase_settings` TEXT NOT NULL, PRIMARY KEY(`user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `settings` (`user_id`, `mobile_settings`, `firebase_settings`) SELECT `user_id`, `mobile_settings`, `firebase_settings` FROM `settings_old` GROUP BY `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `settings_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `tracker` RENAME TO `tracker_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `tracker` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `message_id` TEXT NOT NULL, `opens_count` INTEGER NOT NULL, `last_open` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `thread_id`, `message_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `tracker` (`user_id`, `thread_id`, `message_id`, `opens_count`, `last_open`, `timestamp`) SELECT `user_id`, `thread_id`, `message_id`, `opens_count`, `last_open`, `timestamp` FROM `tracker_old` GROUP BY `user_id`, `thread_id`, `message_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `tracker_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `schedule` RENAME TO `schedule_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `schedule` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, PRIMARY KEY(`user_id`, `thread_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `schedule` (`user_id`, `thread_id`) SELECT `user_id`, `thread_id` FROM `schedule_old` GROUP BY `user_id`, `thread_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `schedule_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `team_member` RENAME TO `team_member_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `team_member` (`user_id` TEXT NOT NULL, `display_name` TEXT NOT NULL, `email_address` TEXT NOT NULL, `photo_url` TEXT, `role` TEXT NOT NULL, PRIMARY KEY(`user_id`, `email_address`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `team_member` (`user_id`, `display_name`, `email_address`, `photo_url`, `role`) SELECT `user_id`, `display_name`, `email_address`, `photo_url`, `role` FROM `team_member_old` GROUP BY `user_id`, `email_address`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `team_member_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `note` RENAME TO `note_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `note` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `note_id` INTEGER NOT NULL, `body` TEXT NOT NULL, `created` INTEGER NOT NULL, `email` TEXT NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `picture_url` TEXT NOT NULL, PRIMARY KEY(`user_id`, `thread_id`, `note_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `note` (`user_id`, `thread_id`, `note_id`, `body`, `created`, `email`, `first_name`, `last_name`, `picture_url`) SELECT `user_id`, `thread_id`, `note_id`, `body`, `created`, `email`, `first_name`, `last_name`, `picture_url` FROM `note_old` GROUP BY `user_id`, `thread_id`, `note_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `note_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `template` RENAME TO `template_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `template` (`id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `name` TEXT NOT NULL, `is_shared` INTEGER NOT NULL, `category` TEXT NOT NULL, `hashtag` TEXT NOT NULL, `body` TEXT NOT NULL, `from` TEXT NOT NULL, `send` INTEGER NOT NULL, `signature` INTEGER NOT NULL, `subject` TEXT NOT NULL, `label_ids` TEXT NOT NULL, `to` TEXT NOT NULL, `cc` TEXT NOT NULL, `bcc` TEXT NOT NULL, `owner_picture` TEXT, PRIMARY KEY(`id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `template` (`id`, `user_id`, `name`, `is_shared`, `category`, `hashtag`, `body`, `from`, `send`, `signature`, `subject`, `label_ids`, `to`, `cc`, `bcc`, `owner_picture`) SELECT `id`, `user_id`, `name`, `is_shared`, `category`, `hashtag`, `body`, `from`, `send`, `signature`, `subject`, `label_ids`, `to`, `cc`, `bcc`, `owner_picture` FROM `template_old` GROUP BY `id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `template_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `sequence` RENAME TO `sequence_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `sequence` (`is_full` INTEGER NOT NULL, `from` TEXT, `cc` TEXT, `bcc` TEXT, `subject` TEXT, `message` TEXT, `signature` INTEGER, `tracked` INTEGER, `variables` TEXT, `sequence_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `name` TEXT NOT NULL, `is_draft` INTEGER NOT NULL, PRIMARY KEY(`sequence_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `sequence` (`is_full`, `from`, `cc`, `bcc`, `subject`, `message`, `signature`, `tracked`, `variables`, `sequence_id`, `user_id`, `name`, `is_draft`) SELECT `is_full`, `from`, `cc`, `bcc`, `subject`, `message`, `signature`, `tracked`, `variables`, `sequence_id`, `user_id`, `name`, `is_draft` FROM `sequence_old` GROUP BY `sequence_id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `sequence_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `cc_bcc_rule` RENAME TO `cc_bcc_rule_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `cc_bcc_rule` (`id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `field` TEXT NOT NULL, `condition` TEXT NOT NULL, `trigger` TEXT NOT NULL, `recipients` TEXT NOT NULL, `exceptions` TEXT NOT NULL, PRIMARY KEY(`id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `cc_bcc_rule` (`id`, `user_id`, `field`, `condition`, `trigger`, `recipients`, `exceptions`) SELECT `id`, `user_id`, `field`, `condition`, `trigger`, `recipients`, `exceptions` FROM `cc_bcc_rule_old` GROUP BY `id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `cc_bcc_rule_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `recipient` RENAME TO `recipient_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `recipient` (`user_id` TEXT NOT NULL, `email` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`email`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `recipient` (`user_id`, `email`, `name`) SELECT `user_id`, `email`, `name` FROM `recipient_old` GROUP BY `email`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `recipient_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `plan` RENAME TO `plan_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `plan` (`name` TEXT NOT NULL, `user_id` TEXT NOT NULL, `features` TEXT NOT NULL, PRIMARY KEY(`name`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `plan` (`name`, `user_id`, `features`) SELECT `name`, `user_id`, `features` FROM `plan_old` GROUP BY `name`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `plan_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `shared_thread_id` RENAME TO `shared_thread_id_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `shared_thread_id` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, PRIMARY KEY(`thread_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `shared_thread_id` (`user_id`, `thread_id`) SELECT `user_id`, `thread_id` FROM `shared_thread_id_old` GROUP BY `thread_id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `shared_thread_id_old`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `thread_assignment_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `thread_assignment` RENAME TO `thread_assignment_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `thread_assignment` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `is_pending` INTEGER NOT NULL, `is_closed` INTEGER NOT NULL, `tags` TEXT NOT NULL, `assignee_email` TEXT, `assignee_first_name` TEXT, `assignee_last_name` TEXT, `assignee_picture_url` TEXT, PRIMARY KEY(`thread_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `thread_assignment` (`user_id`, `thread_id`, `is_pending`, `is_closed`, `tags`, `assignee_email`, `assignee_first_name`, `assignee_last_name`, `assignee_picture_url`) SELECT `user_id`, `thread_id`, `is_pending`, `is_closed`, `tags`, `assignee_email`, `assignee_first_name`, `assignee_last_name`, `assignee_picture_url` FROM `thread_assignment_old` GROUP BY `thread_id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `thread_assignment_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `draft` RENAME TO `draft_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `draft` (`draft_id` TEXT, `thread_id` TEXT, `message_id` TEXT, `attachments` TEXT NOT NULL, `in_reply_to` TEXT, `references` TEXT, `is_send` INTEGER NOT NULL, `is_discarded` INTEGER NOT NULL, `is_tracked` INTEGER NOT NULL, `tracker_builder` TEXT, `send_and_label_as` TEXT NOT NULL, `schedule_time` TEXT, `follow_up_time` TEXT, `template_id` TEXT, `sequence_id` TEXT, `variable_filled_in_sequence` TEXT NOT NULL, `user_id` TEXT NOT NULL, `from` TEXT NOT NULL, `subject` TEXT NOT NULL, `to` TEXT NOT NULL, `cc` TEXT NOT NULL, `bcc` TEXT NOT NULL, `message_html` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `draft` (`draft_id`, `thread_id`, `message_id`, `attachments`, `in_reply_to`, `references`, `is_send`, `is_discarded`, `is_tracked`, `tracker_builder`, `send_and_label_as`, `schedule_time`, `follow_up_time`, `template_id`, `sequence_id`, `variable_filled_in_sequence`, `user_id`, `from`, `subject`, `to`, `cc`, `bcc`, `message_html`, `uuid`) SELECT `draft_id`, `thread_id`, `message_id`, `attachments`, `in_reply_to`, `references`, `is_send`, `is_discarded`, `is_tracked`, `tracker_builder`, `send_and_label_as`, `schedule_time`, `follow_up_time`, `template_id`, `sequence_id`, `variable_filled_in_sequence`, `user_id`, `from`, `subject`, `to`, `cc`, `bcc`, `message_html`, `uuid` FROM `draft_old` GROUP BY `uuid`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `draft_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `ticket_tag` RENAME TO `ticket_tag_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `ticket_tag` (`user_id` TEXT NOT NULL, `tag_id` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`tag_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `ticket_tag` (`user_id`, `tag_id`, `name`, `color`) SELECT `user_id`, `tag_id`, `name`, `color` FROM `ticket_tag_old` GROUP BY `tag_id`, `user_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `ticket_tag_old`;")

                // Rename table
                database.execSQL("ALTER TABLE `shared_email_user` RENAME TO `shared_email_user_old`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `shared_email_user` (`user_id` TEXT NOT NULL, `user_email` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `is_owner` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `user_email`, `thread_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Copy data from old table and insert it into new Table
                database.execSQL("INSERT INTO `shared_email_user` (`user_id`, `user_email`, `thread_id`, `is_owner`) SELECT `user_id`, `user_email`, `thread_id`, `is_owner` FROM `shared_email_user_old` GROUP BY `user_id`, `user_email`, `thread_id`;")

                // Drop Old Table
                database.execSQL("DROP TABLE IF EXISTS `shared_email_user_old`;")
            }
        }

        /**
         * Creates ticket_activity keyed by (thread_id, user_id, type, created), so two activities
         * of the same type on one thread with equal created values share a key. Its foreign key
         * targets thread(id, user_id), which is a valid parent key only since the version 35
         * rebuild. This step therefore has to stay after that one.
         */
        private val MIGRATION_35_36 = object : Migration(35, 36) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // TicketActivity Table
                database.execSQL("CREATE TABLE IF NOT EXISTS `ticket_activity` (\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `user_id` TEXT NOT NULL,\n" +
                        "    `type` TEXT NOT NULL,\n" +
                        "    `created` INTEGER NOT NULL,\n" +
                        "    `trigger_by_user_email` TEXT NOT NULL,\n" +
                        "    `trigger_by_user_name` TEXT NOT NULL,\n" +
                        "    `trigger_by_user_picture_url` TEXT NOT NULL,\n" +
                        "    `impacted_user_name` TEXT,\n" +
                        "    `impacted_user_email` TEXT,\n" +
                        "    `impacted_user_picture_url` TEXT,\n" +
                        "    \n" +
                        "    PRIMARY KEY (`thread_id`, `user_id`, `type`, `created`),\n" +
                        "    FOREIGN KEY(`thread_id`, `user_id`) REFERENCES `thread`(`id`, `user_id`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
            }
        }


        /**
         * Adds a nullable token column to user; existing users read NULL until a value is stored.
         */
        private val MIGRATION_36_37 = object : Migration(36, 37) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE user ADD COLUMN `firebase_token` TEXT")
            }
        }



        /**
         * Adds received_date to thread and message and query to thread, drops label_to_threads,
         * and creates a set of indices. Every added column starts as NULL on existing rows. The
         * two DELETE statements therefore remove every thread and every message present before
         * this step. None of the index statements has IF NOT EXISTS, so each name must be unused
         * in a version 37 file.
         */
        private val MIGRATION_37_38 = object : Migration(37, 38) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE thread ADD COLUMN `received_date` INTEGER DEFAULT NULL")
                database.execSQL("ALTER TABLE message ADD COLUMN `received_date` INTEGER DEFAULT NULL")
                database.execSQL("ALTER TABLE thread ADD COLUMN `query` TEXT DEFAULT NULL")
                database.execSQL("DELETE FROM thread WHERE `received_date` IS NULL")
                database.execSQL("DELETE FROM message WHERE `received_date` IS NULL")
                database.execSQL("DROP TABLE IF EXISTS `label_to_threads`")
                // user already has email as its primary key, and this named unique index sits
                // beside it. The version 53 rebuild of user drops it and creates it again.
                database.execSQL("CREATE UNIQUE INDEX `idx_u_user_pk` ON `user` (`email`);")
                // Each *_fk index in this step covers the user_id column that the table's foreign
                // key to user uses.
                database.execSQL("CREATE INDEX `idx_label_fk` ON `label` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_label_user_id_name` ON `label` (`user_id`, `name`);")
                database.execSQL("CREATE INDEX `idx_thread_fk` ON `thread` (`user_id`);")
                // Covers (thread_id, user_id), the columns of message's foreign key to thread.
                database.execSQL("CREATE INDEX `idx_message_ids` ON `message` (`thread_id`, `user_id`);")
                database.execSQL("CREATE INDEX `idx_note_ids` ON `note` (`user_id`, `thread_id`);")
                database.execSQL("CREATE INDEX `idx_template_fk` ON `template` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_sequence_fk` ON `sequence` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_cc_bcc_rule_fk` ON `cc_bcc_rule` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_recipient_fk` ON `recipient` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_plan_fk` ON `plan` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_shared_thread_id_fk` ON `shared_thread_id` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_thread_assignment_fk` ON `thread_assignment` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_draft_fk` ON `draft` (`user_id`);")
                database.execSQL("CREATE INDEX `idx_ticket_tag_fk` ON `ticket_tag` (`user_id`);")
            }
        }

        /**
         * Creates shared_inbox_label_count with a key over the label, the account and the three
         * flags. For example, one label under one account can have separate rows for is_pending 0
         * and is_pending 1, each with its own threads_total.
         */
        private val MIGRATION_38_39 = object : Migration(38, 39) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SharedInboxLabelCount Table
                database.execSQL("CREATE TABLE IF NOT EXISTS `shared_inbox_label_count` (\n" +
                        "    `shared_label_id` TEXT NOT NULL,\n" +
                        "    `user_id` TEXT NOT NULL,\n" +
                        "    `is_assigned` INTEGER NOT NULL,\n" +
                        "    `is_assigned_to_me` INTEGER NOT NULL,\n" +
                        "    `is_pending` INTEGER NOT NULL,\n" +
                        "    `threads_total` INTEGER NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`shared_label_id`, `user_id`, `is_assigned`, `is_assigned_to_me`, `is_pending`),\n" +
                        "    FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // Index on the foreign key column user_id, named in the same *_fk pattern as the
                // others.
                database.execSQL("CREATE INDEX `idx_shared_inbox_label_count_fk` ON `shared_inbox_label_count` (`user_id`);")
            }
        }

        /**
         * Existing labels get is_expanded 0 from the default that the new NOT NULL column
         * requires.
         */
        private val MIGRATION_39_40 = object : Migration(39, 40) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `label` ADD COLUMN `is_expanded` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Existing messages get is_schedule 0 from the default that the new NOT NULL column
         * requires.
         */
        private val MIGRATION_40_41 = object : Migration(40, 41) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `message` ADD COLUMN `is_schedule` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Existing assignments receive the text nothing as sharing_type, the default this NOT NULL
         * column needs.
         */
        private val MIGRATION_41_42 = object : Migration(41, 42) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `thread_assignment` ADD COLUMN `sharing_type` TEXT NOT NULL DEFAULT 'nothing'")
            }
        }

        /**
         * Dropping a table also drops its indices, so idx_shared_thread_id_fk, created at version
         * 38, disappears with it.
         */
        private val MIGRATION_42_43 = object : Migration(42, 43) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DROP TABLE IF EXISTS `shared_thread_id`")
            }
        }

        /**
         * Creates meeting keyed by (meeting_type_id, user_id), with a foreign key on user_id.
         */
        private val MIGRATION_43_44 = object : Migration(43, 44) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `meeting` (\n" +
                        "    `user_id` TEXT NOT NULL,\n" +
                        "    `meeting_type_id` TEXT NOT NULL,\n" +
                        "    `owner_email` TEXT NOT NULL,\n" +
                        "    `meeting_title` TEXT NOT NULL,\n" +
                        "    `hashtag` TEXT NOT NULL,\n" +
                        "    `owner_id` TEXT,\n" +
                        "    `duration` INTEGER,\n" +
                        "    `description` TEXT,\n" +
                        "    `timezone` TEXT,\n" +
                        "    `meeting_url` TEXT,\n" +
                        "    `meeting_type_users` TEXT NOT NULL,\n" +
                        "    `available_slots` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`meeting_type_id`, `user_id`),\n" +
                        "    FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // Created without IF NOT EXISTS; the next step drops the table and creates an
                // index of this name again.
                database.execSQL("CREATE INDEX `idx_meeting_fk` ON `meeting` (`user_id`);")
            }
        }

        /**
         * Replaces meeting with a narrower table; the old rows are discarded, not copied.
         */
        private val MIGRATION_44_45 = object : Migration(44, 45) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Delete Table
                database.execSQL("DROP TABLE IF EXISTS `meeting`;")
                // The table drop above already removed this index. IF EXISTS lets the statement
                // succeed anyway, and either way the name is free for the CREATE INDEX below.
                database.execSQL("DROP INDEX IF EXISTS `idx_meeting_fk`;")

                // New table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `meeting` (\n" +
                        "    `user_id` TEXT NOT NULL,\n" +
                        "    `meeting_type_id` TEXT NOT NULL,\n" +
                        "    `owner_email` TEXT NOT NULL,\n" +
                        "    `meeting_title` TEXT NOT NULL,\n" +
                        "    `hashtag` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`meeting_type_id`, `user_id`),\n" +
                        "    FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // Recreates the user_id index under its earlier name on the new meeting table.
                database.execSQL("CREATE INDEX `idx_meeting_fk` ON `meeting` (`user_id`);")
            }
        }

        /**
         * Creates the queue tables. queue_item carries uuid, account, type, enqueue_date, status
         * and retry_left, and each per-kind table carries only its action's parameters under the
         * same uuid.
         */
        private val MIGRATION_45_46 = object : Migration(45, 46) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // New table creation queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `user_id` TEXT NOT NULL,\n" +
                        "    `type` TEXT NOT NULL,\n" +
                        "    `enqueue_date` INTEGER NOT NULL,\n" +
                        "    `status` TEXT NOT NULL,\n" +
                        "    `retry_left` INTEGER NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`, `user_id`),\n" +
                        "    FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // Index on queue_item's user_id foreign key column.
                database.execSQL("CREATE INDEX `idx_queue_item_fx` ON `queue_item` (`user_id`);")
                // The child tables depend on this index. SQLite accepts a foreign key parent only
                // if its columns are the parent's primary key or carry a unique index, and
                // queue_item's primary key is the pair (uuid, user_id). This unique index on uuid
                // alone is what lets the children reference queue_item(uuid). It also means a uuid
                // cannot be reused for another account.
                database.execSQL("CREATE UNIQUE INDEX `idx_queue_item_uuid` ON `queue_item` (`uuid`);")

                // New table creation modify_label_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `modify_label_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_ids` TEXT NOT NULL,\n" +
                        "    `add_label_ids` TEXT NOT NULL,\n" +
                        "    `remove_label_ids` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // Each child table keys on uuid, so it holds at most one row per queued action;
                // each also gets a named index on uuid.
                database.execSQL("CREATE INDEX `idx_modify_label_queue_item_fx` ON `modify_label_queue_item` (`uuid`);")

                // New table creation create_label_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `create_label_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `label_name` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_create_label_queue_item_fx` ON `create_label_queue_item` (`uuid`);")

                // New table creation create_note_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `create_note_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `note_id` INTEGER NOT NULL,\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `body` TEXT NOT NULL,\n" +
                        "    `subject` TEXT NOT NULL,\n" +
                        "    `shared_with` TEXT NOT NULL,\n" +
                        "    `mentioned` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // note_id is INTEGER here; version 52 recreates this table with a TEXT note_id.
                database.execSQL("CREATE INDEX `idx_create_note_queue_item_fx` ON `create_note_queue_item` (`uuid`);")

                // New table creation delete_note_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `delete_note_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `note_id` INTEGER NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_delete_note_queue_item_fx` ON `delete_note_queue_item` (`uuid`);")

                // New table creation create_snooze_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `create_snooze_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_ids` TEXT NOT NULL,\n" +
                        "    `timestamp` INTEGER NOT NULL,\n" +
                        "    `if_no_reply` INTEGER NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // if_no_reply is an INTEGER flag stored next to the snooze timestamp.
                database.execSQL("CREATE INDEX `idx_create_snooze_queue_item_fx` ON `create_snooze_queue_item` (`uuid`);")

                // New table creation delete_snooze_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `delete_snooze_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_ids` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_delete_snooze_queue_item_fx` ON `delete_snooze_queue_item` (`uuid`);")

                // New table creation share_thread_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `share_thread_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `subject` TEXT NOT NULL,\n" +
                        "    `shared_email` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_share_thread_queue_item_fx` ON `share_thread_queue_item` (`uuid`);")

                // New table creation assign_thread_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `assign_thread_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `team_member_email` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // The assignee is identified by team_member_email rather than by an id.
                database.execSQL("CREATE INDEX `idx_assign_thread_queue_item_fx` ON `assign_thread_queue_item` (`uuid`);")

                // New table creation setting_boolean_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `setting_boolean_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `setting_name` TEXT NOT NULL,\n" +
                        "    `value` INTEGER NOT NULL,\n" + // Boolean -> Int
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_setting_boolean_queue_item_fx` ON `setting_boolean_queue_item` (`uuid`);")

                // New table creation setting_int_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `setting_int_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `setting_name` TEXT NOT NULL,\n" +
                        "    `value` INTEGER NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_setting_int_queue_item_fx` ON `setting_int_queue_item` (`uuid`);")

                // New table creation change_ticket_status_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `change_ticket_status_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `ticket_status` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_change_ticket_status_queue_item_fx` ON `change_ticket_status_queue_item` (`uuid`);")

                // New table creation assign_or_create_ticket_tag_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `assign_or_create_ticket_tag_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `tag_name` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // The tag is identified by tag_name, while the untag table below uses tag_id.
                database.execSQL("CREATE INDEX `idx_assign_or_create_ticket_tag_queue_item_fx` ON `assign_or_create_ticket_tag_queue_item` (`uuid`);")

                // New table creation un_tag_conversation_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `un_tag_conversation_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_id` TEXT NOT NULL,\n" +
                        "    `tag_id` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                database.execSQL("CREATE INDEX `idx_un_tag_conversation_queue_item_fx` ON `un_tag_conversation_queue_item` (`uuid`);")

                // New table creation delete_permanently_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `delete_permanently_queue_item` (\n" +
                        "    `uuid` TEXT NOT NULL,\n" +
                        "    `thread_ids` TEXT NOT NULL,\n" +
                        "    \n" +
                        "    PRIMARY KEY(`uuid`),\n" +
                        "    FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                        ");")
                // Version 50 drops this table again and replaces it with
                // delete_permanently_messages_queue_item.
                database.execSQL("CREATE INDEX `idx_delete_permanently_queue_item_fx` ON `delete_permanently_queue_item` (`uuid`);")
            }
        }

        /**
         * Clears every thread row. When foreign key enforcement is on during the upgrade, the ON
         * DELETE CASCADE declared by message and ticket_activity removes their rows as well;
         * otherwise those rows stay.
         */
        private val MIGRATION_46_47 = object : Migration(46, 47) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DELETE FROM thread;")
            }
        }

        /**
         * Both new NOT NULL user columns need defaults, so existing users get created 0 and
         * onboarding_done 0.
         */
        private val MIGRATION_47_48 = object : Migration(47, 48) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE user ADD COLUMN created INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE user ADD COLUMN onboarding_done INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Creates livefeed_activity keyed by (user_id, type, created_at), with one wide row per
         * activity. Its nullable column groups are prefixed note_, assignment_, ticket_status_,
         * shared_email_, shared_label_, meeting_, sequence_ and tracking_. The step also adds
         * last_refresh to user.
         */
        private val MIGRATION_48_49 = object : Migration(48, 49) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // LiveFeedActivity Table Creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `livefeed_activity` (" +
                        "`user_id` TEXT NOT NULL, " +
                        "`type` TEXT NOT NULL, " +
                        "`created_at` TEXT NOT NULL, " +
                        "`is_read` INTEGER NOT NULL, " +
                        "`thread_id` TEXT, " +
                        "`message_id` TEXT, " +
                        "`note_event_type` TEXT, " +
                        "`note_subject` TEXT, " +
                        "`note_body` TEXT, " +
                        "`note_author_name` TEXT, " +
                        "`note_author_email` TEXT, " +
                        "`note_author_first_name` TEXT, " +
                        "`note_author_last_name` TEXT, " +
                        "`note_author_picture_url` TEXT, " +
                        "`assignment_subject` TEXT, " +
                        "`assignment_assignee_name` TEXT, " +
                        "`assignment_assignee_email` TEXT, " +
                        "`assignment_assignee_first_name` TEXT, " +
                        "`assignment_assignee_last_name` TEXT, " +
                        "`assignment_assignee_picture_url` TEXT, " +
                        "`assignment_assigner_name` TEXT, " +
                        "`assignment_assigner_email` TEXT, " +
                        "`assignment_assigner_first_name` TEXT, " +
                        "`assignment_assigner_last_name` TEXT, " +
                        "`assignment_assigner_picture_url` TEXT, " +
                        "`ticket_status_subject` TEXT, " +
                        "`ticket_status_status` TEXT, " +
                        "`ticket_status_person_name` TEXT, " +
                        "`ticket_status_person_email` TEXT, " +
                        "`ticket_status_person_first_name` TEXT, " +
                        "`ticket_status_person_last_name` TEXT, " +
                        "`ticket_status_person_picture_url` TEXT, " +
                        "`shared_email_to_thread_id` TEXT, " +
                        "`shared_email_to_message_id` TEXT, " +
                        "`shared_email_subject` TEXT, " +
                        "`shared_email_from_name` TEXT, " +
                        "`shared_email_from_email` TEXT, " +
                        "`shared_email_from_first_name` TEXT, " +
                        "`shared_email_from_last_name` TEXT, " +
                        "`shared_email_from_picture_url` TEXT, " +
                        "`shared_label_event_type` TEXT, " +
                        "`shared_label_shared_label_name` TEXT, " +
                        "`shared_label_is_shared_inbox` INTEGER, " +
                        "`shared_label_shared_with_users_length` INTEGER, " +
                        "`shared_label_approval` TEXT, " +
                        "`shared_label_person_name` TEXT, " +
                        "`shared_label_person_email` TEXT, " +
                        "`shared_label_person_first_name` TEXT, " +
                        "`shared_label_person_last_name` TEXT, " +
                        "`shared_label_person_picture_url` TEXT, " +
                        "`shared_label_owner_name` TEXT, " +
                        "`shared_label_owner_email` TEXT, " +
                        "`shared_label_owner_first_name` TEXT, " +
                        "`shared_label_owner_last_name` TEXT, " +
                        "`shared_label_owner_picture_url` TEXT, " +
                        "`meeting_action` TEXT, " +
                        "`meeting_event_link` TEXT, " +
                        "`meeting_invitee_email` TEXT, " +
                        "`meeting_meeting_timestamp` INTEGER, " +
                        "`sequence_enrolled` INTEGER, " +
                        "`sequence_share` INTEGER, " +
                        "`sequence_action_executed` TEXT, " +
                        "`sequence_first_recipient_name` TEXT, " +
                        "`sequence_recipients_length` INTEGER, " +
                        "`sequence_sequence_name` TEXT, " +
                        "`sequence_sequence_owner` TEXT, " +
                        "`sequence_picture_url` TEXT, " +
                        "`tracking_subject` TEXT, " +
                        "`tracking_agent_platform` TEXT, " +
                        "`tracking_city` TEXT, " +
                        "`tracking_country_name` TEXT, " +
                        "`tracking_latitude` REAL, " +
                        "`tracking_longitude` REAL, " +
                        "`tracking_recipient_name` TEXT, " +
                        "`tracking_recipient_email` TEXT, " +
                        "PRIMARY KEY(`user_id`, `type`, `created_at`), " +
                        "FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                // Created with IF NOT EXISTS; version 50 drops this index and creates it again.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_livefeed_activity_fk` ON `livefeed_activity` (`user_id`)")

                // last_refresh defaults to 0 for existing users. The version 53 rebuild of user
                // neither creates nor copies this column.
                database.execSQL("ALTER TABLE user ADD COLUMN last_refresh INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Recreates livefeed_activity keyed by a single livefeed_id and drops
         * delete_permanently_queue_item from version 46; rows from neither table are copied. An
         * INTEGER PRIMARY KEY column like livefeed_id is SQLite's alias for the rowid.
         */
        private val MIGRATION_49_50 = object : Migration(49, 50) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // LiveFeedActivity Table Deletion
                database.execSQL("DROP TABLE IF EXISTS `livefeed_activity`;")
                // The table drop already took this index; IF EXISTS keeps the statement from
                // failing.
                database.execSQL("DROP INDEX IF EXISTS `idx_livefeed_activity_fk`;")

                database.execSQL("DROP TABLE IF EXISTS `delete_permanently_queue_item`;")
                database.execSQL("DROP INDEX IF EXISTS `idx_delete_permanently_queue_item_fx`;")

                // LiveFeedActivity Table Creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `livefeed_activity` (" +
                        "`livefeed_id` INTEGER NOT NULL, " +
                        "`user_id` TEXT NOT NULL, " +
                        "`type` TEXT NOT NULL, " +
                        "`created_at` TEXT NOT NULL, " +
                        "`is_read` INTEGER NOT NULL, " +
                        "`thread_id` TEXT, " +
                        "`message_id` TEXT, " +
                        "`note_event_type` TEXT, " +
                        "`note_subject` TEXT, " +
                        "`note_body` TEXT, " +
                        "`note_author_name` TEXT, " +
                        "`note_author_email` TEXT, " +
                        "`note_author_first_name` TEXT, " +
                        "`note_author_last_name` TEXT, " +
                        "`note_author_picture_url` TEXT, " +
                        "`assignment_subject` TEXT, " +
                        "`assignment_assignee_name` TEXT, " +
                        "`assignment_assignee_email` TEXT, " +
                        "`assignment_assignee_first_name` TEXT, " +
                        "`assignment_assignee_last_name` TEXT, " +
                        "`assignment_assignee_picture_url` TEXT, " +
                        "`assignment_assigner_name` TEXT, " +
                        "`assignment_assigner_email` TEXT, " +
                        "`assignment_assigner_first_name` TEXT, " +
                        "`assignment_assigner_last_name` TEXT, " +
                        "`assignment_assigner_picture_url` TEXT, " +
                        "`ticket_status_subject` TEXT, " +
                        "`ticket_status_status` TEXT, " +
                        "`ticket_status_person_name` TEXT, " +
                        "`ticket_status_person_email` TEXT, " +
                        "`ticket_status_person_first_name` TEXT, " +
                        "`ticket_status_person_last_name` TEXT, " +
                        "`ticket_status_person_picture_url` TEXT, " +
                        "`shared_email_to_thread_id` TEXT, " +
                        "`shared_email_to_message_id` TEXT, " +
                        "`shared_email_subject` TEXT, " +
                        "`shared_email_from_name` TEXT, " +
                        "`shared_email_from_email` TEXT, " +
                        "`shared_email_from_first_name` TEXT, " +
                        "`shared_email_from_last_name` TEXT, " +
                        "`shared_email_from_picture_url` TEXT, " +
                        "`shared_label_event_type` TEXT, " +
                        "`shared_label_shared_label_name` TEXT, " +
                        "`shared_label_is_shared_inbox` INTEGER, " +
                        "`shared_label_shared_with_users_length` INTEGER, " +
                        "`shared_label_approval` TEXT, " +
                        "`shared_label_person_name` TEXT, " +
                        "`shared_label_person_email` TEXT, " +
                        "`shared_label_person_first_name` TEXT, " +
                        "`shared_label_person_last_name` TEXT, " +
                        "`shared_label_person_picture_url` TEXT, " +
                        "`shared_label_owner_name` TEXT, " +
                        "`shared_label_owner_email` TEXT, " +
                        "`shared_label_owner_first_name` TEXT, " +
                        "`shared_label_owner_last_name` TEXT, " +
                        "`shared_label_owner_picture_url` TEXT, " +
                        "`meeting_action` TEXT, " +
                        "`meeting_event_link` TEXT, " +
                        "`meeting_invitee_email` TEXT, " +
                        "`meeting_meeting_timestamp` INTEGER, " +
                        "`sequence_enrolled` INTEGER, " +
                        "`sequence_share` INTEGER, " +
                        "`sequence_action_executed` TEXT, " +
                        "`sequence_first_recipient_name` TEXT, " +
                        "`sequence_recipients_length` INTEGER, " +
                        "`sequence_sequence_name` TEXT, " +
                        "`sequence_sequence_owner` TEXT, " +
                        "`sequence_picture_url` TEXT, " +
                        "`tracking_subject` TEXT, " +
                        "`tracking_agent_platform` TEXT, " +
                        "`tracking_city` TEXT, " +
                        "`tracking_country_name` TEXT, " +
                        "`tracking_latitude` REAL, " +
                        "`tracking_longitude` REAL, " +
                        "`tracking_recipient_name` TEXT, " +
                        "`tracking_recipient_email` TEXT, " +
                        "PRIMARY KEY(`livefeed_id`), " + // Change Index
                        "FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
                )

                // Same index name and column as at version 49, created again because its table was
                // dropped.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_livefeed_activity_fk` ON `livefeed_activity` (`user_id`)")

                // Second index, on (user_id, type), beside the user_id one.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_livefeed_user_id_type` ON `livefeed_activity` (`user_id`, `type`)") // Add New Index


                // New table creation delete_permanently_messages_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `delete_permanently_messages_queue_item` (`message_ids` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                // The new table holds message_ids under a queue item's uuid and references
                // queue_item(uuid), relying on the unique uuid index from version 46.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_delete_permanently_messages_queue_item_fx` ON `delete_permanently_messages_queue_item` (`uuid`)")
            }
        }

        /**
         * Empties ticket_activity and keeps its shape.
         */
        private val MIGRATION_50_51 = object : Migration(50, 51) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DELETE FROM `ticket_activity`;")
            }
        }

        /**
         * Changes note_id from INTEGER to TEXT in note, create_note_queue_item and
         * delete_note_queue_item by dropping and recreating all three. Existing notes and queued
         * note actions are discarded.
         */
        private val MIGRATION_51_52 = object : Migration(51, 52) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Delete
                database.execSQL("DROP TABLE IF EXISTS `note`")
                database.execSQL("DROP TABLE IF EXISTS `create_note_queue_item`")
                database.execSQL("DROP TABLE IF EXISTS `delete_note_queue_item`")
                // The DROP TABLE statements above already removed these indices. IF EXISTS keeps
                // these three statements from failing and leaves the names free for the CREATE
                // INDEX statements below.
                database.execSQL("DROP INDEX IF EXISTS `idx_note_ids`;")
                database.execSQL("DROP INDEX IF EXISTS `idx_create_note_queue_item_fx`;")
                database.execSQL("DROP INDEX IF EXISTS `idx_delete_note_queue_item_fx`;")

                // New table creation note
                database.execSQL("CREATE TABLE IF NOT EXISTS `note` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `note_id` TEXT NOT NULL, `body` TEXT NOT NULL, `created` INTEGER NOT NULL, `email` TEXT NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `picture_url` TEXT NOT NULL, PRIMARY KEY(`user_id`, `thread_id`, `note_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )")

                // New table creation create_note_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `create_note_queue_item` (`note_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `body` TEXT NOT NULL, `subject` TEXT NOT NULL, `shared_with` TEXT NOT NULL, `mentioned` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )")

                // New table creation delete_note_queue_item
                database.execSQL("CREATE TABLE IF NOT EXISTS `delete_note_queue_item` (`thread_id` TEXT NOT NULL, `note_id` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )")

                // New Index
                database.execSQL("CREATE INDEX `idx_note_ids` ON `note` (`user_id`, `thread_id`);")
                // The note index just above is created without IF NOT EXISTS and these two with
                // it. Either form succeeds here because the old names were freed by the drops.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_create_note_queue_item_fx` ON `create_note_queue_item` (`uuid`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_delete_note_queue_item_fx` ON `delete_note_queue_item` (`uuid`)")
            }
        }

        /**
         * Rebuilds user keyed by email and recreates livefeed_activity keyed by (activity_id,
         * user_id). User rows are copied, while livefeed rows are discarded.
         */
        private val MIGRATION_52_53 = object : Migration(52, 53) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename user table + delete old table
                database.execSQL("DROP TABLE IF EXISTS `user_old`;")
                // A user_old table left behind would make this RENAME fail, which is why it is
                // dropped just above.
                // Keeps the REFERENCES `user` clauses of the child tables pointing at `user`
                // instead of being rewritten to user_old by the RENAME.
                database.execSQL("PRAGMA legacy_alter_table = ON;")
                database.execSQL("ALTER TABLE `user` RENAME TO `user_old`;")
                database.execSQL("PRAGMA legacy_alter_table = OFF;")

                //  user table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `user` (`email` TEXT NOT NULL, `display_name` TEXT NOT NULL, `image_url` TEXT NOT NULL, `firebase_token` TEXT, `access_token` TEXT NOT NULL, `refresh_token` TEXT NOT NULL, `expires` TEXT NOT NULL, `first_name` TEXT, `last_name` TEXT, `created` INTEGER NOT NULL, `detail` TEXT, `onboarding_done` INTEGER NOT NULL, PRIMARY KEY(`email`));")
                // Copies users grouped by email, so a duplicated key collapses to one row.
                // last_refresh, added at version 49, is not part of the new table; its values stay
                // in user_old and go when that table is dropped.
                database.execSQL("INSERT INTO `user` (`email`, `display_name`, `image_url`, `firebase_token`, `access_token`, `refresh_token`, `expires`, `first_name`, `last_name`, `created`, `detail`, `onboarding_done`) SELECT `email`, `display_name`, `image_url`, `firebase_token`, `access_token`, `refresh_token`, `expires`, `first_name`, `last_name`, `created`, `detail`, `onboarding_done` FROM `user_old` GROUP BY `email`;")

                // Recreate user index and delete user_old table
                database.execSQL("DROP INDEX IF EXISTS `idx_u_user_pk`;")
                // The unique index moved with the renamed table to user_old, and index names are
                // shared across the whole schema. That is why it is dropped before being created
                // again on the new user table.
                database.execSQL("CREATE UNIQUE INDEX `idx_u_user_pk` ON `user` (`email`);")
                // Dropped only after its rows have been copied into the new user table.
                database.execSQL("DROP TABLE IF EXISTS `user_old`;")

                // Delete livefeed_activity
                database.execSQL("DROP TABLE IF EXISTS `livefeed_activity`;")


                // New livefeed_activity table creation
                database.execSQL("CREATE TABLE IF NOT EXISTS `livefeed_activity` (`activity_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `type` TEXT NOT NULL, `created_at` TEXT NOT NULL, `is_read` INTEGER NOT NULL, `thread_id` TEXT, `message_id` TEXT, `note_event_type` TEXT, `note_subject` TEXT, `note_body` TEXT, `note_author_name` TEXT, `note_author_email` TEXT, `note_author_first_name` TEXT, `note_author_last_name` TEXT, `note_author_picture_url` TEXT, `assignment_subject` TEXT, `assignment_assignee_name` TEXT, `assignment_assignee_email` TEXT, `assignment_assignee_first_name` TEXT, `assignment_assignee_last_name` TEXT, `assignment_assignee_picture_url` TEXT, `assignment_assigner_name` TEXT, `assignment_assigner_email` TEXT, `assignment_assigner_first_name` TEXT, `assignment_assigner_last_name` TEXT, `assignment_assigner_picture_url` TEXT, `ticket_status_subject` TEXT, `ticket_status_status` TEXT, `ticket_status_person_name` TEXT, `ticket_status_person_email` TEXT, `ticket_status_person_first_name` TEXT, `ticket_status_person_last_name` TEXT, `ticket_status_person_picture_url` TEXT, `shared_email_to_thread_id` TEXT, `shared_email_to_message_id` TEXT, `shared_email_subject` TEXT, `shared_email_from_name` TEXT, `shared_email_from_email` TEXT, `shared_email_from_first_name` TEXT, `shared_email_from_last_name` TEXT, `shared_email_from_picture_url` TEXT, `shared_label_event_type` TEXT, `shared_label_shared_label_name` TEXT, `shared_label_is_shared_inbox` INTEGER, `shared_label_shared_with_users_length` INTEGER, `shared_label_approval` TEXT, `shared_label_person_name` TEXT, `shared_label_person_email` TEXT, `shared_label_person_first_name` TEXT, `shared_label_person_last_name` TEXT, `shared_label_person_picture_url` TEXT, `shared_label_owner_name` TEXT, `shared_label_owner_email` TEXT, `shared_label_owner_first_name` TEXT, `shared_label_owner_last_name` TEXT, `shared_label_owner_picture_url` TEXT, `meeting_action` TEXT, `meeting_event_link` TEXT, `meeting_invitee_email` TEXT, `meeting_meeting_timestamp` INTEGER, `sequence_enrolled` INTEGER, `sequence_share` INTEGER, `sequence_action_executed` TEXT, `sequence_first_recipient_name` TEXT, `sequence_recipients_length` INTEGER, `sequence_sequence_name` TEXT, `sequence_sequence_owner` TEXT, `sequence_picture_url` TEXT, `tracking_subject` TEXT, `tracking_agent_platform` TEXT, `tracking_city` TEXT, `tracking_country_name` TEXT, `tracking_latitude` REAL, `tracking_longitude` REAL, `tracking_recipient_name` TEXT, `tracking_recipient_email` TEXT, PRIMARY KEY(`activity_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE );")

                // Drop old indexes
                database.execSQL("DROP INDEX IF EXISTS `idx_livefeed_activity_fk`;")
                // The indices on livefeed_activity went with the dropped table. IF EXISTS makes
                // these drops succeed regardless, and the names are free for the CREATE INDEX IF
                // NOT EXISTS statements below.
                database.execSQL("DROP INDEX IF EXISTS `idx_livefeed_user_id_type`;")

                // New Index
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_livefeed_activity_fk` ON `livefeed_activity` (`user_id`);")
                // Recreates the (user_id, type) index on the new livefeed_activity table.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_livefeed_user_id_type` ON `livefeed_activity` (`user_id`, `type`);")


            }
        }

        // Declared after the migrations so that every entry is already initialised
        private val ALL_MIGRATIONS = arrayOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
            MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
            MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16,
            MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
            MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24,
            MIGRATION_24_25, MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28,
            MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31, MIGRATION_31_32,
            MIGRATION_32_33, MIGRATION_33_34, MIGRATION_34_35, MIGRATION_35_36,
            MIGRATION_36_37, MIGRATION_37_38, MIGRATION_38_39, MIGRATION_39_40,
            MIGRATION_40_41, MIGRATION_41_42, MIGRATION_42_43, MIGRATION_43_44,
            MIGRATION_44_45, MIGRATION_45_46, MIGRATION_46_47, MIGRATION_47_48,
            MIGRATION_48_49, MIGRATION_49_50, MIGRATION_50_51, MIGRATION_51_52,
            MIGRATION_52_53
        )

        /**
         * Returns the array object itself, not a copy, so writing into it changes what init passes
         * to Room if init has not yet run.
         */
        fun getALL_MIGRATIONS() = ALL_MIGRATIONS
    }
}
