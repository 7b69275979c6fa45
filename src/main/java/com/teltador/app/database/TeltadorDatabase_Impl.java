/*
 * Backs the app's Room database at schema version 53. It builds the SQLite open helper whose
 * callback creates, drops, opens and validates all tables, and it sets up change tracking over
 * those tables. It can also wipe every table on request and hands out one lazily built DAO per
 * data area. On a new file Room calls createAllTables, which also stamps the schema identity hash.
 * On every open, onOpen turns on foreign keys before the invalidation tracker and registered
 * callbacks run, and after a migration onValidateSchema compares the live schema with the expected
 * one table by table. The DAO getters share this object's monitor and cache each DAO in a volatile
 * field, so each DAO is built at most once per database object.
 */
package com.teltador.app.database;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.teltador.app.database.dao.BlackListTrackerDao;
import com.teltador.app.database.dao.BlackListTrackerDao_Impl;
import com.teltador.app.database.dao.LiveFeedActivityDao;
import com.teltador.app.database.dao.LiveFeedActivityDao_Impl;
import com.teltador.app.database.dao.PlanDao;
import com.teltador.app.database.dao.PlanDao_Impl;
import com.teltador.app.database.dao.ScheduleDao;
import com.teltador.app.database.dao.ScheduleDao_Impl;
import com.teltador.app.database.dao.compose.CcBccRuleDao;
import com.teltador.app.database.dao.compose.CcBccRuleDao_Impl;
import com.teltador.app.database.dao.compose.DraftDao;
import com.teltador.app.database.dao.compose.DraftDao_Impl;
import com.teltador.app.database.dao.compose.MeetingDao;
import com.teltador.app.database.dao.compose.MeetingDao_Impl;
import com.teltador.app.database.dao.compose.RecipientDao;
import com.teltador.app.database.dao.compose.RecipientDao_Impl;
import com.teltador.app.database.dao.compose.SequenceDao;
import com.teltador.app.database.dao.compose.SequenceDao_Impl;
import com.teltador.app.database.dao.compose.TemplateDao;
import com.teltador.app.database.dao.compose.TemplateDao_Impl;
import com.teltador.app.database.dao.labels.LabelDao;
import com.teltador.app.database.dao.labels.LabelDao_Impl;
import com.teltador.app.database.dao.labels.SharedInboxLabelCountDao;
import com.teltador.app.database.dao.labels.SharedInboxLabelCountDao_Impl;
import com.teltador.app.database.dao.queue.AssignOrCreateTicketTagQueueItemDao;
import com.teltador.app.database.dao.queue.AssignOrCreateTicketTagQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.AssignThreadQueueItemDao;
import com.teltador.app.database.dao.queue.AssignThreadQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.ChangeTicketStatusQueueItemDao;
import com.teltador.app.database.dao.queue.ChangeTicketStatusQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.CreateLabelQueueItemDao;
import com.teltador.app.database.dao.queue.CreateLabelQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.CreateNoteQueueItemDao;
import com.teltador.app.database.dao.queue.CreateNoteQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.CreateSnoozeQueueItemDao;
import com.teltador.app.database.dao.queue.CreateSnoozeQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.DeleteNoteQueueItemDao;
import com.teltador.app.database.dao.queue.DeleteNoteQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.DeletePermanentlyMessagesQueueItemDao;
import com.teltador.app.database.dao.queue.DeletePermanentlyMessagesQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.DeleteSnoozeQueueItemDao;
import com.teltador.app.database.dao.queue.DeleteSnoozeQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.ModifyLabelQueueItemDao;
import com.teltador.app.database.dao.queue.ModifyLabelQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.QueueItemDao;
import com.teltador.app.database.dao.queue.QueueItemDao_Impl;
import com.teltador.app.database.dao.queue.SettingBooleanQueueItemDao;
import com.teltador.app.database.dao.queue.SettingBooleanQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.SettingIntQueueItemDao;
import com.teltador.app.database.dao.queue.SettingIntQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.ShareThreadQueueItemDao;
import com.teltador.app.database.dao.queue.ShareThreadQueueItemDao_Impl;
import com.teltador.app.database.dao.queue.UnTagConversationQueueItemDao;
import com.teltador.app.database.dao.queue.UnTagConversationQueueItemDao_Impl;
import com.teltador.app.database.dao.sharing.SharedEmailUserDao;
import com.teltador.app.database.dao.sharing.SharedEmailUserDao_Impl;
import com.teltador.app.database.dao.sharing.ThreadAssignmentDao;
import com.teltador.app.database.dao.sharing.ThreadAssignmentDao_Impl;
import com.teltador.app.database.dao.sharing.TicketActivityDao;
import com.teltador.app.database.dao.sharing.TicketActivityDao_Impl;
import com.teltador.app.database.dao.sharing.TicketTagDao;
import com.teltador.app.database.dao.sharing.TicketTagDao_Impl;
import com.teltador.app.database.dao.thread.MessageDao;
import com.teltador.app.database.dao.thread.MessageDao_Impl;
import com.teltador.app.database.dao.thread.OpensDao;
import com.teltador.app.database.dao.thread.OpensDao_Impl;
import com.teltador.app.database.dao.thread.ThreadDao;
import com.teltador.app.database.dao.thread.ThreadDao_Impl;
import com.teltador.app.database.dao.user.CurrentUserDao;
import com.teltador.app.database.dao.user.CurrentUserDao_Impl;
import com.teltador.app.database.dao.user.NoteDao;
import com.teltador.app.database.dao.user.NoteDao_Impl;
import com.teltador.app.database.dao.user.SettingsDao;
import com.teltador.app.database.dao.user.SettingsDao_Impl;
import com.teltador.app.database.dao.user.TeamMemberDao;
import com.teltador.app.database.dao.user.TeamMemberDao_Impl;
import com.teltador.app.database.dao.user.TrackerDao;
import com.teltador.app.database.dao.user.TrackerDao_Impl;
import com.teltador.app.database.dao.user.UserDao;
import com.teltador.app.database.dao.user.UserDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database object that supplies what Room's base class needs: the table set, the
 * lifecycle callbacks and the DAO factories. It also holds one cached instance of each DAO for as
 * long as the object lives.
 */
@SuppressWarnings("unchecked")
public final class TeltadorDatabase_Impl extends TeltadorDatabase {
  /**
   * Cache for the user DAO, like every field below. It is null until its getter first runs, then
   * set once under the lock on this object and never cleared. volatile makes an instance written
   * inside the synchronized block visible to threads that read the field outside it in the
   * getter's fast path.
   */
  private volatile UserDao _userDao;

  private volatile CurrentUserDao _currentUserDao;

  private volatile LabelDao _labelDao;

  private volatile ThreadDao _threadDao;

  private volatile MessageDao _messageDao;

  private volatile SettingsDao _settingsDao;

  private volatile TrackerDao _trackerDao;

  private volatile ScheduleDao _scheduleDao;

  private volatile TeamMemberDao _teamMemberDao;

  private volatile NoteDao _noteDao;

  private volatile BlackListTrackerDao _blackListTrackerDao;

  private volatile OpensDao _opensDao;

  private volatile TemplateDao _templateDao;

  private volatile SequenceDao _sequenceDao;

  private volatile CcBccRuleDao _ccBccRuleDao;

  private volatile RecipientDao _recipientDao;

  private volatile PlanDao _planDao;

  private volatile ThreadAssignmentDao _threadAssignmentDao;

  private volatile DraftDao _draftDao;

  private volatile TicketTagDao _ticketTagDao;

  private volatile SharedEmailUserDao _sharedEmailUserDao;

  private volatile TicketActivityDao _ticketActivityDao;

  private volatile SharedInboxLabelCountDao _sharedInboxLabelCountDao;

  private volatile MeetingDao _meetingDao;

  private volatile LiveFeedActivityDao _liveFeedActivityDao;

  /**
   * The queue_item DAO and the fourteen fields after it cover the queue tables. Each child queue
   * table is keyed by a uuid that must already exist in queue_item, so a header row has to be
   * written before its child row.
   */
  private volatile QueueItemDao _queueItemDao;

  private volatile ModifyLabelQueueItemDao _modifyLabelQueueItemDao;

  private volatile CreateLabelQueueItemDao _createLabelQueueItemDao;

  private volatile CreateNoteQueueItemDao _createNoteQueueItemDao;

  private volatile DeleteNoteQueueItemDao _deleteNoteQueueItemDao;

  private volatile CreateSnoozeQueueItemDao _createSnoozeQueueItemDao;

  private volatile DeleteSnoozeQueueItemDao _deleteSnoozeQueueItemDao;

  private volatile ShareThreadQueueItemDao _shareThreadQueueItemDao;

  private volatile AssignThreadQueueItemDao _assignThreadQueueItemDao;

  private volatile SettingBooleanQueueItemDao _settingBooleanQueueItemDao;

  private volatile SettingIntQueueItemDao _settingIntQueueItemDao;

  private volatile ChangeTicketStatusQueueItemDao _changeTicketStatusQueueItemDao;

  private volatile AssignOrCreateTicketTagQueueItemDao _assignOrCreateTicketTagQueueItemDao;

  private volatile UnTagConversationQueueItemDao _unTagConversationQueueItemDao;

  private volatile DeletePermanentlyMessagesQueueItemDao _deletePermanentlyMessagesQueueItemDao;

  /**
   * Builds the SQLite helper the base class opens. A RoomOpenHelper wraps the delegate below as
   * the open callback, and the factory from the configuration turns the name, context and callback
   * into a helper. Nothing is opened here: the callback runs only when a connection is first
   * requested.
   */
  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 53 is the schema version. When the file on disk is older, RoomOpenHelper runs the
    // configured migration steps up to 53 and then validates the schema. The two strings that
    // close this expression are the identity hash and an older-style hash that is also accepted.
    // The first must equal the value createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(53) {
      // Runs on an empty database file. Each table and index is created with IF NOT EXISTS, using
      // the column order, types and keys that onValidateSchema later expects, and the last two
      // statements record the schema identity. A column, key or index changed here must be changed
      // the same way in onValidateSchema, dropAllTables, clearAllTables and
      // createInvalidationTracker. Otherwise opens fail validation, or the table is skipped by
      // wipes and change tracking.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Parent of most per-account tables: their user_id column references user.email with ON
        // DELETE CASCADE. Once foreign keys are on, deleting one user row removes that account's
        // rows downstream. Worked case: deleting the row whose email is u1 removes thread rows
        // with user_id u1, and those deletions in turn remove the message and ticket_activity rows
        // that reference them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`email` TEXT NOT NULL, `display_name` TEXT NOT NULL, `image_url` TEXT NOT NULL, `firebase_token` TEXT, `access_token` TEXT NOT NULL, `refresh_token` TEXT NOT NULL, `expires` TEXT NOT NULL, `first_name` TEXT, `last_name` TEXT, `created` INTEGER NOT NULL, `detail` TEXT, `onboarding_done` INTEGER NOT NULL, PRIMARY KEY(`email`))");
        // Unique index over the same column as the primary key. onValidateSchema expects it by
        // name, so dropping it here without changing the validation would make every open fail.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_u_user_pk` ON `user` (`email`)");
        // Keyed by an integer id, with no foreign key to user. Deleting a user row therefore
        // leaves any current_user row naming that email in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `current_user` (`id` INTEGER NOT NULL, `email` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // The composite key (label_id, user_id) lets the same label_id appear once for each
        // account. idx_label_fk covers searches by user_id, including the ones SQLite makes while
        // cascading a user delete. idx_label_user_id_name covers lookups by account and name
        // together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `label` (`label_id` TEXT NOT NULL, `name` TEXT NOT NULL, `user_id` TEXT NOT NULL, `color` TEXT NOT NULL, `unread_count` INTEGER NOT NULL, `type` INTEGER NOT NULL, `order` INTEGER NOT NULL, `image_url` TEXT, `is_shared_label` INTEGER, `is_shared_inbox` INTEGER, `shared_label_id` TEXT, `is_expanded` INTEGER NOT NULL, PRIMARY KEY(`label_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_label_fk` ON `label` (`user_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_label_user_id_name` ON `label` (`user_id`, `name`)");
        // Threads are keyed by (id, user_id). Both message and ticket_activity reference exactly
        // that pair, so these two columns must stay the thread key for those foreign keys to
        // resolve. received_date may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `thread` (`user_id` TEXT NOT NULL, `id` TEXT NOT NULL, `history_id` INTEGER NOT NULL, `has_attachment` INTEGER NOT NULL, `image_url` TEXT, `format` TEXT, `received_date` INTEGER, `query` TEXT, PRIMARY KEY(`id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_thread_id` ON `thread` (`id`, `user_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_thread_fk` ON `thread` (`user_id`)");
        // Three-part key (id, thread_id, user_id) plus a composite foreign key to thread(id,
        // user_id). With enforcement on and no deferral, inserting a message whose thread row is
        // absent fails, so the thread must be stored first. idx_message_ids indexes that pair for
        // both thread lookups and cascade deletes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `history_id` INTEGER NOT NULL, `label_ids` TEXT, `snippet` TEXT NOT NULL, `internal_date` INTEGER NOT NULL, `received_date` INTEGER, `image_url` TEXT, `html` TEXT, `replies_html` TEXT, `signature_html` TEXT, `is_schedule` INTEGER NOT NULL, `attachments` TEXT, `payload_headers` TEXT, PRIMARY KEY(`id`, `thread_id`, `user_id`), FOREIGN KEY(`thread_id`, `user_id`) REFERENCES `thread`(`id`, `user_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_message_ids` ON `message` (`thread_id`, `user_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`user_id` TEXT NOT NULL, `mobile_settings` TEXT NOT NULL, `firebase_settings` TEXT NOT NULL, PRIMARY KEY(`user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The key spans account, thread and message, but the only foreign key is to user. Removing
        // a thread row therefore leaves its tracker rows in place, while removing the user clears
        // them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tracker` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `message_id` TEXT NOT NULL, `opens_count` INTEGER NOT NULL, `last_open` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `thread_id`, `message_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `schedule` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, PRIMARY KEY(`user_id`, `thread_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `team_member` (`user_id` TEXT NOT NULL, `display_name` TEXT NOT NULL, `email_address` TEXT NOT NULL, `photo_url` TEXT, `role` TEXT NOT NULL, PRIMARY KEY(`user_id`, `email_address`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `note` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `note_id` TEXT NOT NULL, `body` TEXT NOT NULL, `created` INTEGER NOT NULL, `email` TEXT NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `picture_url` TEXT NOT NULL, PRIMARY KEY(`user_id`, `thread_id`, `note_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_note_ids` ON `note` (`user_id`, `thread_id`)");
        // Standalone table with an integer key and no foreign key, so neither user nor thread
        // deletions reach it. Of the code shown, only clearAllTables and dropAllTables empty it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `black_list_tracker` (`id` INTEGER NOT NULL, `dictionary` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by (thread_id, message_id, timestamp) with no user_id column and no foreign key.
        // Rows outlive the user and thread they relate to. Worked case: opens of message m1 at
        // timestamps 1000 and 2000 are two rows, and a second insert at 1000 for the same thread
        // and message collides on the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `opens` (`thread_id` TEXT NOT NULL, `message_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `email` TEXT NOT NULL, `name` TEXT NOT NULL, `agent_platform` TEXT, `country_code` TEXT, `country_name` TEXT, `city` TEXT, `latitude` REAL, `longitude` REAL, `url` TEXT, `mute` INTEGER, `image_url` TEXT, PRIMARY KEY(`thread_id`, `message_id`, `timestamp`))");
        // Templates are keyed per account by (id, user_id). Every column except owner_picture is
        // NOT NULL, so a row must carry a value, possibly empty, for each address and flag field.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `template` (`id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `name` TEXT NOT NULL, `is_shared` INTEGER NOT NULL, `category` TEXT NOT NULL, `hashtag` TEXT NOT NULL, `body` TEXT NOT NULL, `from` TEXT NOT NULL, `send` INTEGER NOT NULL, `signature` INTEGER NOT NULL, `subject` TEXT NOT NULL, `label_ids` TEXT NOT NULL, `to` TEXT NOT NULL, `cc` TEXT NOT NULL, `bcc` TEXT NOT NULL, `owner_picture` TEXT, PRIMARY KEY(`id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_template_fk` ON `template` (`user_id`)");
        // Unlike template, most sequence content columns are nullable. Only the key, the name and
        // the two flags must be filled.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sequence` (`sequence_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `name` TEXT NOT NULL, `is_draft` INTEGER NOT NULL, `is_full` INTEGER NOT NULL, `from` TEXT, `cc` TEXT, `bcc` TEXT, `subject` TEXT, `message` TEXT, `signature` INTEGER, `tracked` INTEGER, `variables` TEXT, PRIMARY KEY(`sequence_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_sequence_fk` ON `sequence` (`user_id`)");
        // Each rule belongs to one account through user_id. All seven columns are NOT NULL, so
        // rules without recipients or exceptions still store a value for those fields.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cc_bcc_rule` (`id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `field` TEXT NOT NULL, `condition` TEXT NOT NULL, `trigger` TEXT NOT NULL, `recipients` TEXT NOT NULL, `exceptions` TEXT NOT NULL, PRIMARY KEY(`id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_cc_bcc_rule_fk` ON `cc_bcc_rule` (`user_id`)");
        // The primary key is (email, user_id), so one address appears at most once per account.
        // Storing the same address again for the same account collides rather than adding a second
        // row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recipient` (`user_id` TEXT NOT NULL, `email` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`email`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_recipient_fk` ON `recipient` (`user_id`)");
        // One row per (name, user_id), so an account can hold several named rows, each with its
        // own features text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `plan` (`name` TEXT NOT NULL, `user_id` TEXT NOT NULL, `features` TEXT NOT NULL, PRIMARY KEY(`name`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_plan_fk` ON `plan` (`user_id`)");
        // Keyed by (thread_id, user_id) like thread, but its foreign key points at user, not
        // thread. Deleting a thread row therefore does not cascade into thread_assignment.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `thread_assignment` (`user_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `is_pending` INTEGER NOT NULL, `is_closed` INTEGER NOT NULL, `tags` TEXT NOT NULL, `sharing_type` TEXT NOT NULL, `assignee_email` TEXT, `assignee_first_name` TEXT, `assignee_last_name` TEXT, `assignee_picture_url` TEXT, PRIMARY KEY(`thread_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_thread_assignment_fk` ON `thread_assignment` (`user_id`)");
        // Drafts are keyed by a local uuid per account rather than by draft_id. A row can
        // therefore exist while draft_id, thread_id and message_id are still null. There is no
        // foreign key to thread, so a draft's thread_id is not checked against the thread table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `draft` (`user_id` TEXT NOT NULL, `from` TEXT NOT NULL, `subject` TEXT NOT NULL, `to` TEXT NOT NULL, `cc` TEXT NOT NULL, `bcc` TEXT NOT NULL, `message_html` TEXT NOT NULL, `uuid` TEXT NOT NULL, `draft_id` TEXT, `thread_id` TEXT, `message_id` TEXT, `attachments` TEXT NOT NULL, `in_reply_to` TEXT, `references` TEXT, `is_send` INTEGER NOT NULL, `is_discarded` INTEGER NOT NULL, `is_tracked` INTEGER NOT NULL, `tracker_builder` TEXT, `send_and_label_as` TEXT NOT NULL, `schedule_time` TEXT, `follow_up_time` TEXT, `template_id` TEXT, `sequence_id` TEXT, `variable_filled_in_sequence` TEXT NOT NULL, PRIMARY KEY(`uuid`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_draft_fk` ON `draft` (`user_id`)");
        // Tags are keyed by (tag_id, user_id), so the same tag_id can exist independently under
        // different accounts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ticket_tag` (`user_id` TEXT NOT NULL, `tag_id` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`tag_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_ticket_tag_fk` ON `ticket_tag` (`user_id`)");
        // Three-part key (user_id, user_email, thread_id): one row per account, other address and
        // thread. There is no foreign key to thread, so these rows stay when a thread row is
        // deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `shared_email_user` (`user_id` TEXT NOT NULL, `user_email` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `is_owner` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `user_email`, `thread_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Four-part key (thread_id, user_id, type, created). Two activities of the same type on
        // one thread need different created values, or the second collides with the first. The
        // parent is thread, so rows vanish with their thread, and through it with their user.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ticket_activity` (`thread_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `type` TEXT NOT NULL, `created` INTEGER NOT NULL, `trigger_by_user_email` TEXT NOT NULL, `trigger_by_user_name` TEXT NOT NULL, `trigger_by_user_picture_url` TEXT NOT NULL, `impacted_user_name` TEXT, `impacted_user_email` TEXT, `impacted_user_picture_url` TEXT, PRIMARY KEY(`thread_id`, `user_id`, `type`, `created`), FOREIGN KEY(`thread_id`, `user_id`) REFERENCES `thread`(`id`, `user_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The three flags are part of the primary key, so one shared label per account can hold a
        // row for each flag combination. If the flags hold only 0 and 1 that is at most 2 × 2 × 2
        // = 8 rows, each with its own threads_total.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `shared_inbox_label_count` (`shared_label_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `is_assigned` INTEGER NOT NULL, `is_assigned_to_me` INTEGER NOT NULL, `is_pending` INTEGER NOT NULL, `threads_total` INTEGER NOT NULL, PRIMARY KEY(`shared_label_id`, `user_id`, `is_assigned`, `is_assigned_to_me`, `is_pending`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_shared_inbox_label_count_fk` ON `shared_inbox_label_count` (`user_id`)");
        // Meeting types are keyed by (meeting_type_id, user_id). owner_email is an ordinary
        // column, not a reference to user.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `meeting` (`user_id` TEXT NOT NULL, `meeting_type_id` TEXT NOT NULL, `owner_email` TEXT NOT NULL, `meeting_title` TEXT NOT NULL, `hashtag` TEXT NOT NULL, PRIMARY KEY(`meeting_type_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_meeting_fk` ON `meeting` (`user_id`)");
        // Queue header rows carry type, enqueue_date, status and retry_left. The fields for each
        // kind of item live in a child table with the same uuid. Deleting a header cascades to its
        // child row, and deleting the user cascades to the header.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `queue_item` (`uuid` TEXT NOT NULL, `user_id` TEXT NOT NULL, `type` TEXT NOT NULL, `enqueue_date` INTEGER NOT NULL, `status` TEXT NOT NULL, `retry_left` INTEGER NOT NULL, PRIMARY KEY(`uuid`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_queue_item_fx` ON `queue_item` (`user_id`)");
        // Required by the child foreign keys, which reference queue_item(uuid) alone. SQLite
        // accepts a foreign-key parent only if those columns are the primary key or carry a unique
        // index, and the primary key here is (uuid, user_id). Without this index, writes to any
        // child queue table would fail with a foreign key mismatch once enforcement is on. It also
        // makes uuid unique across all accounts.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_queue_item_uuid` ON `queue_item` (`uuid`)");
        // Like every child queue table below, uuid is both the primary key and the foreign key to
        // queue_item. So each header has at most one row here, and that row is removed when the
        // header is deleted. The id lists are single TEXT columns; how they are encoded is not
        // defined in this class.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `modify_label_queue_item` (`thread_ids` TEXT NOT NULL, `add_label_ids` TEXT NOT NULL, `remove_label_ids` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_modify_label_queue_item_fx` ON `modify_label_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `create_label_queue_item` (`label_name` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_create_label_queue_item_fx` ON `create_label_queue_item` (`uuid`)");
        // A note-creation child row needs all seven columns filled, including the shared_with and
        // mentioned text. Its note_id is not a reference into the note table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `create_note_queue_item` (`note_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `body` TEXT NOT NULL, `subject` TEXT NOT NULL, `shared_with` TEXT NOT NULL, `mentioned` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_create_note_queue_item_fx` ON `create_note_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `delete_note_queue_item` (`thread_id` TEXT NOT NULL, `note_id` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_delete_note_queue_item_fx` ON `delete_note_queue_item` (`uuid`)");
        // timestamp and if_no_reply are stored as INTEGER alongside the thread list. A boolean
        // flag therefore appears here as 0 or 1 in SQLite.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `create_snooze_queue_item` (`thread_ids` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `if_no_reply` INTEGER NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_create_snooze_queue_item_fx` ON `create_snooze_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `delete_snooze_queue_item` (`thread_ids` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_delete_snooze_queue_item_fx` ON `delete_snooze_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `share_thread_queue_item` (`thread_id` TEXT NOT NULL, `subject` TEXT NOT NULL, `shared_email` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_share_thread_queue_item_fx` ON `share_thread_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `assign_thread_queue_item` (`thread_id` TEXT NOT NULL, `team_member_email` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_assign_thread_queue_item_fx` ON `assign_thread_queue_item` (`uuid`)");
        // setting_boolean_queue_item and setting_int_queue_item have the same shape, with value
        // stored as INTEGER in both. Only the table name tells a stored boolean from a stored
        // integer.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `setting_boolean_queue_item` (`setting_name` TEXT NOT NULL, `value` INTEGER NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_setting_boolean_queue_item_fx` ON `setting_boolean_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `setting_int_queue_item` (`setting_name` TEXT NOT NULL, `value` INTEGER NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_setting_int_queue_item_fx` ON `setting_int_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `change_ticket_status_queue_item` (`thread_id` TEXT NOT NULL, `ticket_status` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_change_ticket_status_queue_item_fx` ON `change_ticket_status_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `assign_or_create_ticket_tag_queue_item` (`thread_id` TEXT NOT NULL, `tag_name` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_assign_or_create_ticket_tag_queue_item_fx` ON `assign_or_create_ticket_tag_queue_item` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `un_tag_conversation_queue_item` (`thread_id` TEXT NOT NULL, `tag_id` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_un_tag_conversation_queue_item_fx` ON `un_tag_conversation_queue_item` (`uuid`)");
        // Holds message ids as one TEXT value per queued item. Like the other child tables it has
        // no link to message, so ids are not checked against stored messages.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `delete_permanently_messages_queue_item` (`message_ids` TEXT NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`), FOREIGN KEY(`uuid`) REFERENCES `queue_item`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_delete_permanently_messages_queue_item_fx` ON `delete_permanently_messages_queue_item` (`uuid`)");
        // One wide table holds every activity kind. The five columns common to all rows are NOT
        // NULL. Each prefixed group (note_, assignment_, ticket_status_, shared_email_,
        // shared_label_, meeting_, sequence_, tracking_) is nullable, so a row can leave whole
        // groups empty. Rows are keyed by (activity_id, user_id) and cascade away with their user.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `livefeed_activity` (`activity_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `type` TEXT NOT NULL, `created_at` TEXT NOT NULL, `is_read` INTEGER NOT NULL, `thread_id` TEXT, `message_id` TEXT, `note_event_type` TEXT, `note_subject` TEXT, `note_body` TEXT, `note_author_name` TEXT, `note_author_email` TEXT, `note_author_first_name` TEXT, `note_author_last_name` TEXT, `note_author_picture_url` TEXT, `assignment_subject` TEXT, `assignment_assignee_name` TEXT, `assignment_assignee_email` TEXT, `assignment_assignee_first_name` TEXT, `assignment_assignee_last_name` TEXT, `assignment_assignee_picture_url` TEXT, `assignment_assigner_name` TEXT, `assignment_assigner_email` TEXT, `assignment_assigner_first_name` TEXT, `assignment_assigner_last_name` TEXT, `assignment_assigner_picture_url` TEXT, `ticket_status_subject` TEXT, `ticket_status_status` TEXT, `ticket_status_person_name` TEXT, `ticket_status_person_email` TEXT, `ticket_status_person_first_name` TEXT, `ticket_status_person_last_name` TEXT, `ticket_status_person_picture_url` TEXT, `shared_email_to_thread_id` TEXT, `shared_email_to_message_id` TEXT, `shared_email_subject` TEXT, `shared_email_from_name` TEXT, `shared_email_from_email` TEXT, `shared_email_from_first_name` TEXT, `shared_email_from_last_name` TEXT, `shared_email_from_picture_url` TEXT, `shared_label_event_type` TEXT, `shared_label_shared_label_name` TEXT, `shared_label_is_shared_inbox` INTEGER, `shared_label_shared_with_users_length` INTEGER, `shared_label_approval` TEXT, `shared_label_person_name` TEXT, `shared_label_person_email` TEXT, `shared_label_person_first_name` TEXT, `shared_label_person_last_name` TEXT, `shared_label_person_picture_url` TEXT, `shared_label_owner_name` TEXT, `shared_label_owner_email` TEXT, `shared_label_owner_first_name` TEXT, `shared_label_owner_last_name` TEXT, `shared_label_owner_picture_url` TEXT, `meeting_action` TEXT, `meeting_event_link` TEXT, `meeting_invitee_email` TEXT, `meeting_meeting_timestamp` INTEGER, `sequence_enrolled` INTEGER, `sequence_share` INTEGER, `sequence_action_executed` TEXT, `sequence_first_recipient_name` TEXT, `sequence_recipients_length` INTEGER, `sequence_sequence_name` TEXT, `sequence_sequence_owner` TEXT, `sequence_picture_url` TEXT, `tracking_subject` TEXT, `tracking_agent_platform` TEXT, `tracking_city` TEXT, `tracking_country_name` TEXT, `tracking_latitude` REAL, `tracking_longitude` REAL, `tracking_recipient_name` TEXT, `tracking_recipient_email` TEXT, PRIMARY KEY(`activity_id`, `user_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`email`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_livefeed_activity_fk` ON `livefeed_activity` (`user_id`)");
        // Covers lookups that filter by account and activity type together.
        // idx_livefeed_activity_fk above covers lookups by account alone.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_livefeed_user_id_type` ON `livefeed_activity` (`user_id`, `type`)");
        // Room's bookkeeping table. It is not in the invalidation tracker list, dropAllTables or
        // clearAllTables, so the stored identity survives a wipe of app data.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash. On each open RoomOpenHelper reads it and compares it
        // with the hashes passed to its constructor, and fails if neither matches. INSERT OR
        // REPLACE keeps a single row whatever was there before.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '45c860eeb0b50f1bed46c4ade35270b8')");
      }

      // Used when Room falls back to a destructive migration: drops every entity table, then
      // notifies each registered callback through onDestructiveMigration. IF EXISTS keeps an older
      // schema that lacks some of these tables from aborting the sequence. room_master_table is
      // left for createAllTables to overwrite.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `current_user`");
        _db.execSQL("DROP TABLE IF EXISTS `label`");
        _db.execSQL("DROP TABLE IF EXISTS `thread`");
        _db.execSQL("DROP TABLE IF EXISTS `message`");
        _db.execSQL("DROP TABLE IF EXISTS `settings`");
        _db.execSQL("DROP TABLE IF EXISTS `tracker`");
        _db.execSQL("DROP TABLE IF EXISTS `schedule`");
        _db.execSQL("DROP TABLE IF EXISTS `team_member`");
        _db.execSQL("DROP TABLE IF EXISTS `note`");
        _db.execSQL("DROP TABLE IF EXISTS `black_list_tracker`");
        _db.execSQL("DROP TABLE IF EXISTS `opens`");
        _db.execSQL("DROP TABLE IF EXISTS `template`");
        _db.execSQL("DROP TABLE IF EXISTS `sequence`");
        _db.execSQL("DROP TABLE IF EXISTS `cc_bcc_rule`");
        _db.execSQL("DROP TABLE IF EXISTS `recipient`");
        _db.execSQL("DROP TABLE IF EXISTS `plan`");
        _db.execSQL("DROP TABLE IF EXISTS `thread_assignment`");
        _db.execSQL("DROP TABLE IF EXISTS `draft`");
        _db.execSQL("DROP TABLE IF EXISTS `ticket_tag`");
        _db.execSQL("DROP TABLE IF EXISTS `shared_email_user`");
        _db.execSQL("DROP TABLE IF EXISTS `ticket_activity`");
        _db.execSQL("DROP TABLE IF EXISTS `shared_inbox_label_count`");
        _db.execSQL("DROP TABLE IF EXISTS `meeting`");
        _db.execSQL("DROP TABLE IF EXISTS `queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `modify_label_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `create_label_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `create_note_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `delete_note_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `create_snooze_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `delete_snooze_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `share_thread_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `assign_thread_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `setting_boolean_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `setting_int_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `change_ticket_status_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `assign_or_create_ticket_tag_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `un_tag_conversation_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `delete_permanently_messages_queue_item`");
        _db.execSQL("DROP TABLE IF EXISTS `livefeed_activity`");
        // mCallbacks can be null when no callbacks were added to the builder. The index loop
        // visits them in registration order, the same order onCreate and onOpen use.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after createAllTables has built a brand-new file. It forwards to each registered
      // callback's onCreate, which therefore sees the complete schema.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any creation or migration has finished. The order matters:
      // record the connection, switch on foreign keys, then let the invalidation tracker set up
      // its state. Only after that do registered callbacks run, so they already see enforced
      // foreign keys.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the open connection in the base class, which uses it for its own query and
        // transaction calls.
        mDatabase = _db;
        // SQLite starts each connection with foreign-key enforcement off, so it is set on every
        // open. Without it, every REFERENCES and ON DELETE CASCADE clause above is ignored:
        // deleting a user would leave its labels, threads and queue rows behind, and orphan
        // inserts would succeed.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker's bookkeeping on this connection before registered callbacks run, so
        // writes those callbacks make can be tracked.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Drops the triggers Room uses to keep full-text tables in sync before a migration runs.
      // This schema declares no full-text tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected description of each table: columns with type, NOT NULL flag and
      // primary-key position, plus foreign keys and indexes. It reads the actual description from
      // the file and returns a failure for the first table that differs. The failure text names
      // the table, its entity class and both descriptions. Tables are checked in creation order
      // and checking stops at the first mismatch, so a report names one table even when several
      // are wrong. Only a full pass returns success.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity equals the column count, 12 here. The map is keyed by column name, so the order
        // of the put calls does not affect the comparison.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(12);
        // Column arguments are name, SQL type, NOT NULL, position in the primary key (0 when not
        // part of it), default value and origin. email gets position 1 because it alone forms
        // PRIMARY KEY(email). No default is expected, matching the CREATE statement, which
        // declares none.
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("image_url", new TableInfo.Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("firebase_token", new TableInfo.Column("firebase_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("access_token", new TableInfo.Column("access_token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("refresh_token", new TableInfo.Column("refresh_token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("expires", new TableInfo.Column("expires", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("detail", new TableInfo.Column("detail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("onboarding_done", new TableInfo.Column("onboarding_done", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty set: user has no foreign keys, and the comparison requires the live table to have
        // none either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(1);
        // Index arguments are name, uniqueness, the column list and the sort order of each column.
        // The name must match the one in createAllTables, because the comparison matches indexes
        // read back from the file.
        _indicesUser.add(new TableInfo.Index("idx_u_user_pk", true, Arrays.asList("email"), Arrays.asList("ASC")));
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        // The message starts with the table name and entity class, then prints expected and found
        // side by side, so a failed open shows exactly which column, key or index differs.
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.teltador.app.apis.model.user.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsCurrentUser = new HashMap<String, TableInfo.Column>(2);
        _columnsCurrentUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCurrentUser.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCurrentUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCurrentUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCurrentUser = new TableInfo("current_user", _columnsCurrentUser, _foreignKeysCurrentUser, _indicesCurrentUser);
        final TableInfo _existingCurrentUser = TableInfo.read(_db, "current_user");
        if (!_infoCurrentUser.equals(_existingCurrentUser)) {
          return new RoomOpenHelper.ValidationResult(false, "current_user(com.teltador.app.apis.model.CurrentUser).\n"
                  + " Expected:\n" + _infoCurrentUser + "\n"
                  + " Found:\n" + _existingCurrentUser);
        }
        // Key positions encode PRIMARY KEY(label_id, user_id): label_id gets 1 and user_id gets 2.
        // Position follows the key clause, not where each column sits in the table.
        final HashMap<String, TableInfo.Column> _columnsLabel = new HashMap<String, TableInfo.Column>(12);
        _columnsLabel.put("label_id", new TableInfo.Column("label_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("color", new TableInfo.Column("color", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("is_shared_label", new TableInfo.Column("is_shared_label", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("is_shared_inbox", new TableInfo.Column("is_shared_inbox", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("shared_label_id", new TableInfo.Column("shared_label_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabel.put("is_expanded", new TableInfo.Column("is_expanded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLabel = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns. Here label.user_id refers to user.email with CASCADE on
        // delete and NO ACTION on update.
        _foreignKeysLabel.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesLabel = new HashSet<TableInfo.Index>(2);
        _indicesLabel.add(new TableInfo.Index("idx_label_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        // Two-column index in the order (user_id, name), both ascending. Reordering the columns in
        // createAllTables without changing this list would fail validation.
        _indicesLabel.add(new TableInfo.Index("idx_label_user_id_name", false, Arrays.asList("user_id", "name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoLabel = new TableInfo("label", _columnsLabel, _foreignKeysLabel, _indicesLabel);
        final TableInfo _existingLabel = TableInfo.read(_db, "label");
        if (!_infoLabel.equals(_existingLabel)) {
          return new RoomOpenHelper.ValidationResult(false, "label(com.teltador.app.apis.model.label.Label).\n"
                  + " Expected:\n" + _infoLabel + "\n"
                  + " Found:\n" + _existingLabel);
        }
        // id is key position 1 and user_id position 2 even though user_id is declared first in the
        // CREATE statement, matching PRIMARY KEY(id, user_id).
        final HashMap<String, TableInfo.Column> _columnsThread = new HashMap<String, TableInfo.Column>(8);
        _columnsThread.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThread.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThread.put("history_id", new TableInfo.Column("history_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThread.put("has_attachment", new TableInfo.Column("has_attachment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThread.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThread.put("format", new TableInfo.Column("format", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThread.put("received_date", new TableInfo.Column("received_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThread.put("query", new TableInfo.Column("query", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThread = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysThread.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesThread = new HashSet<TableInfo.Index>(2);
        _indicesThread.add(new TableInfo.Index("idx_thread_id", true, Arrays.asList("id", "user_id"), Arrays.asList("ASC", "ASC")));
        _indicesThread.add(new TableInfo.Index("idx_thread_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoThread = new TableInfo("thread", _columnsThread, _foreignKeysThread, _indicesThread);
        final TableInfo _existingThread = TableInfo.read(_db, "thread");
        if (!_infoThread.equals(_existingThread)) {
          return new RoomOpenHelper.ValidationResult(false, "thread(com.teltador.app.apis.model.thread.Thread).\n"
                  + " Expected:\n" + _infoThread + "\n"
                  + " Found:\n" + _existingThread);
        }
        // Positions 1, 2 and 3 for id, thread_id and user_id follow the three-column primary key.
        // All other message columns carry 0.
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(15);
        _columnsMessage.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("history_id", new TableInfo.Column("history_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("label_ids", new TableInfo.Column("label_ids", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("snippet", new TableInfo.Column("snippet", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("internal_date", new TableInfo.Column("internal_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("received_date", new TableInfo.Column("received_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("html", new TableInfo.Column("html", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("replies_html", new TableInfo.Column("replies_html", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("signature_html", new TableInfo.Column("signature_html", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("is_schedule", new TableInfo.Column("is_schedule", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("attachments", new TableInfo.Column("attachments", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("payload_headers", new TableInfo.Column("payload_headers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(1);
        // Composite foreign key: the local list (thread_id, user_id) pairs element by element with
        // the referenced list (id, user_id). The two lists must stay in matching order, or the
        // expected key would point thread_id at the wrong column.
        _foreignKeysMessage.add(new TableInfo.ForeignKey("thread", "CASCADE", "NO ACTION", Arrays.asList("thread_id", "user_id"), Arrays.asList("id", "user_id")));
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
        _indicesMessage.add(new TableInfo.Index("idx_message_ids", false, Arrays.asList("thread_id", "user_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(_db, "message");
        if (!_infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "message(com.teltador.app.apis.model.thread.message.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        // settings is keyed by user_id alone, so each account has at most one settings row. That
        // row is also its own foreign key into user.
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(3);
        _columnsSettings.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("mobile_settings", new TableInfo.Column("mobile_settings", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("firebase_settings", new TableInfo.Column("firebase_settings", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSettings.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final TableInfo _existingSettings = TableInfo.read(_db, "settings");
        if (!_infoSettings.equals(_existingSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "settings(com.teltador.app.apis.model.settings.Settings).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // The tracker key has three positions and its only foreign key is to user. There are no
        // indexes, so the expected index set is empty.
        final HashMap<String, TableInfo.Column> _columnsTracker = new HashMap<String, TableInfo.Column>(6);
        _columnsTracker.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracker.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracker.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracker.put("opens_count", new TableInfo.Column("opens_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracker.put("last_open", new TableInfo.Column("last_open", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracker.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTracker = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTracker.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesTracker = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTracker = new TableInfo("tracker", _columnsTracker, _foreignKeysTracker, _indicesTracker);
        final TableInfo _existingTracker = TableInfo.read(_db, "tracker");
        if (!_infoTracker.equals(_existingTracker)) {
          return new RoomOpenHelper.ValidationResult(false, "tracker(com.teltador.app.apis.model.user.Tracker).\n"
                  + " Expected:\n" + _infoTracker + "\n"
                  + " Found:\n" + _existingTracker);
        }
        // schedule has only its two key columns, at positions 1 and 2. The table stores nothing
        // beyond which account holds which thread id.
        final HashMap<String, TableInfo.Column> _columnsSchedule = new HashMap<String, TableInfo.Column>(2);
        _columnsSchedule.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSchedule.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSchedule = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSchedule.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesSchedule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSchedule = new TableInfo("schedule", _columnsSchedule, _foreignKeysSchedule, _indicesSchedule);
        final TableInfo _existingSchedule = TableInfo.read(_db, "schedule");
        if (!_infoSchedule.equals(_existingSchedule)) {
          return new RoomOpenHelper.ValidationResult(false, "schedule(com.teltador.app.apis.model.user.Schedule).\n"
                  + " Expected:\n" + _infoSchedule + "\n"
                  + " Found:\n" + _existingSchedule);
        }
        // team_member's key is (user_id, email_address), with display_name at position 0 between
        // them, because position comes from the key clause and not from declaration order.
        final HashMap<String, TableInfo.Column> _columnsTeamMember = new HashMap<String, TableInfo.Column>(5);
        _columnsTeamMember.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTeamMember.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTeamMember.put("email_address", new TableInfo.Column("email_address", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTeamMember.put("photo_url", new TableInfo.Column("photo_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTeamMember.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTeamMember = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTeamMember.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesTeamMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTeamMember = new TableInfo("team_member", _columnsTeamMember, _foreignKeysTeamMember, _indicesTeamMember);
        final TableInfo _existingTeamMember = TableInfo.read(_db, "team_member");
        if (!_infoTeamMember.equals(_existingTeamMember)) {
          return new RoomOpenHelper.ValidationResult(false, "team_member(com.teltador.app.apis.model.user.TeamMember).\n"
                  + " Expected:\n" + _infoTeamMember + "\n"
                  + " Found:\n" + _existingTeamMember);
        }
        // All nine note columns are NOT NULL, including the author fields. The expected index
        // idx_note_ids covers (user_id, thread_id).
        final HashMap<String, TableInfo.Column> _columnsNote = new HashMap<String, TableInfo.Column>(9);
        _columnsNote.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("note_id", new TableInfo.Column("note_id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("first_name", new TableInfo.Column("first_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("last_name", new TableInfo.Column("last_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNote.put("picture_url", new TableInfo.Column("picture_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNote = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysNote.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesNote = new HashSet<TableInfo.Index>(1);
        _indicesNote.add(new TableInfo.Index("idx_note_ids", false, Arrays.asList("user_id", "thread_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoNote = new TableInfo("note", _columnsNote, _foreignKeysNote, _indicesNote);
        final TableInfo _existingNote = TableInfo.read(_db, "note");
        if (!_infoNote.equals(_existingNote)) {
          return new RoomOpenHelper.ValidationResult(false, "note(com.teltador.app.apis.model.user.Note).\n"
                  + " Expected:\n" + _infoNote + "\n"
                  + " Found:\n" + _existingNote);
        }
        // black_list_tracker expects no foreign keys and no indexes, so a live table that gained
        // either would fail here.
        final HashMap<String, TableInfo.Column> _columnsBlackListTracker = new HashMap<String, TableInfo.Column>(2);
        _columnsBlackListTracker.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlackListTracker.put("dictionary", new TableInfo.Column("dictionary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlackListTracker = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlackListTracker = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlackListTracker = new TableInfo("black_list_tracker", _columnsBlackListTracker, _foreignKeysBlackListTracker, _indicesBlackListTracker);
        final TableInfo _existingBlackListTracker = TableInfo.read(_db, "black_list_tracker");
        if (!_infoBlackListTracker.equals(_existingBlackListTracker)) {
          return new RoomOpenHelper.ValidationResult(false, "black_list_tracker(com.teltador.app.apis.model.BlackListTracker).\n"
                  + " Expected:\n" + _infoBlackListTracker + "\n"
                  + " Found:\n" + _existingBlackListTracker);
        }
        // No foreign keys and no indexes are expected, matching the standalone opens table.
        // timestamp is key position 3 after thread_id and message_id. latitude and longitude are
        // REAL and nullable.
        final HashMap<String, TableInfo.Column> _columnsOpens = new HashMap<String, TableInfo.Column>(14);
        _columnsOpens.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("agent_platform", new TableInfo.Column("agent_platform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("country_code", new TableInfo.Column("country_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("country_name", new TableInfo.Column("country_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("mute", new TableInfo.Column("mute", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOpens.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOpens = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOpens = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOpens = new TableInfo("opens", _columnsOpens, _foreignKeysOpens, _indicesOpens);
        final TableInfo _existingOpens = TableInfo.read(_db, "opens");
        if (!_infoOpens.equals(_existingOpens)) {
          return new RoomOpenHelper.ValidationResult(false, "opens(com.teltador.app.apis.model.thread.message.open.Open).\n"
                  + " Expected:\n" + _infoOpens + "\n"
                  + " Found:\n" + _existingOpens);
        }
        // template is the widest per-account table after draft and livefeed_activity, with 16
        // columns. Only owner_picture is nullable.
        final HashMap<String, TableInfo.Column> _columnsTemplate = new HashMap<String, TableInfo.Column>(16);
        _columnsTemplate.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("is_shared", new TableInfo.Column("is_shared", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("hashtag", new TableInfo.Column("hashtag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("from", new TableInfo.Column("from", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("send", new TableInfo.Column("send", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("signature", new TableInfo.Column("signature", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("subject", new TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("label_ids", new TableInfo.Column("label_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("to", new TableInfo.Column("to", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("cc", new TableInfo.Column("cc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("bcc", new TableInfo.Column("bcc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemplate.put("owner_picture", new TableInfo.Column("owner_picture", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplate = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTemplate.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesTemplate = new HashSet<TableInfo.Index>(1);
        _indicesTemplate.add(new TableInfo.Index("idx_template_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoTemplate = new TableInfo("template", _columnsTemplate, _foreignKeysTemplate, _indicesTemplate);
        final TableInfo _existingTemplate = TableInfo.read(_db, "template");
        if (!_infoTemplate.equals(_existingTemplate)) {
          return new RoomOpenHelper.ValidationResult(false, "template(com.teltador.app.apis.model.compose.Template).\n"
                  + " Expected:\n" + _infoTemplate + "\n"
                  + " Found:\n" + _existingTemplate);
        }
        // In sequence, from, cc, bcc, subject, message, signature, tracked and variables are
        // expected nullable. Making any of them NOT NULL in createAllTables alone would fail this
        // check.
        final HashMap<String, TableInfo.Column> _columnsSequence = new HashMap<String, TableInfo.Column>(13);
        _columnsSequence.put("sequence_id", new TableInfo.Column("sequence_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("is_draft", new TableInfo.Column("is_draft", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("is_full", new TableInfo.Column("is_full", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("from", new TableInfo.Column("from", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("cc", new TableInfo.Column("cc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("bcc", new TableInfo.Column("bcc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("signature", new TableInfo.Column("signature", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("tracked", new TableInfo.Column("tracked", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSequence.put("variables", new TableInfo.Column("variables", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSequence = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSequence.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesSequence = new HashSet<TableInfo.Index>(1);
        _indicesSequence.add(new TableInfo.Index("idx_sequence_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoSequence = new TableInfo("sequence", _columnsSequence, _foreignKeysSequence, _indicesSequence);
        final TableInfo _existingSequence = TableInfo.read(_db, "sequence");
        if (!_infoSequence.equals(_existingSequence)) {
          return new RoomOpenHelper.ValidationResult(false, "sequence(com.teltador.app.apis.model.compose.Sequence).\n"
                  + " Expected:\n" + _infoSequence + "\n"
                  + " Found:\n" + _existingSequence);
        }
        // A cc/bcc rule expects seven NOT NULL columns and the usual user foreign key and index.
        final HashMap<String, TableInfo.Column> _columnsCcBccRule = new HashMap<String, TableInfo.Column>(7);
        _columnsCcBccRule.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCcBccRule.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCcBccRule.put("field", new TableInfo.Column("field", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCcBccRule.put("condition", new TableInfo.Column("condition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCcBccRule.put("trigger", new TableInfo.Column("trigger", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCcBccRule.put("recipients", new TableInfo.Column("recipients", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCcBccRule.put("exceptions", new TableInfo.Column("exceptions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCcBccRule = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCcBccRule.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesCcBccRule = new HashSet<TableInfo.Index>(1);
        _indicesCcBccRule.add(new TableInfo.Index("idx_cc_bcc_rule_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoCcBccRule = new TableInfo("cc_bcc_rule", _columnsCcBccRule, _foreignKeysCcBccRule, _indicesCcBccRule);
        final TableInfo _existingCcBccRule = TableInfo.read(_db, "cc_bcc_rule");
        if (!_infoCcBccRule.equals(_existingCcBccRule)) {
          return new RoomOpenHelper.ValidationResult(false, "cc_bcc_rule(com.teltador.app.apis.model.compose.CcBccRule).\n"
                  + " Expected:\n" + _infoCcBccRule + "\n"
                  + " Found:\n" + _existingCcBccRule);
        }
        // The primary key order is (email, user_id), so email takes position 1 and user_id
        // position 2, the reverse of their order as columns.
        final HashMap<String, TableInfo.Column> _columnsRecipient = new HashMap<String, TableInfo.Column>(3);
        _columnsRecipient.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecipient.put("email", new TableInfo.Column("email", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecipient.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecipient = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysRecipient.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesRecipient = new HashSet<TableInfo.Index>(1);
        _indicesRecipient.add(new TableInfo.Index("idx_recipient_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoRecipient = new TableInfo("recipient", _columnsRecipient, _foreignKeysRecipient, _indicesRecipient);
        final TableInfo _existingRecipient = TableInfo.read(_db, "recipient");
        if (!_infoRecipient.equals(_existingRecipient)) {
          return new RoomOpenHelper.ValidationResult(false, "recipient(com.teltador.app.apis.model.compose.Recipient).\n"
                  + " Expected:\n" + _infoRecipient + "\n"
                  + " Found:\n" + _existingRecipient);
        }
        // plan is keyed by (name, user_id), with features as the single required payload column.
        final HashMap<String, TableInfo.Column> _columnsPlan = new HashMap<String, TableInfo.Column>(3);
        _columnsPlan.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlan.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlan.put("features", new TableInfo.Column("features", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlan = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysPlan.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesPlan = new HashSet<TableInfo.Index>(1);
        _indicesPlan.add(new TableInfo.Index("idx_plan_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoPlan = new TableInfo("plan", _columnsPlan, _foreignKeysPlan, _indicesPlan);
        final TableInfo _existingPlan = TableInfo.read(_db, "plan");
        if (!_infoPlan.equals(_existingPlan)) {
          return new RoomOpenHelper.ValidationResult(false, "plan(com.teltador.app.apis.model.plans.Plan).\n"
                  + " Expected:\n" + _infoPlan + "\n"
                  + " Found:\n" + _existingPlan);
        }
        // thread_assignment's foreign key points at user, not thread, and the assignee columns are
        // nullable for rows without an assignee.
        final HashMap<String, TableInfo.Column> _columnsThreadAssignment = new HashMap<String, TableInfo.Column>(10);
        _columnsThreadAssignment.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("is_closed", new TableInfo.Column("is_closed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("tags", new TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("sharing_type", new TableInfo.Column("sharing_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("assignee_email", new TableInfo.Column("assignee_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("assignee_first_name", new TableInfo.Column("assignee_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("assignee_last_name", new TableInfo.Column("assignee_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreadAssignment.put("assignee_picture_url", new TableInfo.Column("assignee_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThreadAssignment = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysThreadAssignment.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesThreadAssignment = new HashSet<TableInfo.Index>(1);
        _indicesThreadAssignment.add(new TableInfo.Index("idx_thread_assignment_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoThreadAssignment = new TableInfo("thread_assignment", _columnsThreadAssignment, _foreignKeysThreadAssignment, _indicesThreadAssignment);
        final TableInfo _existingThreadAssignment = TableInfo.read(_db, "thread_assignment");
        if (!_infoThreadAssignment.equals(_existingThreadAssignment)) {
          return new RoomOpenHelper.ValidationResult(false, "thread_assignment(com.teltador.app.apis.model.sharing.ThreadAssignment).\n"
                  + " Expected:\n" + _infoThreadAssignment + "\n"
                  + " Found:\n" + _existingThreadAssignment);
        }
        // draft's key is (uuid, user_id), so uuid is position 1 and user_id position 2. Of the 24
        // columns, the nullable ones here must match the CREATE statement exactly.
        final HashMap<String, TableInfo.Column> _columnsDraft = new HashMap<String, TableInfo.Column>(24);
        _columnsDraft.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("from", new TableInfo.Column("from", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("subject", new TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("to", new TableInfo.Column("to", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("cc", new TableInfo.Column("cc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("bcc", new TableInfo.Column("bcc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("message_html", new TableInfo.Column("message_html", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("draft_id", new TableInfo.Column("draft_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("message_id", new TableInfo.Column("message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("attachments", new TableInfo.Column("attachments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("in_reply_to", new TableInfo.Column("in_reply_to", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("references", new TableInfo.Column("references", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("is_send", new TableInfo.Column("is_send", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("is_discarded", new TableInfo.Column("is_discarded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("is_tracked", new TableInfo.Column("is_tracked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("tracker_builder", new TableInfo.Column("tracker_builder", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("send_and_label_as", new TableInfo.Column("send_and_label_as", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("schedule_time", new TableInfo.Column("schedule_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("follow_up_time", new TableInfo.Column("follow_up_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("template_id", new TableInfo.Column("template_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("sequence_id", new TableInfo.Column("sequence_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("variable_filled_in_sequence", new TableInfo.Column("variable_filled_in_sequence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDraft = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDraft.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesDraft = new HashSet<TableInfo.Index>(1);
        _indicesDraft.add(new TableInfo.Index("idx_draft_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoDraft = new TableInfo("draft", _columnsDraft, _foreignKeysDraft, _indicesDraft);
        final TableInfo _existingDraft = TableInfo.read(_db, "draft");
        if (!_infoDraft.equals(_existingDraft)) {
          return new RoomOpenHelper.ValidationResult(false, "draft(com.teltador.app.apis.model.compose.Draft).\n"
                  + " Expected:\n" + _infoDraft + "\n"
                  + " Found:\n" + _existingDraft);
        }
        // ticket_tag is keyed by (tag_id, user_id) in that order, again reversing the declaration
        // order of the two columns.
        final HashMap<String, TableInfo.Column> _columnsTicketTag = new HashMap<String, TableInfo.Column>(4);
        _columnsTicketTag.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketTag.put("tag_id", new TableInfo.Column("tag_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketTag.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketTag.put("color", new TableInfo.Column("color", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTicketTag = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTicketTag.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesTicketTag = new HashSet<TableInfo.Index>(1);
        _indicesTicketTag.add(new TableInfo.Index("idx_ticket_tag_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoTicketTag = new TableInfo("ticket_tag", _columnsTicketTag, _foreignKeysTicketTag, _indicesTicketTag);
        final TableInfo _existingTicketTag = TableInfo.read(_db, "ticket_tag");
        if (!_infoTicketTag.equals(_existingTicketTag)) {
          return new RoomOpenHelper.ValidationResult(false, "ticket_tag(com.teltador.app.apis.model.sharing.TicketTag).\n"
                  + " Expected:\n" + _infoTicketTag + "\n"
                  + " Found:\n" + _existingTicketTag);
        }
        // shared_email_user expects its three key columns at positions 1 to 3 and no indexes.
        final HashMap<String, TableInfo.Column> _columnsSharedEmailUser = new HashMap<String, TableInfo.Column>(4);
        _columnsSharedEmailUser.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedEmailUser.put("user_email", new TableInfo.Column("user_email", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedEmailUser.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedEmailUser.put("is_owner", new TableInfo.Column("is_owner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSharedEmailUser = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSharedEmailUser.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesSharedEmailUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSharedEmailUser = new TableInfo("shared_email_user", _columnsSharedEmailUser, _foreignKeysSharedEmailUser, _indicesSharedEmailUser);
        final TableInfo _existingSharedEmailUser = TableInfo.read(_db, "shared_email_user");
        if (!_infoSharedEmailUser.equals(_existingSharedEmailUser)) {
          return new RoomOpenHelper.ValidationResult(false, "shared_email_user(com.teltador.app.apis.model.sharing.SharedEmailUser).\n"
                  + " Expected:\n" + _infoSharedEmailUser + "\n"
                  + " Found:\n" + _existingSharedEmailUser);
        }
        // All four key columns get positions 1 to 4 in PRIMARY KEY order. The single foreign key
        // goes to thread(id, user_id) rather than to user.
        final HashMap<String, TableInfo.Column> _columnsTicketActivity = new HashMap<String, TableInfo.Column>(10);
        _columnsTicketActivity.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("type", new TableInfo.Column("type", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("created", new TableInfo.Column("created", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("trigger_by_user_email", new TableInfo.Column("trigger_by_user_email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("trigger_by_user_name", new TableInfo.Column("trigger_by_user_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("trigger_by_user_picture_url", new TableInfo.Column("trigger_by_user_picture_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("impacted_user_name", new TableInfo.Column("impacted_user_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("impacted_user_email", new TableInfo.Column("impacted_user_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTicketActivity.put("impacted_user_picture_url", new TableInfo.Column("impacted_user_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTicketActivity = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTicketActivity.add(new TableInfo.ForeignKey("thread", "CASCADE", "NO ACTION", Arrays.asList("thread_id", "user_id"), Arrays.asList("id", "user_id")));
        final HashSet<TableInfo.Index> _indicesTicketActivity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTicketActivity = new TableInfo("ticket_activity", _columnsTicketActivity, _foreignKeysTicketActivity, _indicesTicketActivity);
        final TableInfo _existingTicketActivity = TableInfo.read(_db, "ticket_activity");
        if (!_infoTicketActivity.equals(_existingTicketActivity)) {
          return new RoomOpenHelper.ValidationResult(false, "ticket_activity(com.teltador.app.apis.model.sharing.TicketActivity).\n"
                  + " Expected:\n" + _infoTicketActivity + "\n"
                  + " Found:\n" + _existingTicketActivity);
        }
        // Five key positions, the last three on the flag columns. A live table whose key lacked
        // any of them would fail here, even if every column existed.
        final HashMap<String, TableInfo.Column> _columnsSharedInboxLabelCount = new HashMap<String, TableInfo.Column>(6);
        _columnsSharedInboxLabelCount.put("shared_label_id", new TableInfo.Column("shared_label_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedInboxLabelCount.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedInboxLabelCount.put("is_assigned", new TableInfo.Column("is_assigned", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedInboxLabelCount.put("is_assigned_to_me", new TableInfo.Column("is_assigned_to_me", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedInboxLabelCount.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 5, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedInboxLabelCount.put("threads_total", new TableInfo.Column("threads_total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSharedInboxLabelCount = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSharedInboxLabelCount.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesSharedInboxLabelCount = new HashSet<TableInfo.Index>(1);
        _indicesSharedInboxLabelCount.add(new TableInfo.Index("idx_shared_inbox_label_count_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoSharedInboxLabelCount = new TableInfo("shared_inbox_label_count", _columnsSharedInboxLabelCount, _foreignKeysSharedInboxLabelCount, _indicesSharedInboxLabelCount);
        final TableInfo _existingSharedInboxLabelCount = TableInfo.read(_db, "shared_inbox_label_count");
        if (!_infoSharedInboxLabelCount.equals(_existingSharedInboxLabelCount)) {
          return new RoomOpenHelper.ValidationResult(false, "shared_inbox_label_count(com.teltador.app.apis.model.label.SharedInboxLabelCount).\n"
                  + " Expected:\n" + _infoSharedInboxLabelCount + "\n"
                  + " Found:\n" + _existingSharedInboxLabelCount);
        }
        // meeting is keyed by (meeting_type_id, user_id), so meeting_type_id is position 1
        // although user_id is declared first.
        final HashMap<String, TableInfo.Column> _columnsMeeting = new HashMap<String, TableInfo.Column>(5);
        _columnsMeeting.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeeting.put("meeting_type_id", new TableInfo.Column("meeting_type_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeeting.put("owner_email", new TableInfo.Column("owner_email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeeting.put("meeting_title", new TableInfo.Column("meeting_title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeeting.put("hashtag", new TableInfo.Column("hashtag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeeting = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMeeting.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesMeeting = new HashSet<TableInfo.Index>(1);
        _indicesMeeting.add(new TableInfo.Index("idx_meeting_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoMeeting = new TableInfo("meeting", _columnsMeeting, _foreignKeysMeeting, _indicesMeeting);
        final TableInfo _existingMeeting = TableInfo.read(_db, "meeting");
        if (!_infoMeeting.equals(_existingMeeting)) {
          return new RoomOpenHelper.ValidationResult(false, "meeting(com.teltador.app.apis.model.compose.Meeting).\n"
                  + " Expected:\n" + _infoMeeting + "\n"
                  + " Found:\n" + _existingMeeting);
        }
        // The queue header's key is (uuid, user_id). Both indexes are expected, including the
        // unique one on uuid that the child tables' foreign keys depend on.
        final HashMap<String, TableInfo.Column> _columnsQueueItem = new HashMap<String, TableInfo.Column>(6);
        _columnsQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueItem.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueItem.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueItem.put("enqueue_date", new TableInfo.Column("enqueue_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueItem.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueItem.put("retry_left", new TableInfo.Column("retry_left", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysQueueItem.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        final HashSet<TableInfo.Index> _indicesQueueItem = new HashSet<TableInfo.Index>(2);
        _indicesQueueItem.add(new TableInfo.Index("idx_queue_item_fx", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        // true marks this index unique. Recreating it as non-unique would fail validation, and at
        // runtime would break every child foreign key.
        _indicesQueueItem.add(new TableInfo.Index("idx_queue_item_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoQueueItem = new TableInfo("queue_item", _columnsQueueItem, _foreignKeysQueueItem, _indicesQueueItem);
        final TableInfo _existingQueueItem = TableInfo.read(_db, "queue_item");
        if (!_infoQueueItem.equals(_existingQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "queue_item(com.teltador.app.helpers.queue.items.QueueItem).\n"
                  + " Expected:\n" + _infoQueueItem + "\n"
                  + " Found:\n" + _existingQueueItem);
        }
        // Each child queue table from here on is checked the same way. uuid is the only key column
        // (position 1), its one foreign key points at queue_item.uuid with CASCADE, and one
        // non-unique index on uuid is expected.
        final HashMap<String, TableInfo.Column> _columnsModifyLabelQueueItem = new HashMap<String, TableInfo.Column>(4);
        _columnsModifyLabelQueueItem.put("thread_ids", new TableInfo.Column("thread_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifyLabelQueueItem.put("add_label_ids", new TableInfo.Column("add_label_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifyLabelQueueItem.put("remove_label_ids", new TableInfo.Column("remove_label_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifyLabelQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysModifyLabelQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        // The referenced table is queue_item and the referenced column list is just uuid. This is
        // what requires the unique index on queue_item.uuid.
        _foreignKeysModifyLabelQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesModifyLabelQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesModifyLabelQueueItem.add(new TableInfo.Index("idx_modify_label_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoModifyLabelQueueItem = new TableInfo("modify_label_queue_item", _columnsModifyLabelQueueItem, _foreignKeysModifyLabelQueueItem, _indicesModifyLabelQueueItem);
        final TableInfo _existingModifyLabelQueueItem = TableInfo.read(_db, "modify_label_queue_item");
        if (!_infoModifyLabelQueueItem.equals(_existingModifyLabelQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "modify_label_queue_item(com.teltador.app.helpers.queue.items.ModifyLabelQueueItem).\n"
                  + " Expected:\n" + _infoModifyLabelQueueItem + "\n"
                  + " Found:\n" + _existingModifyLabelQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsCreateLabelQueueItem = new HashMap<String, TableInfo.Column>(2);
        _columnsCreateLabelQueueItem.put("label_name", new TableInfo.Column("label_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateLabelQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCreateLabelQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCreateLabelQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesCreateLabelQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesCreateLabelQueueItem.add(new TableInfo.Index("idx_create_label_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoCreateLabelQueueItem = new TableInfo("create_label_queue_item", _columnsCreateLabelQueueItem, _foreignKeysCreateLabelQueueItem, _indicesCreateLabelQueueItem);
        final TableInfo _existingCreateLabelQueueItem = TableInfo.read(_db, "create_label_queue_item");
        if (!_infoCreateLabelQueueItem.equals(_existingCreateLabelQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "create_label_queue_item(com.teltador.app.helpers.queue.items.CreateLabelQueueItem).\n"
                  + " Expected:\n" + _infoCreateLabelQueueItem + "\n"
                  + " Found:\n" + _existingCreateLabelQueueItem);
        }
        // create_note_queue_item expects seven NOT NULL columns; note_id is ordinary data here,
        // not part of the key.
        final HashMap<String, TableInfo.Column> _columnsCreateNoteQueueItem = new HashMap<String, TableInfo.Column>(7);
        _columnsCreateNoteQueueItem.put("note_id", new TableInfo.Column("note_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateNoteQueueItem.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateNoteQueueItem.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateNoteQueueItem.put("subject", new TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateNoteQueueItem.put("shared_with", new TableInfo.Column("shared_with", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateNoteQueueItem.put("mentioned", new TableInfo.Column("mentioned", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateNoteQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCreateNoteQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCreateNoteQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesCreateNoteQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesCreateNoteQueueItem.add(new TableInfo.Index("idx_create_note_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoCreateNoteQueueItem = new TableInfo("create_note_queue_item", _columnsCreateNoteQueueItem, _foreignKeysCreateNoteQueueItem, _indicesCreateNoteQueueItem);
        final TableInfo _existingCreateNoteQueueItem = TableInfo.read(_db, "create_note_queue_item");
        if (!_infoCreateNoteQueueItem.equals(_existingCreateNoteQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "create_note_queue_item(com.teltador.app.helpers.queue.items.CreateNoteQueueItem).\n"
                  + " Expected:\n" + _infoCreateNoteQueueItem + "\n"
                  + " Found:\n" + _existingCreateNoteQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsDeleteNoteQueueItem = new HashMap<String, TableInfo.Column>(3);
        _columnsDeleteNoteQueueItem.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeleteNoteQueueItem.put("note_id", new TableInfo.Column("note_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeleteNoteQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeleteNoteQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDeleteNoteQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesDeleteNoteQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesDeleteNoteQueueItem.add(new TableInfo.Index("idx_delete_note_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoDeleteNoteQueueItem = new TableInfo("delete_note_queue_item", _columnsDeleteNoteQueueItem, _foreignKeysDeleteNoteQueueItem, _indicesDeleteNoteQueueItem);
        final TableInfo _existingDeleteNoteQueueItem = TableInfo.read(_db, "delete_note_queue_item");
        if (!_infoDeleteNoteQueueItem.equals(_existingDeleteNoteQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "delete_note_queue_item(com.teltador.app.helpers.queue.items.DeleteNoteQueueItem).\n"
                  + " Expected:\n" + _infoDeleteNoteQueueItem + "\n"
                  + " Found:\n" + _existingDeleteNoteQueueItem);
        }
        // The snooze timestamp and if_no_reply flag are expected as INTEGER NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsCreateSnoozeQueueItem = new HashMap<String, TableInfo.Column>(4);
        _columnsCreateSnoozeQueueItem.put("thread_ids", new TableInfo.Column("thread_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateSnoozeQueueItem.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateSnoozeQueueItem.put("if_no_reply", new TableInfo.Column("if_no_reply", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreateSnoozeQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCreateSnoozeQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCreateSnoozeQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesCreateSnoozeQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesCreateSnoozeQueueItem.add(new TableInfo.Index("idx_create_snooze_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoCreateSnoozeQueueItem = new TableInfo("create_snooze_queue_item", _columnsCreateSnoozeQueueItem, _foreignKeysCreateSnoozeQueueItem, _indicesCreateSnoozeQueueItem);
        final TableInfo _existingCreateSnoozeQueueItem = TableInfo.read(_db, "create_snooze_queue_item");
        if (!_infoCreateSnoozeQueueItem.equals(_existingCreateSnoozeQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "create_snooze_queue_item(com.teltador.app.helpers.queue.items.CreateSnoozeQueueItem).\n"
                  + " Expected:\n" + _infoCreateSnoozeQueueItem + "\n"
                  + " Found:\n" + _existingCreateSnoozeQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsDeleteSnoozeQueueItem = new HashMap<String, TableInfo.Column>(2);
        _columnsDeleteSnoozeQueueItem.put("thread_ids", new TableInfo.Column("thread_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeleteSnoozeQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeleteSnoozeQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDeleteSnoozeQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesDeleteSnoozeQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesDeleteSnoozeQueueItem.add(new TableInfo.Index("idx_delete_snooze_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoDeleteSnoozeQueueItem = new TableInfo("delete_snooze_queue_item", _columnsDeleteSnoozeQueueItem, _foreignKeysDeleteSnoozeQueueItem, _indicesDeleteSnoozeQueueItem);
        final TableInfo _existingDeleteSnoozeQueueItem = TableInfo.read(_db, "delete_snooze_queue_item");
        if (!_infoDeleteSnoozeQueueItem.equals(_existingDeleteSnoozeQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "delete_snooze_queue_item(com.teltador.app.helpers.queue.items.DeleteSnoozeQueueItem).\n"
                  + " Expected:\n" + _infoDeleteSnoozeQueueItem + "\n"
                  + " Found:\n" + _existingDeleteSnoozeQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsShareThreadQueueItem = new HashMap<String, TableInfo.Column>(4);
        _columnsShareThreadQueueItem.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareThreadQueueItem.put("subject", new TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareThreadQueueItem.put("shared_email", new TableInfo.Column("shared_email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareThreadQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShareThreadQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysShareThreadQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesShareThreadQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesShareThreadQueueItem.add(new TableInfo.Index("idx_share_thread_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoShareThreadQueueItem = new TableInfo("share_thread_queue_item", _columnsShareThreadQueueItem, _foreignKeysShareThreadQueueItem, _indicesShareThreadQueueItem);
        final TableInfo _existingShareThreadQueueItem = TableInfo.read(_db, "share_thread_queue_item");
        if (!_infoShareThreadQueueItem.equals(_existingShareThreadQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "share_thread_queue_item(com.teltador.app.helpers.queue.items.ShareThreadQueueItem).\n"
                  + " Expected:\n" + _infoShareThreadQueueItem + "\n"
                  + " Found:\n" + _existingShareThreadQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsAssignThreadQueueItem = new HashMap<String, TableInfo.Column>(3);
        _columnsAssignThreadQueueItem.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssignThreadQueueItem.put("team_member_email", new TableInfo.Column("team_member_email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssignThreadQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssignThreadQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAssignThreadQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesAssignThreadQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesAssignThreadQueueItem.add(new TableInfo.Index("idx_assign_thread_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoAssignThreadQueueItem = new TableInfo("assign_thread_queue_item", _columnsAssignThreadQueueItem, _foreignKeysAssignThreadQueueItem, _indicesAssignThreadQueueItem);
        final TableInfo _existingAssignThreadQueueItem = TableInfo.read(_db, "assign_thread_queue_item");
        if (!_infoAssignThreadQueueItem.equals(_existingAssignThreadQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "assign_thread_queue_item(com.teltador.app.helpers.queue.items.AssignThreadQueueItem).\n"
                  + " Expected:\n" + _infoAssignThreadQueueItem + "\n"
                  + " Found:\n" + _existingAssignThreadQueueItem);
        }
        // The boolean and integer setting tables expect identical column lists (setting_name TEXT,
        // value INTEGER, uuid TEXT). Only the table name passed to TableInfo differs.
        final HashMap<String, TableInfo.Column> _columnsSettingBooleanQueueItem = new HashMap<String, TableInfo.Column>(3);
        _columnsSettingBooleanQueueItem.put("setting_name", new TableInfo.Column("setting_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingBooleanQueueItem.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingBooleanQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettingBooleanQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSettingBooleanQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesSettingBooleanQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesSettingBooleanQueueItem.add(new TableInfo.Index("idx_setting_boolean_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoSettingBooleanQueueItem = new TableInfo("setting_boolean_queue_item", _columnsSettingBooleanQueueItem, _foreignKeysSettingBooleanQueueItem, _indicesSettingBooleanQueueItem);
        final TableInfo _existingSettingBooleanQueueItem = TableInfo.read(_db, "setting_boolean_queue_item");
        if (!_infoSettingBooleanQueueItem.equals(_existingSettingBooleanQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "setting_boolean_queue_item(com.teltador.app.helpers.queue.items.SettingBooleanQueueItem).\n"
                  + " Expected:\n" + _infoSettingBooleanQueueItem + "\n"
                  + " Found:\n" + _existingSettingBooleanQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsSettingIntQueueItem = new HashMap<String, TableInfo.Column>(3);
        _columnsSettingIntQueueItem.put("setting_name", new TableInfo.Column("setting_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingIntQueueItem.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingIntQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettingIntQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSettingIntQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesSettingIntQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesSettingIntQueueItem.add(new TableInfo.Index("idx_setting_int_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoSettingIntQueueItem = new TableInfo("setting_int_queue_item", _columnsSettingIntQueueItem, _foreignKeysSettingIntQueueItem, _indicesSettingIntQueueItem);
        final TableInfo _existingSettingIntQueueItem = TableInfo.read(_db, "setting_int_queue_item");
        if (!_infoSettingIntQueueItem.equals(_existingSettingIntQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "setting_int_queue_item(com.teltador.app.helpers.queue.items.SettingIntQueueItem).\n"
                  + " Expected:\n" + _infoSettingIntQueueItem + "\n"
                  + " Found:\n" + _existingSettingIntQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsChangeTicketStatusQueueItem = new HashMap<String, TableInfo.Column>(3);
        _columnsChangeTicketStatusQueueItem.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChangeTicketStatusQueueItem.put("ticket_status", new TableInfo.Column("ticket_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChangeTicketStatusQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChangeTicketStatusQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChangeTicketStatusQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesChangeTicketStatusQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesChangeTicketStatusQueueItem.add(new TableInfo.Index("idx_change_ticket_status_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoChangeTicketStatusQueueItem = new TableInfo("change_ticket_status_queue_item", _columnsChangeTicketStatusQueueItem, _foreignKeysChangeTicketStatusQueueItem, _indicesChangeTicketStatusQueueItem);
        final TableInfo _existingChangeTicketStatusQueueItem = TableInfo.read(_db, "change_ticket_status_queue_item");
        if (!_infoChangeTicketStatusQueueItem.equals(_existingChangeTicketStatusQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "change_ticket_status_queue_item(com.teltador.app.helpers.queue.items.ChangeTicketStatusQueueItem).\n"
                  + " Expected:\n" + _infoChangeTicketStatusQueueItem + "\n"
                  + " Found:\n" + _existingChangeTicketStatusQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsAssignOrCreateTicketTagQueueItem = new HashMap<String, TableInfo.Column>(3);
        _columnsAssignOrCreateTicketTagQueueItem.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssignOrCreateTicketTagQueueItem.put("tag_name", new TableInfo.Column("tag_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssignOrCreateTicketTagQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssignOrCreateTicketTagQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAssignOrCreateTicketTagQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesAssignOrCreateTicketTagQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesAssignOrCreateTicketTagQueueItem.add(new TableInfo.Index("idx_assign_or_create_ticket_tag_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoAssignOrCreateTicketTagQueueItem = new TableInfo("assign_or_create_ticket_tag_queue_item", _columnsAssignOrCreateTicketTagQueueItem, _foreignKeysAssignOrCreateTicketTagQueueItem, _indicesAssignOrCreateTicketTagQueueItem);
        final TableInfo _existingAssignOrCreateTicketTagQueueItem = TableInfo.read(_db, "assign_or_create_ticket_tag_queue_item");
        if (!_infoAssignOrCreateTicketTagQueueItem.equals(_existingAssignOrCreateTicketTagQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "assign_or_create_ticket_tag_queue_item(com.teltador.app.helpers.queue.items.AssignOrCreateTicketTagQueueItem).\n"
                  + " Expected:\n" + _infoAssignOrCreateTicketTagQueueItem + "\n"
                  + " Found:\n" + _existingAssignOrCreateTicketTagQueueItem);
        }
        final HashMap<String, TableInfo.Column> _columnsUnTagConversationQueueItem = new HashMap<String, TableInfo.Column>(3);
        _columnsUnTagConversationQueueItem.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnTagConversationQueueItem.put("tag_id", new TableInfo.Column("tag_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnTagConversationQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnTagConversationQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysUnTagConversationQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesUnTagConversationQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesUnTagConversationQueueItem.add(new TableInfo.Index("idx_un_tag_conversation_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoUnTagConversationQueueItem = new TableInfo("un_tag_conversation_queue_item", _columnsUnTagConversationQueueItem, _foreignKeysUnTagConversationQueueItem, _indicesUnTagConversationQueueItem);
        final TableInfo _existingUnTagConversationQueueItem = TableInfo.read(_db, "un_tag_conversation_queue_item");
        if (!_infoUnTagConversationQueueItem.equals(_existingUnTagConversationQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "un_tag_conversation_queue_item(com.teltador.app.helpers.queue.items.UnTagConversationQueueItem).\n"
                  + " Expected:\n" + _infoUnTagConversationQueueItem + "\n"
                  + " Found:\n" + _existingUnTagConversationQueueItem);
        }
        // The smallest child table: message_ids and uuid, nothing else.
        final HashMap<String, TableInfo.Column> _columnsDeletePermanentlyMessagesQueueItem = new HashMap<String, TableInfo.Column>(2);
        _columnsDeletePermanentlyMessagesQueueItem.put("message_ids", new TableInfo.Column("message_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeletePermanentlyMessagesQueueItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeletePermanentlyMessagesQueueItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDeletePermanentlyMessagesQueueItem.add(new TableInfo.ForeignKey("queue_item", "CASCADE", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("uuid")));
        final HashSet<TableInfo.Index> _indicesDeletePermanentlyMessagesQueueItem = new HashSet<TableInfo.Index>(1);
        _indicesDeletePermanentlyMessagesQueueItem.add(new TableInfo.Index("idx_delete_permanently_messages_queue_item_fx", false, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoDeletePermanentlyMessagesQueueItem = new TableInfo("delete_permanently_messages_queue_item", _columnsDeletePermanentlyMessagesQueueItem, _foreignKeysDeletePermanentlyMessagesQueueItem, _indicesDeletePermanentlyMessagesQueueItem);
        final TableInfo _existingDeletePermanentlyMessagesQueueItem = TableInfo.read(_db, "delete_permanently_messages_queue_item");
        if (!_infoDeletePermanentlyMessagesQueueItem.equals(_existingDeletePermanentlyMessagesQueueItem)) {
          return new RoomOpenHelper.ValidationResult(false, "delete_permanently_messages_queue_item(com.teltador.app.helpers.queue.items.DeletePermanentlyMessagesQueueItem).\n"
                  + " Expected:\n" + _infoDeletePermanentlyMessagesQueueItem + "\n"
                  + " Found:\n" + _existingDeletePermanentlyMessagesQueueItem);
        }
        // 76 columns, matching the CREATE statement. Only the first five are NOT NULL, and the two
        // key columns are activity_id and user_id.
        final HashMap<String, TableInfo.Column> _columnsLivefeedActivity = new HashMap<String, TableInfo.Column>(76);
        _columnsLivefeedActivity.put("activity_id", new TableInfo.Column("activity_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("is_read", new TableInfo.Column("is_read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("message_id", new TableInfo.Column("message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_event_type", new TableInfo.Column("note_event_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_subject", new TableInfo.Column("note_subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_body", new TableInfo.Column("note_body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_author_name", new TableInfo.Column("note_author_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_author_email", new TableInfo.Column("note_author_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_author_first_name", new TableInfo.Column("note_author_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_author_last_name", new TableInfo.Column("note_author_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("note_author_picture_url", new TableInfo.Column("note_author_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_subject", new TableInfo.Column("assignment_subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assignee_name", new TableInfo.Column("assignment_assignee_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assignee_email", new TableInfo.Column("assignment_assignee_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assignee_first_name", new TableInfo.Column("assignment_assignee_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assignee_last_name", new TableInfo.Column("assignment_assignee_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assignee_picture_url", new TableInfo.Column("assignment_assignee_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assigner_name", new TableInfo.Column("assignment_assigner_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assigner_email", new TableInfo.Column("assignment_assigner_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assigner_first_name", new TableInfo.Column("assignment_assigner_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assigner_last_name", new TableInfo.Column("assignment_assigner_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("assignment_assigner_picture_url", new TableInfo.Column("assignment_assigner_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("ticket_status_subject", new TableInfo.Column("ticket_status_subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("ticket_status_status", new TableInfo.Column("ticket_status_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("ticket_status_person_name", new TableInfo.Column("ticket_status_person_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("ticket_status_person_email", new TableInfo.Column("ticket_status_person_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("ticket_status_person_first_name", new TableInfo.Column("ticket_status_person_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("ticket_status_person_last_name", new TableInfo.Column("ticket_status_person_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("ticket_status_person_picture_url", new TableInfo.Column("ticket_status_person_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_to_thread_id", new TableInfo.Column("shared_email_to_thread_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_to_message_id", new TableInfo.Column("shared_email_to_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_subject", new TableInfo.Column("shared_email_subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_from_name", new TableInfo.Column("shared_email_from_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_from_email", new TableInfo.Column("shared_email_from_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_from_first_name", new TableInfo.Column("shared_email_from_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_from_last_name", new TableInfo.Column("shared_email_from_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_email_from_picture_url", new TableInfo.Column("shared_email_from_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_event_type", new TableInfo.Column("shared_label_event_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_shared_label_name", new TableInfo.Column("shared_label_shared_label_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_is_shared_inbox", new TableInfo.Column("shared_label_is_shared_inbox", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_shared_with_users_length", new TableInfo.Column("shared_label_shared_with_users_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_approval", new TableInfo.Column("shared_label_approval", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_person_name", new TableInfo.Column("shared_label_person_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_person_email", new TableInfo.Column("shared_label_person_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_person_first_name", new TableInfo.Column("shared_label_person_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_person_last_name", new TableInfo.Column("shared_label_person_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_person_picture_url", new TableInfo.Column("shared_label_person_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_owner_name", new TableInfo.Column("shared_label_owner_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_owner_email", new TableInfo.Column("shared_label_owner_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_owner_first_name", new TableInfo.Column("shared_label_owner_first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_owner_last_name", new TableInfo.Column("shared_label_owner_last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("shared_label_owner_picture_url", new TableInfo.Column("shared_label_owner_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("meeting_action", new TableInfo.Column("meeting_action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("meeting_event_link", new TableInfo.Column("meeting_event_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("meeting_invitee_email", new TableInfo.Column("meeting_invitee_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("meeting_meeting_timestamp", new TableInfo.Column("meeting_meeting_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_enrolled", new TableInfo.Column("sequence_enrolled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_share", new TableInfo.Column("sequence_share", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_action_executed", new TableInfo.Column("sequence_action_executed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_first_recipient_name", new TableInfo.Column("sequence_first_recipient_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_recipients_length", new TableInfo.Column("sequence_recipients_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_sequence_name", new TableInfo.Column("sequence_sequence_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_sequence_owner", new TableInfo.Column("sequence_sequence_owner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("sequence_picture_url", new TableInfo.Column("sequence_picture_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_subject", new TableInfo.Column("tracking_subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_agent_platform", new TableInfo.Column("tracking_agent_platform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_city", new TableInfo.Column("tracking_city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_country_name", new TableInfo.Column("tracking_country_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_latitude", new TableInfo.Column("tracking_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_longitude", new TableInfo.Column("tracking_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_recipient_name", new TableInfo.Column("tracking_recipient_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLivefeedActivity.put("tracking_recipient_email", new TableInfo.Column("tracking_recipient_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLivefeedActivity = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysLivefeedActivity.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("email")));
        // Two expected indexes: one on user_id alone and one on (user_id, type). Both must exist
        // under these names.
        final HashSet<TableInfo.Index> _indicesLivefeedActivity = new HashSet<TableInfo.Index>(2);
        _indicesLivefeedActivity.add(new TableInfo.Index("idx_livefeed_activity_fk", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        _indicesLivefeedActivity.add(new TableInfo.Index("idx_livefeed_user_id_type", false, Arrays.asList("user_id", "type"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoLivefeedActivity = new TableInfo("livefeed_activity", _columnsLivefeedActivity, _foreignKeysLivefeedActivity, _indicesLivefeedActivity);
        final TableInfo _existingLivefeedActivity = TableInfo.read(_db, "livefeed_activity");
        if (!_infoLivefeedActivity.equals(_existingLivefeedActivity)) {
          return new RoomOpenHelper.ValidationResult(false, "livefeed_activity(com.teltador.app.apis.model.livefeed.LiveFeedActivity).\n"
                  + " Expected:\n" + _infoLivefeedActivity + "\n"
                  + " Found:\n" + _existingLivefeedActivity);
        }
        // Reached only when every table matched. The null message means there is no error text to
        // report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // No post-migration work: with no full-text tables there are no sync triggers to recreate.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "45c860eeb0b50f1bed46c4ade35270b8", "21d8db8a39707e7559f195dd1a765f2e");
    // Configuration for the helper: file name and context come from Room's configuration, with the
    // RoomOpenHelper above as callback. Its create, upgrade and open hooks therefore run on
    // connections opened through this helper. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen on the builder decides the concrete helper. It is returned without
    // opening a connection.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Lists every entity table so observers registered with the tracker are told when any of them
   * changes. A table left off this list would never trigger a refresh of queries that read it. The
   * shadow-table and view maps are empty because the schema has no full-text tables and no views.
   */
  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "user","current_user","label","thread","message","settings","tracker","schedule","team_member","note","black_list_tracker","opens","template","sequence","cc_bcc_rule","recipient","plan","thread_assignment","draft","ticket_tag","shared_email_user","ticket_activity","shared_inbox_label_count","meeting","queue_item","modify_label_queue_item","create_label_queue_item","create_note_queue_item","delete_note_queue_item","create_snooze_queue_item","delete_snooze_queue_item","share_thread_queue_item","assign_thread_queue_item","setting_boolean_queue_item","setting_int_queue_item","change_ticket_status_queue_item","assign_or_create_ticket_tag_queue_item","un_tag_conversation_queue_item","delete_permanently_messages_queue_item","livefeed_activity");
  }

  /**
   * Deletes every row from every entity table in one transaction while keeping the schema, then
   * checkpoints the write-ahead log and vacuums to shrink the file. It must not run on the main
   * thread. Cached DAO instances are not touched and keep working against the now-empty tables.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Room treats API 21 and later as supporting deferred foreign-key checks. On older platforms
    // the only way to delete in any order is to turn enforcement off.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      // Runs every delete in one transaction, so either all tables are emptied or, if a statement
      // throws, none are.
      super.beginTransaction();
      // Defers foreign-key checks until commit, so the deletes below can run parent-first with no
      // violations in between. SQLite turns this setting off again when the transaction ends.
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Every table is emptied explicitly instead of relying on cascades. opens, current_user and
      // black_list_tracker have no parent to cascade from, and explicit deletes make the result
      // independent of which child rows a cascade already removed.
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `current_user`");
      _db.execSQL("DELETE FROM `label`");
      _db.execSQL("DELETE FROM `thread`");
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `settings`");
      _db.execSQL("DELETE FROM `tracker`");
      _db.execSQL("DELETE FROM `schedule`");
      _db.execSQL("DELETE FROM `team_member`");
      _db.execSQL("DELETE FROM `note`");
      _db.execSQL("DELETE FROM `black_list_tracker`");
      _db.execSQL("DELETE FROM `opens`");
      _db.execSQL("DELETE FROM `template`");
      _db.execSQL("DELETE FROM `sequence`");
      _db.execSQL("DELETE FROM `cc_bcc_rule`");
      _db.execSQL("DELETE FROM `recipient`");
      _db.execSQL("DELETE FROM `plan`");
      _db.execSQL("DELETE FROM `thread_assignment`");
      _db.execSQL("DELETE FROM `draft`");
      _db.execSQL("DELETE FROM `ticket_tag`");
      _db.execSQL("DELETE FROM `shared_email_user`");
      _db.execSQL("DELETE FROM `ticket_activity`");
      _db.execSQL("DELETE FROM `shared_inbox_label_count`");
      _db.execSQL("DELETE FROM `meeting`");
      _db.execSQL("DELETE FROM `queue_item`");
      _db.execSQL("DELETE FROM `modify_label_queue_item`");
      _db.execSQL("DELETE FROM `create_label_queue_item`");
      _db.execSQL("DELETE FROM `create_note_queue_item`");
      _db.execSQL("DELETE FROM `delete_note_queue_item`");
      _db.execSQL("DELETE FROM `create_snooze_queue_item`");
      _db.execSQL("DELETE FROM `delete_snooze_queue_item`");
      _db.execSQL("DELETE FROM `share_thread_queue_item`");
      _db.execSQL("DELETE FROM `assign_thread_queue_item`");
      _db.execSQL("DELETE FROM `setting_boolean_queue_item`");
      _db.execSQL("DELETE FROM `setting_int_queue_item`");
      _db.execSQL("DELETE FROM `change_ticket_status_queue_item`");
      _db.execSQL("DELETE FROM `assign_or_create_ticket_tag_queue_item`");
      _db.execSQL("DELETE FROM `un_tag_conversation_queue_item`");
      _db.execSQL("DELETE FROM `delete_permanently_messages_queue_item`");
      _db.execSQL("DELETE FROM `livefeed_activity`");
      // Marks success only after every delete. If any DELETE throws, endTransaction in the finally
      // block rolls all of them back and the tables keep their rows.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction whether or not the deletes succeeded, committing only if
      // setTransactionSuccessful was reached.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Forces a full checkpoint so deleted pages are written back into the main database file
      // before VACUUM. The returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped while a transaction the caller opened
      // is still active. In that case the rows are gone but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports it needs. Room
   * checks this map against the converters supplied on the builder and fails if a listed one is
   * missing. There is one entry for each DAO getter in this class.
   */
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CurrentUserDao.class, CurrentUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LabelDao.class, LabelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ThreadDao.class, ThreadDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TrackerDao.class, TrackerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ScheduleDao.class, ScheduleDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TeamMemberDao.class, TeamMemberDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NoteDao.class, NoteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BlackListTrackerDao.class, BlackListTrackerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OpensDao.class, OpensDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TemplateDao.class, TemplateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SequenceDao.class, SequenceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CcBccRuleDao.class, CcBccRuleDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RecipientDao.class, RecipientDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PlanDao.class, PlanDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ThreadAssignmentDao.class, ThreadAssignmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DraftDao.class, DraftDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TicketTagDao.class, TicketTagDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SharedEmailUserDao.class, SharedEmailUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TicketActivityDao.class, TicketActivityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SharedInboxLabelCountDao.class, SharedInboxLabelCountDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MeetingDao.class, MeetingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LiveFeedActivityDao.class, LiveFeedActivityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QueueItemDao.class, QueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ModifyLabelQueueItemDao.class, ModifyLabelQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CreateLabelQueueItemDao.class, CreateLabelQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CreateNoteQueueItemDao.class, CreateNoteQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeleteNoteQueueItemDao.class, DeleteNoteQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CreateSnoozeQueueItemDao.class, CreateSnoozeQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeleteSnoozeQueueItemDao.class, DeleteSnoozeQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ShareThreadQueueItemDao.class, ShareThreadQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssignThreadQueueItemDao.class, AssignThreadQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingBooleanQueueItemDao.class, SettingBooleanQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingIntQueueItemDao.class, SettingIntQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChangeTicketStatusQueueItemDao.class, ChangeTicketStatusQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssignOrCreateTicketTagQueueItemDao.class, AssignOrCreateTicketTagQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UnTagConversationQueueItemDao.class, UnTagConversationQueueItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeletePermanentlyMessagesQueueItemDao.class, DeletePermanentlyMessagesQueueItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * No auto-migration needs a spec instance, so the set is empty.
   */
  @NonNull
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * No automatic migrations are declared. Upgrades to version 53 depend on migrations supplied
   * through the builder, or on destructive fallback if the builder enables it.
   */
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Arrays.asList() with no arguments gives an empty fixed-size list.
    return Arrays.asList();
  }

  /**
   * Lazily creates the user DAO with double-checked locking. The unsynchronized read returns the
   * cached instance on every call after the first. Only when it is null does the thread lock this
   * object and check again, so two threads racing on the first call still end up with one
   * UserDao_Impl. The lock is this database object, shared by all DAO getters, so first-time
   * creation of different DAOs is serialised too.
   */
  @Override
  public UserDao userDao() {
    // Fast path without locking. The field only ever moves from null to an instance, so a non-null
    // read here is the final value.
    if (_userDao != null) {
      return _userDao;
    } else {
      // Lock on the database object itself, the same monitor every other getter in this class
      // uses.
      synchronized(this) {
        // Second check under the lock. Another thread may have created the DAO between the first
        // check and acquiring the monitor, and skipping the check would build a second instance
        // and overwrite the first.
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        // Returns the field rather than a local variable, so every caller gets the instance
        // assigned by whichever thread won.
        return _userDao;
      }
    }
  }

  /**
   * Same lazy, lock-guarded creation as userDao. The instance is built with this database object,
   * so it shares the connection, transactions and invalidation tracker with every other DAO handed
   * out here. Its converter needs are registered under CurrentUserDao in
   * getRequiredTypeConverters.
   */
  @Override
  public CurrentUserDao currentUserDao() {
    if (_currentUserDao != null) {
      return _currentUserDao;
    } else {
      synchronized(this) {
        if(_currentUserDao == null) {
          _currentUserDao = new CurrentUserDao_Impl(this);
        }
        return _currentUserDao;
      }
    }
  }

  /**
   * Returns the single LabelDao_Impl for this database, creating it on first use under the shared
   * monitor. Once the field is non-null, the unsynchronized branch always returns the same object.
   */
  @Override
  public LabelDao labelDao() {
    if (_labelDao != null) {
      return _labelDao;
    } else {
      synchronized(this) {
        if(_labelDao == null) {
          _labelDao = new LabelDao_Impl(this);
        }
        return _labelDao;
      }
    }
  }

  /**
   * Created lazily like the other DAOs. The thread table is the parent of message and
   * ticket_activity, so any deletion of thread rows, whichever DAO issues it, cascades into those
   * tables once onOpen has enabled foreign keys.
   */
  @Override
  public ThreadDao threadDao() {
    if (_threadDao != null) {
      return _threadDao;
    } else {
      synchronized(this) {
        if(_threadDao == null) {
          _threadDao = new ThreadDao_Impl(this);
        }
        return _threadDao;
      }
    }
  }

  /**
   * One cached MessageDao_Impl per database object. Message rows depend on a matching (id,
   * user_id) thread row, a rule the database enforces rather than this getter.
   */
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  /**
   * Lazily built and cached. clearAllTables empties the settings table but leaves this cached
   * instance in place, so callers can keep using it after a wipe.
   */
  @Override
  public SettingsDao settingsDao() {
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }

  /**
   * The first call creates the DAO inside synchronized(this), and later calls skip the lock
   * entirely. Both paths return the same instance for the lifetime of this database object.
   */
  @Override
  public TrackerDao trackerDao() {
    if (_trackerDao != null) {
      return _trackerDao;
    } else {
      synchronized(this) {
        if(_trackerDao == null) {
          _trackerDao = new TrackerDao_Impl(this);
        }
        return _trackerDao;
      }
    }
  }

  /**
   * A caller that reaches the synchronized block after another thread has set the field finds it
   * non-null on the inner check. It returns that instance instead of building a second one.
   */
  @Override
  public ScheduleDao scheduleDao() {
    if (_scheduleDao != null) {
      return _scheduleDao;
    } else {
      synchronized(this) {
        if(_scheduleDao == null) {
          _scheduleDao = new ScheduleDao_Impl(this);
        }
        return _scheduleDao;
      }
    }
  }

  /**
   * Cached per database object. Because the DAO is built with this object, it works against
   * whatever connection the helper from createOpenHelper provides.
   */
  @Override
  public TeamMemberDao teamMemberDao() {
    if (_teamMemberDao != null) {
      return _teamMemberDao;
    } else {
      synchronized(this) {
        if(_teamMemberDao == null) {
          _teamMemberDao = new TeamMemberDao_Impl(this);
        }
        return _teamMemberDao;
      }
    }
  }

  /**
   * Same pattern as the getters above. Note rows reference user only, so they are removed with
   * their account but not with a thread.
   */
  @Override
  public NoteDao noteDao() {
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDao_Impl(this);
        }
        return _noteDao;
      }
    }
  }

  /**
   * Lazily created under the shared lock. The black_list_tracker table it is named for has no
   * foreign keys, so its rows are unaffected by user or thread deletions.
   */
  @Override
  public BlackListTrackerDao blackListTrackerDao() {
    if (_blackListTrackerDao != null) {
      return _blackListTrackerDao;
    } else {
      synchronized(this) {
        if(_blackListTrackerDao == null) {
          _blackListTrackerDao = new BlackListTrackerDao_Impl(this);
        }
        return _blackListTrackerDao;
      }
    }
  }

  /**
   * Cached on first use. The opens table has no user column and no foreign key, so wiping one
   * account through cascades does not reach its rows; only clearAllTables or dropAllTables empties
   * it in the code shown.
   */
  @Override
  public OpensDao opensDao() {
    if (_opensDao != null) {
      return _opensDao;
    } else {
      synchronized(this) {
        if(_opensDao == null) {
          _opensDao = new OpensDao_Impl(this);
        }
        return _opensDao;
      }
    }
  }

  /**
   * Builds TemplateDao_Impl once and keeps it in the volatile field. Concurrent first calls are
   * serialised on this object, not on a separate lock.
   */
  @Override
  public TemplateDao templateDao() {
    if (_templateDao != null) {
      return _templateDao;
    } else {
      synchronized(this) {
        if(_templateDao == null) {
          _templateDao = new TemplateDao_Impl(this);
        }
        return _templateDao;
      }
    }
  }

  /**
   * Same double-checked creation. The instance reads and writes through this database, so its
   * statements join any transaction opened on it, such as the one in clearAllTables.
   */
  @Override
  public SequenceDao sequenceDao() {
    if (_sequenceDao != null) {
      return _sequenceDao;
    } else {
      synchronized(this) {
        if(_sequenceDao == null) {
          _sequenceDao = new SequenceDao_Impl(this);
        }
        return _sequenceDao;
      }
    }
  }

  /**
   * Lazily created; the inner null check under the monitor is what keeps two racing threads from
   * each assigning their own CcBccRuleDao_Impl.
   */
  @Override
  public CcBccRuleDao ccBccRuleDao() {
    if (_ccBccRuleDao != null) {
      return _ccBccRuleDao;
    } else {
      synchronized(this) {
        if(_ccBccRuleDao == null) {
          _ccBccRuleDao = new CcBccRuleDao_Impl(this);
        }
        return _ccBccRuleDao;
      }
    }
  }

  /**
   * Cached per database object. The recipient table is keyed by (email, user_id), so a duplicate
   * address for the same account collides regardless of which code path inserts it.
   */
  @Override
  public RecipientDao recipientDao() {
    if (_recipientDao != null) {
      return _recipientDao;
    } else {
      synchronized(this) {
        if(_recipientDao == null) {
          _recipientDao = new RecipientDao_Impl(this);
        }
        return _recipientDao;
      }
    }
  }

  /**
   * First use constructs PlanDao_Impl under synchronized(this); every later call takes the
   * unsynchronized fast path.
   */
  @Override
  public PlanDao planDao() {
    if (_planDao != null) {
      return _planDao;
    } else {
      synchronized(this) {
        if(_planDao == null) {
          _planDao = new PlanDao_Impl(this);
        }
        return _planDao;
      }
    }
  }

  /**
   * Same lazy creation. thread_assignment rows cascade from user, not from thread, so they survive
   * the deletion of the thread row they name.
   */
  @Override
  public ThreadAssignmentDao threadAssignmentDao() {
    if (_threadAssignmentDao != null) {
      return _threadAssignmentDao;
    } else {
      synchronized(this) {
        if(_threadAssignmentDao == null) {
          _threadAssignmentDao = new ThreadAssignmentDao_Impl(this);
        }
        return _threadAssignmentDao;
      }
    }
  }

  /**
   * One DraftDao_Impl per database object, created on demand. Draft rows are keyed by local uuid
   * per account, and the DAO is shared by every caller that asks for it.
   */
  @Override
  public DraftDao draftDao() {
    if (_draftDao != null) {
      return _draftDao;
    } else {
      synchronized(this) {
        if(_draftDao == null) {
          _draftDao = new DraftDao_Impl(this);
        }
        return _draftDao;
      }
    }
  }

  /**
   * Lazily created with the same two null checks. Holding the lock only on the first call keeps
   * later calls free of contention.
   */
  @Override
  public TicketTagDao ticketTagDao() {
    if (_ticketTagDao != null) {
      return _ticketTagDao;
    } else {
      synchronized(this) {
        if(_ticketTagDao == null) {
          _ticketTagDao = new TicketTagDao_Impl(this);
        }
        return _ticketTagDao;
      }
    }
  }

  /**
   * Cached after the first call. shared_email_user rows depend on user only, so deleting a thread
   * leaves them in place.
   */
  @Override
  public SharedEmailUserDao sharedEmailUserDao() {
    if (_sharedEmailUserDao != null) {
      return _sharedEmailUserDao;
    } else {
      synchronized(this) {
        if(_sharedEmailUserDao == null) {
          _sharedEmailUserDao = new SharedEmailUserDao_Impl(this);
        }
        return _sharedEmailUserDao;
      }
    }
  }

  /**
   * Built once under the shared monitor. ticket_activity rows reference thread(id, user_id) and
   * disappear when that thread row is deleted.
   */
  @Override
  public TicketActivityDao ticketActivityDao() {
    if (_ticketActivityDao != null) {
      return _ticketActivityDao;
    } else {
      synchronized(this) {
        if(_ticketActivityDao == null) {
          _ticketActivityDao = new TicketActivityDao_Impl(this);
        }
        return _ticketActivityDao;
      }
    }
  }

  /**
   * Same lazy pattern. The table's five-part key, which includes three flag columns, is enforced
   * by SQLite, not by anything in this getter.
   */
  @Override
  public SharedInboxLabelCountDao sharedInboxLabelCountDao() {
    if (_sharedInboxLabelCountDao != null) {
      return _sharedInboxLabelCountDao;
    } else {
      synchronized(this) {
        if(_sharedInboxLabelCountDao == null) {
          _sharedInboxLabelCountDao = new SharedInboxLabelCountDao_Impl(this);
        }
        return _sharedInboxLabelCountDao;
      }
    }
  }

  /**
   * Lazily constructed MeetingDao_Impl, kept for the life of this database object and never reset,
   * even by clearAllTables.
   */
  @Override
  public MeetingDao meetingDao() {
    if (_meetingDao != null) {
      return _meetingDao;
    } else {
      synchronized(this) {
        if(_meetingDao == null) {
          _meetingDao = new MeetingDao_Impl(this);
        }
        return _meetingDao;
      }
    }
  }

  /**
   * Created on first use under synchronized(this). livefeed_activity rows cascade from user and
   * are indexed by user_id and by (user_id, type).
   */
  @Override
  public LiveFeedActivityDao liveFeedActivityDao() {
    if (_liveFeedActivityDao != null) {
      return _liveFeedActivityDao;
    } else {
      synchronized(this) {
        if(_liveFeedActivityDao == null) {
          _liveFeedActivityDao = new LiveFeedActivityDao_Impl(this);
        }
        return _liveFeedActivityDao;
      }
    }
  }

  /**
   * Same double-checked creation. queue_item is the parent of every child queue table, so deleting
   * a header row cascades to its child row once foreign keys are on.
   */
  @Override
  public QueueItemDao queueItemDao() {
    if (_queueItemDao != null) {
      return _queueItemDao;
    } else {
      synchronized(this) {
        if(_queueItemDao == null) {
          _queueItemDao = new QueueItemDao_Impl(this);
        }
        return _queueItemDao;
      }
    }
  }

  /**
   * Lazily created. A child queue row stored here needs its uuid already present in queue_item, or
   * the insert fails under enforced foreign keys.
   */
  @Override
  public ModifyLabelQueueItemDao modifyLabelQueueItemDao() {
    if (_modifyLabelQueueItemDao != null) {
      return _modifyLabelQueueItemDao;
    } else {
      synchronized(this) {
        if(_modifyLabelQueueItemDao == null) {
          _modifyLabelQueueItemDao = new ModifyLabelQueueItemDao_Impl(this);
        }
        return _modifyLabelQueueItemDao;
      }
    }
  }

  /**
   * Cached on first call. Its converter requirements are listed under CreateLabelQueueItemDao in
   * getRequiredTypeConverters and are checked when Room starts up.
   */
  @Override
  public CreateLabelQueueItemDao createLabelQueueItemDao() {
    if (_createLabelQueueItemDao != null) {
      return _createLabelQueueItemDao;
    } else {
      synchronized(this) {
        if(_createLabelQueueItemDao == null) {
          _createLabelQueueItemDao = new CreateLabelQueueItemDao_Impl(this);
        }
        return _createLabelQueueItemDao;
      }
    }
  }

  /**
   * Same lock-guarded lazy creation as every DAO getter here. The create_note_queue_item row
   * shares its uuid with a queue_item header.
   */
  @Override
  public CreateNoteQueueItemDao createNoteQueueItemDao() {
    if (_createNoteQueueItemDao != null) {
      return _createNoteQueueItemDao;
    } else {
      synchronized(this) {
        if(_createNoteQueueItemDao == null) {
          _createNoteQueueItemDao = new CreateNoteQueueItemDao_Impl(this);
        }
        return _createNoteQueueItemDao;
      }
    }
  }

  /**
   * Built once and reused. Deleting the matching queue_item header removes the
   * delete_note_queue_item row as well.
   */
  @Override
  public DeleteNoteQueueItemDao deleteNoteQueueItemDao() {
    if (_deleteNoteQueueItemDao != null) {
      return _deleteNoteQueueItemDao;
    } else {
      synchronized(this) {
        if(_deleteNoteQueueItemDao == null) {
          _deleteNoteQueueItemDao = new DeleteNoteQueueItemDao_Impl(this);
        }
        return _deleteNoteQueueItemDao;
      }
    }
  }

  /**
   * Lazily created; the volatile field makes the instance constructed under the lock visible to
   * threads that later take the unsynchronized branch.
   */
  @Override
  public CreateSnoozeQueueItemDao createSnoozeQueueItemDao() {
    if (_createSnoozeQueueItemDao != null) {
      return _createSnoozeQueueItemDao;
    } else {
      synchronized(this) {
        if(_createSnoozeQueueItemDao == null) {
          _createSnoozeQueueItemDao = new CreateSnoozeQueueItemDao_Impl(this);
        }
        return _createSnoozeQueueItemDao;
      }
    }
  }

  /**
   * Cached per database object. Like the other child queue tables, delete_snooze_queue_item holds
   * at most one row per header, since uuid is its whole primary key.
   */
  @Override
  public DeleteSnoozeQueueItemDao deleteSnoozeQueueItemDao() {
    if (_deleteSnoozeQueueItemDao != null) {
      return _deleteSnoozeQueueItemDao;
    } else {
      synchronized(this) {
        if(_deleteSnoozeQueueItemDao == null) {
          _deleteSnoozeQueueItemDao = new DeleteSnoozeQueueItemDao_Impl(this);
        }
        return _deleteSnoozeQueueItemDao;
      }
    }
  }

  /**
   * First caller builds ShareThreadQueueItemDao_Impl inside the shared monitor, and later callers
   * receive that same instance without locking.
   */
  @Override
  public ShareThreadQueueItemDao shareThreadQueueItemDao() {
    if (_shareThreadQueueItemDao != null) {
      return _shareThreadQueueItemDao;
    } else {
      synchronized(this) {
        if(_shareThreadQueueItemDao == null) {
          _shareThreadQueueItemDao = new ShareThreadQueueItemDao_Impl(this);
        }
        return _shareThreadQueueItemDao;
      }
    }
  }

  /**
   * Same pattern. assign_thread_queue_item requires both thread_id and team_member_email, as
   * validated in onValidateSchema.
   */
  @Override
  public AssignThreadQueueItemDao assignThreadQueueItemDao() {
    if (_assignThreadQueueItemDao != null) {
      return _assignThreadQueueItemDao;
    } else {
      synchronized(this) {
        if(_assignThreadQueueItemDao == null) {
          _assignThreadQueueItemDao = new AssignThreadQueueItemDao_Impl(this);
        }
        return _assignThreadQueueItemDao;
      }
    }
  }

  /**
   * Lazily created. The table behind this DAO's name stores its value as INTEGER, the same column
   * shape as the integer setting table.
   */
  @Override
  public SettingBooleanQueueItemDao settingBooleanQueueItemDao() {
    if (_settingBooleanQueueItemDao != null) {
      return _settingBooleanQueueItemDao;
    } else {
      synchronized(this) {
        if(_settingBooleanQueueItemDao == null) {
          _settingBooleanQueueItemDao = new SettingBooleanQueueItemDao_Impl(this);
        }
        return _settingBooleanQueueItemDao;
      }
    }
  }

  /**
   * Cached on first use. Its table has the same columns as the boolean setting table, so only the
   * table name separates the two kinds of setting.
   */
  @Override
  public SettingIntQueueItemDao settingIntQueueItemDao() {
    if (_settingIntQueueItemDao != null) {
      return _settingIntQueueItemDao;
    } else {
      synchronized(this) {
        if(_settingIntQueueItemDao == null) {
          _settingIntQueueItemDao = new SettingIntQueueItemDao_Impl(this);
        }
        return _settingIntQueueItemDao;
      }
    }
  }

  /**
   * Created once under synchronized(this). change_ticket_status_queue_item rows cascade away with
   * their queue_item header.
   */
  @Override
  public ChangeTicketStatusQueueItemDao changeTicketStatusQueueItemDao() {
    if (_changeTicketStatusQueueItemDao != null) {
      return _changeTicketStatusQueueItemDao;
    } else {
      synchronized(this) {
        if(_changeTicketStatusQueueItemDao == null) {
          _changeTicketStatusQueueItemDao = new ChangeTicketStatusQueueItemDao_Impl(this);
        }
        return _changeTicketStatusQueueItemDao;
      }
    }
  }

  /**
   * Same double-checked creation. The table it is named for stores a tag name rather than a tag
   * id, and has no foreign key to ticket_tag.
   */
  @Override
  public AssignOrCreateTicketTagQueueItemDao assignOrCreateTicketTagQueueItemDao() {
    if (_assignOrCreateTicketTagQueueItemDao != null) {
      return _assignOrCreateTicketTagQueueItemDao;
    } else {
      synchronized(this) {
        if(_assignOrCreateTicketTagQueueItemDao == null) {
          _assignOrCreateTicketTagQueueItemDao = new AssignOrCreateTicketTagQueueItemDao_Impl(this);
        }
        return _assignOrCreateTicketTagQueueItemDao;
      }
    }
  }

  /**
   * Lazily built and cached. un_tag_conversation_queue_item stores a tag_id with no foreign key,
   * so it is not checked against ticket_tag.
   */
  @Override
  public UnTagConversationQueueItemDao unTagConversationQueueItemDao() {
    if (_unTagConversationQueueItemDao != null) {
      return _unTagConversationQueueItemDao;
    } else {
      synchronized(this) {
        if(_unTagConversationQueueItemDao == null) {
          _unTagConversationQueueItemDao = new UnTagConversationQueueItemDao_Impl(this);
        }
        return _unTagConversationQueueItemDao;
      }
    }
  }

  /**
   * Last of the DAO getters, same pattern. Its table's single payload column holds message ids as
   * TEXT, and like every child queue table it is emptied through cascade when its header goes.
   */
  @Override
  public DeletePermanentlyMessagesQueueItemDao deletePermanentlyMessagesQueueItemDao() {
    if (_deletePermanentlyMessagesQueueItemDao != null) {
      return _deletePermanentlyMessagesQueueItemDao;
    } else {
      synchronized(this) {
        if(_deletePermanentlyMessagesQueueItemDao == null) {
          _deletePermanentlyMessagesQueueItemDao = new DeletePermanentlyMessagesQueueItemDao_Impl(this);
        }
        return _deletePermanentlyMessagesQueueItemDao;
      }
    }
  }
}
