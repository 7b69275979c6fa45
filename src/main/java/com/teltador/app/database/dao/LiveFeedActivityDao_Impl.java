/*
 * Stores and reads live feed activity rows in the livefeed_activity table. Each LiveFeedActivity
 * and its eight optional detail sections are flattened into one wide row. Writes bind every field
 * by position into a 76-column INSERT OR REPLACE and write SQL NULL for any absent section; two
 * UPDATEs set is_read to 1 for one activity id or for one user_id. Each write is a suspending call
 * that runs inside its own transaction. Reads return LiveData that joins rows to current_user on
 * email = user_id and runs again whenever either table changes. On read, a section is rebuilt only
 * when at least one of its columns is non-null.
 */
package com.teltador.app.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.teltador.app.apis.model.PersonData;
import com.teltador.app.apis.model.livefeed.LiveFeedActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedAssignmentActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedMeetingActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedNoteActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedSequenceActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedSharedEmailActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedSharedLabelActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedTicketStatusActivity;
import com.teltador.app.apis.model.livefeed.LiveFeedTrackingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements LiveFeedActivityDao with one database handle and three reusable write helpers, all
 * created once in the constructor. Every query method builds its own read statement per call. The
 * write methods take a Continuation and return the suspend result object, so Kotlin callers see
 * them as suspend functions that return Unit. The read methods hand back LiveData that the
 * invalidation tracker refreshes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LiveFeedActivityDao_Impl implements LiveFeedActivityDao {
  // The database that owns every transaction, cursor and invalidation tracker used here. The
  // insertion adapter and both shared UPDATE statements are bound to this same instance, so writes
  // and the LiveData reads always act on one database.
  private final RoomDatabase __db;

  // Binds one LiveFeedActivity per execution of the INSERT OR REPLACE statement. Only insertAll
  // uses it, and it drives the adapter over a whole list inside one transaction.
  private final EntityInsertionAdapter<LiveFeedActivity> __insertionAdapterOfLiveFeedActivity;

  // Reusable UPDATE for a single activity id. Each use must acquire a statement, bind index 1,
  // execute and then release it. markActivityAsRead follows that order and does the release in a
  // finally block.
  private final SharedSQLiteStatement __preparedStmtOfMarkActivityAsRead;

  // Reusable UPDATE that flags every row of one user_id. Only markAllActivitiesAsRead uses it,
  // with the same acquire, bind, execute and release sequence as the single-id update.
  private final SharedSQLiteStatement __preparedStmtOfMarkAllActivitiesAsRead;

  // Only wires the three helpers to the database; no SQL runs here. Each helper supplies its SQL
  // text through its createQuery override.
  public LiveFeedActivityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // createQuery and bind in this adapter must stay in agreement: the Nth column in the column
    // list gets the value bound at index N. Adding, removing or reordering a column therefore
    // means editing the list and every later bind index, or values land in the wrong columns with
    // no error.
    this.__insertionAdapterOfLiveFeedActivity = new EntityInsertionAdapter<LiveFeedActivity>(__db) {
      @Override
      public String createQuery() {
        // Under OR REPLACE, SQLite deletes any row that conflicts on the table's unique key and
        // then inserts the new row, so saving an existing activity again overwrites all 76
        // columns, including is_read. Example: an activity already stored with is_read = 1 that
        // arrives again with isRead false is stored as unread once more.
        return "INSERT OR REPLACE INTO `livefeed_activity` (`activity_id`,`user_id`,`type`,`created_at`,`is_read`,`thread_id`,`message_id`,`note_event_type`,`note_subject`,`note_body`,`note_author_name`,`note_author_email`,`note_author_first_name`,`note_author_last_name`,`note_author_picture_url`,`assignment_subject`,`assignment_assignee_name`,`assignment_assignee_email`,`assignment_assignee_first_name`,`assignment_assignee_last_name`,`assignment_assignee_picture_url`,`assignment_assigner_name`,`assignment_assigner_email`,`assignment_assigner_first_name`,`assignment_assigner_last_name`,`assignment_assigner_picture_url`,`ticket_status_subject`,`ticket_status_status`,`ticket_status_person_name`,`ticket_status_person_email`,`ticket_status_person_first_name`,`ticket_status_person_last_name`,`ticket_status_person_picture_url`,`shared_email_to_thread_id`,`shared_email_to_message_id`,`shared_email_subject`,`shared_email_from_name`,`shared_email_from_email`,`shared_email_from_first_name`,`shared_email_from_last_name`,`shared_email_from_picture_url`,`shared_label_event_type`,`shared_label_shared_label_name`,`shared_label_is_shared_inbox`,`shared_label_shared_with_users_length`,`shared_label_approval`,`shared_label_person_name`,`shared_label_person_email`,`shared_label_person_first_name`,`shared_label_person_last_name`,`shared_label_person_picture_url`,`shared_label_owner_name`,`shared_label_owner_email`,`shared_label_owner_first_name`,`shared_label_owner_last_name`,`shared_label_owner_picture_url`,`meeting_action`,`meeting_event_link`,`meeting_invitee_email`,`meeting_meeting_timestamp`,`sequence_enrolled`,`sequence_share`,`sequence_action_executed`,`sequence_first_recipient_name`,`sequence_recipients_length`,`sequence_sequence_name`,`sequence_sequence_owner`,`sequence_picture_url`,`tracking_subject`,`tracking_agent_platform`,`tracking_city`,`tracking_country_name`,`tracking_latitude`,`tracking_longitude`,`tracking_recipient_name`,`tracking_recipient_email`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LiveFeedActivity value) {
        // A null id is stored as SQL NULL, not as some default string. The same null-to-NULL rule
        // applies to every String field bound below, top level or nested.
        if (value.getActivityId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getActivityId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCreatedAt());
        }
        // The boolean is stored as an integer: true becomes 1 and false becomes 0. The read side
        // maps any non-zero value back to true, so rows changed by the two UPDATEs, which write 1,
        // read back as read.
        final int _tmp = value.isRead() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getThreadId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getThreadId());
        }
        if (value.getMessageId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMessageId());
        }
        // The note section covers indexes 8 to 15, with the author PersonData in 11 to 15. The
        // section is fetched once into a local, so the getter is not called again for each field.
        final LiveFeedNoteActivity _tmpNoteData = value.getNoteData();
        if (_tmpNoteData != null) {
          if (_tmpNoteData.getEventType() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpNoteData.getEventType());
          }
          if (_tmpNoteData.getSubject() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpNoteData.getSubject());
          }
          if (_tmpNoteData.getBody() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpNoteData.getBody());
          }
          // Author fields are written only when an author object exists. A note with no author
          // gets NULL in all five author columns. On read those five NULLs turn back into a null
          // author, while the note itself can still be rebuilt from its event type, subject or
          // body.
          final PersonData _tmpAuthor = _tmpNoteData.getAuthor();
          if (_tmpAuthor != null) {
            if (_tmpAuthor.getName() == null) {
              stmt.bindNull(11);
            } else {
              stmt.bindString(11, _tmpAuthor.getName());
            }
            if (_tmpAuthor.getEmail() == null) {
              stmt.bindNull(12);
            } else {
              stmt.bindString(12, _tmpAuthor.getEmail());
            }
            if (_tmpAuthor.getFirstName() == null) {
              stmt.bindNull(13);
            } else {
              stmt.bindString(13, _tmpAuthor.getFirstName());
            }
            if (_tmpAuthor.getLastName() == null) {
              stmt.bindNull(14);
            } else {
              stmt.bindString(14, _tmpAuthor.getLastName());
            }
            if (_tmpAuthor.getPictureUrl() == null) {
              stmt.bindNull(15);
            } else {
              stmt.bindString(15, _tmpAuthor.getPictureUrl());
            }
          } else {
            // Explicit NULLs for the five author slots keep the positional layout intact when the
            // note exists but has no author.
            stmt.bindNull(11);
            stmt.bindNull(12);
            stmt.bindNull(13);
            stmt.bindNull(14);
            stmt.bindNull(15);
          }
        } else {
          // With no note at all, all eight note columns, author block included, are NULL. On read,
          // a row whose eight note columns are all NULL gives a null note. So a note whose own
          // fields and author are all null is also read back as null, not as an empty note object.
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
        // Assignment covers 16 to 26: subject at 16, assignee at 17–21 and assigner at 22–26. Each
        // person uses the same order: name, email, first name, last name, picture URL.
        final LiveFeedAssignmentActivity _tmpAssignmentData = value.getAssignmentData();
        if (_tmpAssignmentData != null) {
          if (_tmpAssignmentData.getSubject() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpAssignmentData.getSubject());
          }
          // The assignee and the assigner are handled independently. Either can be null while the
          // other is stored, and the read side rebuilds each one on its own.
          final PersonData _tmpAssignee = _tmpAssignmentData.getAssignee();
          if (_tmpAssignee != null) {
            if (_tmpAssignee.getName() == null) {
              stmt.bindNull(17);
            } else {
              stmt.bindString(17, _tmpAssignee.getName());
            }
            if (_tmpAssignee.getEmail() == null) {
              stmt.bindNull(18);
            } else {
              stmt.bindString(18, _tmpAssignee.getEmail());
            }
            if (_tmpAssignee.getFirstName() == null) {
              stmt.bindNull(19);
            } else {
              stmt.bindString(19, _tmpAssignee.getFirstName());
            }
            if (_tmpAssignee.getLastName() == null) {
              stmt.bindNull(20);
            } else {
              stmt.bindString(20, _tmpAssignee.getLastName());
            }
            if (_tmpAssignee.getPictureUrl() == null) {
              stmt.bindNull(21);
            } else {
              stmt.bindString(21, _tmpAssignee.getPictureUrl());
            }
          } else {
            stmt.bindNull(17);
            stmt.bindNull(18);
            stmt.bindNull(19);
            stmt.bindNull(20);
            stmt.bindNull(21);
          }
          // The assigner block follows the assignee block. Its indexes start five higher (22
          // instead of 17) because each person takes exactly five columns.
          final PersonData _tmpAssigner = _tmpAssignmentData.getAssigner();
          if (_tmpAssigner != null) {
            if (_tmpAssigner.getName() == null) {
              stmt.bindNull(22);
            } else {
              stmt.bindString(22, _tmpAssigner.getName());
            }
            if (_tmpAssigner.getEmail() == null) {
              stmt.bindNull(23);
            } else {
              stmt.bindString(23, _tmpAssigner.getEmail());
            }
            if (_tmpAssigner.getFirstName() == null) {
              stmt.bindNull(24);
            } else {
              stmt.bindString(24, _tmpAssigner.getFirstName());
            }
            if (_tmpAssigner.getLastName() == null) {
              stmt.bindNull(25);
            } else {
              stmt.bindString(25, _tmpAssigner.getLastName());
            }
            if (_tmpAssigner.getPictureUrl() == null) {
              stmt.bindNull(26);
            } else {
              stmt.bindString(26, _tmpAssigner.getPictureUrl());
            }
          } else {
            stmt.bindNull(22);
            stmt.bindNull(23);
            stmt.bindNull(24);
            stmt.bindNull(25);
            stmt.bindNull(26);
          }
        } else {
          // An absent assignment sets all 11 of its columns to NULL, covering the subject and both
          // person blocks, so the read side sees the whole section as absent.
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
        }
        // Ticket status covers 27 to 33: subject at 27, status at 28, then the person block at
        // 29–33.
        final LiveFeedTicketStatusActivity _tmpTicketStatusData = value.getTicketStatusData();
        if (_tmpTicketStatusData != null) {
          if (_tmpTicketStatusData.getSubject() == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindString(27, _tmpTicketStatusData.getSubject());
          }
          if (_tmpTicketStatusData.getStatus() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpTicketStatusData.getStatus());
          }
          // If the ticket status has no person, 29–33 are NULL while the subject and status are
          // still stored. On read the section then comes back with a null person.
          final PersonData _tmpPerson = _tmpTicketStatusData.getPerson();
          if (_tmpPerson != null) {
            if (_tmpPerson.getName() == null) {
              stmt.bindNull(29);
            } else {
              stmt.bindString(29, _tmpPerson.getName());
            }
            if (_tmpPerson.getEmail() == null) {
              stmt.bindNull(30);
            } else {
              stmt.bindString(30, _tmpPerson.getEmail());
            }
            if (_tmpPerson.getFirstName() == null) {
              stmt.bindNull(31);
            } else {
              stmt.bindString(31, _tmpPerson.getFirstName());
            }
            if (_tmpPerson.getLastName() == null) {
              stmt.bindNull(32);
            } else {
              stmt.bindString(32, _tmpPerson.getLastName());
            }
            if (_tmpPerson.getPictureUrl() == null) {
              stmt.bindNull(33);
            } else {
              stmt.bindString(33, _tmpPerson.getPictureUrl());
            }
          } else {
            stmt.bindNull(29);
            stmt.bindNull(30);
            stmt.bindNull(31);
            stmt.bindNull(32);
            stmt.bindNull(33);
          }
        } else {
          // With no ticket status, all seven of its indexes are NULL, which the read side treats
          // as an absent section.
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
        }
        // Shared email covers 34 to 41: target thread id, target message id, subject, then the
        // sender block at 37–41.
        final LiveFeedSharedEmailActivity _tmpSharedEmailData = value.getSharedEmailData();
        if (_tmpSharedEmailData != null) {
          if (_tmpSharedEmailData.getToThreadId() == null) {
            stmt.bindNull(34);
          } else {
            stmt.bindString(34, _tmpSharedEmailData.getToThreadId());
          }
          if (_tmpSharedEmailData.getToMessageId() == null) {
            stmt.bindNull(35);
          } else {
            stmt.bindString(35, _tmpSharedEmailData.getToMessageId());
          }
          if (_tmpSharedEmailData.getSubject() == null) {
            stmt.bindNull(36);
          } else {
            stmt.bindString(36, _tmpSharedEmailData.getSubject());
          }
          // The sender PersonData fills 37–41. If it is null, those five are NULL while the ids
          // and subject remain.
          final PersonData _tmpFrom = _tmpSharedEmailData.getFrom();
          if (_tmpFrom != null) {
            if (_tmpFrom.getName() == null) {
              stmt.bindNull(37);
            } else {
              stmt.bindString(37, _tmpFrom.getName());
            }
            if (_tmpFrom.getEmail() == null) {
              stmt.bindNull(38);
            } else {
              stmt.bindString(38, _tmpFrom.getEmail());
            }
            if (_tmpFrom.getFirstName() == null) {
              stmt.bindNull(39);
            } else {
              stmt.bindString(39, _tmpFrom.getFirstName());
            }
            if (_tmpFrom.getLastName() == null) {
              stmt.bindNull(40);
            } else {
              stmt.bindString(40, _tmpFrom.getLastName());
            }
            if (_tmpFrom.getPictureUrl() == null) {
              stmt.bindNull(41);
            } else {
              stmt.bindString(41, _tmpFrom.getPictureUrl());
            }
          } else {
            stmt.bindNull(37);
            stmt.bindNull(38);
            stmt.bindNull(39);
            stmt.bindNull(40);
            stmt.bindNull(41);
          }
        } else {
          // An absent shared email sets its eight columns to NULL.
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
        }
        // Shared label covers 42 to 56: event type, label name, inbox flag, users count, approval,
        // then the person block (47–51) and the owner block (52–56). Unlike the all-text sections
        // before it, this section has two numeric columns that are always written when it exists.
        final LiveFeedSharedLabelActivity _tmpSharedLabelData = value.getSharedLabelData();
        if (_tmpSharedLabelData != null) {
          if (_tmpSharedLabelData.getEventType() == null) {
            stmt.bindNull(42);
          } else {
            stmt.bindString(42, _tmpSharedLabelData.getEventType());
          }
          if (_tmpSharedLabelData.getSharedLabelName() == null) {
            stmt.bindNull(43);
          } else {
            stmt.bindString(43, _tmpSharedLabelData.getSharedLabelName());
          }
          // The flag is written as 1 or 0, even when false, so a shared label that is present
          // always leaves index 44 non-null. On read that alone is enough for the section to be
          // rebuilt, even when every text field and both people are null.
          final int _tmp_1 = _tmpSharedLabelData.isSharedInbox() ? 1 : 0;
          stmt.bindLong(44, _tmp_1);
          // The count is stored as an integer with no null case. Zero is stored as 0, not NULL,
          // and is read back with getInt.
          stmt.bindLong(45, _tmpSharedLabelData.getSharedWithUsersLength());
          if (_tmpSharedLabelData.getApproval() == null) {
            stmt.bindNull(46);
          } else {
            stmt.bindString(46, _tmpSharedLabelData.getApproval());
          }
          final PersonData _tmpPerson_1 = _tmpSharedLabelData.getPerson();
          if (_tmpPerson_1 != null) {
            if (_tmpPerson_1.getName() == null) {
              stmt.bindNull(47);
            } else {
              stmt.bindString(47, _tmpPerson_1.getName());
            }
            if (_tmpPerson_1.getEmail() == null) {
              stmt.bindNull(48);
            } else {
              stmt.bindString(48, _tmpPerson_1.getEmail());
            }
            if (_tmpPerson_1.getFirstName() == null) {
              stmt.bindNull(49);
            } else {
              stmt.bindString(49, _tmpPerson_1.getFirstName());
            }
            if (_tmpPerson_1.getLastName() == null) {
              stmt.bindNull(50);
            } else {
              stmt.bindString(50, _tmpPerson_1.getLastName());
            }
            if (_tmpPerson_1.getPictureUrl() == null) {
              stmt.bindNull(51);
            } else {
              stmt.bindString(51, _tmpPerson_1.getPictureUrl());
            }
          } else {
            stmt.bindNull(47);
            stmt.bindNull(48);
            stmt.bindNull(49);
            stmt.bindNull(50);
            stmt.bindNull(51);
          }
          // The owner block follows the person block in the same five-column order, at 52–56.
          final PersonData _tmpOwner = _tmpSharedLabelData.getOwner();
          if (_tmpOwner != null) {
            if (_tmpOwner.getName() == null) {
              stmt.bindNull(52);
            } else {
              stmt.bindString(52, _tmpOwner.getName());
            }
            if (_tmpOwner.getEmail() == null) {
              stmt.bindNull(53);
            } else {
              stmt.bindString(53, _tmpOwner.getEmail());
            }
            if (_tmpOwner.getFirstName() == null) {
              stmt.bindNull(54);
            } else {
              stmt.bindString(54, _tmpOwner.getFirstName());
            }
            if (_tmpOwner.getLastName() == null) {
              stmt.bindNull(55);
            } else {
              stmt.bindString(55, _tmpOwner.getLastName());
            }
            if (_tmpOwner.getPictureUrl() == null) {
              stmt.bindNull(56);
            } else {
              stmt.bindString(56, _tmpOwner.getPictureUrl());
            }
          } else {
            stmt.bindNull(52);
            stmt.bindNull(53);
            stmt.bindNull(54);
            stmt.bindNull(55);
            stmt.bindNull(56);
          }
        } else {
          // With no shared label, all 15 columns are NULL, including the two numeric ones that are
          // otherwise always set. This is how the read side tells an absent section from one that
          // is present but empty.
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
          stmt.bindNull(47);
          stmt.bindNull(48);
          stmt.bindNull(49);
          stmt.bindNull(50);
          stmt.bindNull(51);
          stmt.bindNull(52);
          stmt.bindNull(53);
          stmt.bindNull(54);
          stmt.bindNull(55);
          stmt.bindNull(56);
        }
        // Meeting covers 57 to 60: action, event link, invitee email and, at 60, the timestamp,
        // which has no null case.
        final LiveFeedMeetingActivity _tmpMeetingData = value.getMeetingData();
        if (_tmpMeetingData != null) {
          if (_tmpMeetingData.getAction() == null) {
            stmt.bindNull(57);
          } else {
            stmt.bindString(57, _tmpMeetingData.getAction());
          }
          if (_tmpMeetingData.getEventLink() == null) {
            stmt.bindNull(58);
          } else {
            stmt.bindString(58, _tmpMeetingData.getEventLink());
          }
          if (_tmpMeetingData.getInviteeEmail() == null) {
            stmt.bindNull(59);
          } else {
            stmt.bindString(59, _tmpMeetingData.getInviteeEmail());
          }
          // The timestamp is bound as an integer even when it is 0. A meeting that is present
          // therefore always has a non-null index 60 and is always rebuilt on read; a stored 0
          // reads back as 0.
          stmt.bindLong(60, _tmpMeetingData.getMeetingTimestamp());
        } else {
          // An absent meeting sets all four columns to NULL, including the timestamp, so the read
          // side returns a null meeting.
          stmt.bindNull(57);
          stmt.bindNull(58);
          stmt.bindNull(59);
          stmt.bindNull(60);
        }
        // Sequence covers 61 to 68: the enrolled and share flags, the executed action, first
        // recipient name, recipients count, sequence name, sequence owner and picture URL.
        final LiveFeedSequenceActivity _tmpSequenceData = value.getSequenceData();
        if (_tmpSequenceData != null) {
          // Both sequence flags are written as 1 or 0, so any sequence that is present has
          // non-null 61 and 62 and is always rebuilt on read.
          final int _tmp_2 = _tmpSequenceData.getEnrolled() ? 1 : 0;
          stmt.bindLong(61, _tmp_2);
          final int _tmp_3 = _tmpSequenceData.getShare() ? 1 : 0;
          stmt.bindLong(62, _tmp_3);
          if (_tmpSequenceData.getActionExecuted() == null) {
            stmt.bindNull(63);
          } else {
            stmt.bindString(63, _tmpSequenceData.getActionExecuted());
          }
          if (_tmpSequenceData.getFirstRecipientName() == null) {
            stmt.bindNull(64);
          } else {
            stmt.bindString(64, _tmpSequenceData.getFirstRecipientName());
          }
          // The recipients count is stored as an integer with no null case and read back with
          // getInt into an int.
          stmt.bindLong(65, _tmpSequenceData.getRecipientsLength());
          if (_tmpSequenceData.getSequenceName() == null) {
            stmt.bindNull(66);
          } else {
            stmt.bindString(66, _tmpSequenceData.getSequenceName());
          }
          if (_tmpSequenceData.getSequenceOwner() == null) {
            stmt.bindNull(67);
          } else {
            stmt.bindString(67, _tmpSequenceData.getSequenceOwner());
          }
          if (_tmpSequenceData.getPictureUrl() == null) {
            stmt.bindNull(68);
          } else {
            stmt.bindString(68, _tmpSequenceData.getPictureUrl());
          }
        } else {
          // An absent sequence sets its eight columns to NULL, including the two flags and the
          // count.
          stmt.bindNull(61);
          stmt.bindNull(62);
          stmt.bindNull(63);
          stmt.bindNull(64);
          stmt.bindNull(65);
          stmt.bindNull(66);
          stmt.bindNull(67);
          stmt.bindNull(68);
        }
        // Tracking covers 69 to 76: subject, agent platform, city, country name, latitude,
        // longitude, recipient name and recipient email.
        final LiveFeedTrackingActivity _tmpTrackingData = value.getTrackingData();
        if (_tmpTrackingData != null) {
          if (_tmpTrackingData.getSubject() == null) {
            stmt.bindNull(69);
          } else {
            stmt.bindString(69, _tmpTrackingData.getSubject());
          }
          if (_tmpTrackingData.getAgentPlatform() == null) {
            stmt.bindNull(70);
          } else {
            stmt.bindString(70, _tmpTrackingData.getAgentPlatform());
          }
          if (_tmpTrackingData.getCity() == null) {
            stmt.bindNull(71);
          } else {
            stmt.bindString(71, _tmpTrackingData.getCity());
          }
          if (_tmpTrackingData.getCountryName() == null) {
            stmt.bindNull(72);
          } else {
            stmt.bindString(72, _tmpTrackingData.getCountryName());
          }
          // Coordinates are stored with bindDouble and have no null case, so a tracking section
          // that is present always has non-null 73 and 74. On read they are fetched with getFloat
          // into float locals.
          stmt.bindDouble(73, _tmpTrackingData.getLatitude());
          stmt.bindDouble(74, _tmpTrackingData.getLongitude());
          if (_tmpTrackingData.getRecipientName() == null) {
            stmt.bindNull(75);
          } else {
            stmt.bindString(75, _tmpTrackingData.getRecipientName());
          }
          if (_tmpTrackingData.getRecipientEmail() == null) {
            stmt.bindNull(76);
          } else {
            stmt.bindString(76, _tmpTrackingData.getRecipientEmail());
          }
        } else {
          // An absent tracking section sets its eight columns to NULL, including both coordinates.
          stmt.bindNull(69);
          stmt.bindNull(70);
          stmt.bindNull(71);
          stmt.bindNull(72);
          stmt.bindNull(73);
          stmt.bindNull(74);
          stmt.bindNull(75);
          stmt.bindNull(76);
        }
      }
    };
    // Flags rows by activity id. In SQL, `activity_id = ?` with a NULL argument is never true, so
    // a null id updates no row.
    this.__preparedStmtOfMarkActivityAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE `livefeed_activity` SET `is_read` = 1 WHERE `activity_id` = ?;";
        return _query;
      }
    };
    // Flags every row whose user_id equals the argument. Rows that are already read are set to 1
    // again, so calling this twice leaves the same result as calling it once.
    this.__preparedStmtOfMarkAllActivitiesAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE `livefeed_activity` SET `is_read` = 1 WHERE `user_id` = ?;";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<LiveFeedActivity> activities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Beginning before the insert makes every row in the list share one commit. Without it,
        // each insert would commit on its own, and a failure partway through would leave a partial
        // batch stored.
        __db.beginTransaction();
        try {
          // Inserts the entries in list order. Because of OR REPLACE, if two entries share a key,
          // only the later one stays stored. An empty list inserts nothing and commits an empty
          // transaction.
          __insertionAdapterOfLiveFeedActivity.insert(activities);
          // Success is marked only after every insert has returned. If any insert throws, this
          // line is skipped and endTransaction rolls the batch back.
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the Kotlin Unit value that the suspending caller receives as its
          // result.
          return Unit.INSTANCE;
        } finally {
          // endTransaction runs on every path. It commits when success was marked and rolls back
          // otherwise, so the transaction is never left open after an exception.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object markActivityAsRead(final String activityId,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the prepared UPDATE. It must be released in the finally block below
        // even if the update fails, or later calls would not get the statement back cleanly.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkActivityAsRead.acquire();
        // Index 1 is the only placeholder in this UPDATE.
        int _argIndex = 1;
        // Binding happens before the transaction opens; only the execution has to be inside it.
        if (activityId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, activityId);
        }
        // The single UPDATE runs inside an explicit transaction, so it commits through the same
        // begin, mark success and end path as insertAll.
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of changed rows, and that number is discarded.
          // An unknown id just changes zero rows, and the call still completes normally.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction comes first and release second, both in the finally block. The
          // statement is returned only after the database work is finished, and both steps run
          // whether or not the update threw.
          __db.endTransaction();
          __preparedStmtOfMarkActivityAsRead.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object markAllActivitiesAsRead(final String userEmail,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Uses the same acquire, bind, execute and release pattern as markActivityAsRead, but with
        // the second shared statement, so the two updates never compete for one prepared
        // statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllActivitiesAsRead.acquire();
        int _argIndex = 1;
        // A null email binds NULL. Since `user_id = NULL` is never true, no rows are flagged.
        if (userEmail == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userEmail);
        }
        __db.beginTransaction();
        try {
          // One statement updates all matching rows at once. With zero matching rows nothing
          // changes and no error is raised.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // The release sits in the finally block after endTransaction, so the statement goes back
          // even when the update or the commit throws.
          __preparedStmtOfMarkAllActivitiesAsRead.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<LiveFeedActivity> haveUnreadActivityObservable() {
    // The join on c.email = lfa.user_id excludes rows of other users, and excludes every row when
    // current_user is empty. There is no ORDER BY or LIMIT: the cursor may hold many unread rows,
    // and only the first one returned is mapped. Which row comes first is not fixed by the query.
    final String _sql = "SELECT * FROM 'livefeed_activity' lfa JOIN current_user c on c.email = lfa.user_id WHERE is_read = 0;";
    // Takes zero arguments. The statement is acquired once here, reused each time the callable
    // below runs again, and released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table names tell the invalidation tracker which changes make this LiveData query again.
    // Any write to livefeed_activity, including both is_read updates, or to current_user causes a
    // new emission. The false flag runs the query without a surrounding transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"livefeed_activity","current_user"}, false, new Callable<LiveFeedActivity>() {
      @Override
      public LiveFeedActivity call() throws Exception {
        // Runs the same bound query on each evaluation. The cursor is not copied, and no
        // cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name in the result, so the order of the SELECT *
          // columns does not matter. If a name is missing from the result, this throws before any
          // row is read.
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "is_read");
          final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "note_event_type");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "note_subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "note_body");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_name");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_email");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_first_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_last_name");
          final int _cursorIndexOfPictureUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_picture_url");
          final int _cursorIndexOfSubject_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_subject");
          final int _cursorIndexOfName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_name");
          final int _cursorIndexOfEmail_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_email");
          final int _cursorIndexOfFirstName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_first_name");
          final int _cursorIndexOfLastName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_last_name");
          final int _cursorIndexOfPictureUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_picture_url");
          final int _cursorIndexOfName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_name");
          final int _cursorIndexOfEmail_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_email");
          final int _cursorIndexOfFirstName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_first_name");
          final int _cursorIndexOfLastName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_last_name");
          final int _cursorIndexOfPictureUrl_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_picture_url");
          final int _cursorIndexOfSubject_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_subject");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_status");
          final int _cursorIndexOfName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_name");
          final int _cursorIndexOfEmail_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_email");
          final int _cursorIndexOfFirstName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_first_name");
          final int _cursorIndexOfLastName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_last_name");
          final int _cursorIndexOfPictureUrl_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_picture_url");
          final int _cursorIndexOfToThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_to_thread_id");
          final int _cursorIndexOfToMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_to_message_id");
          final int _cursorIndexOfSubject_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_subject");
          final int _cursorIndexOfName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_name");
          final int _cursorIndexOfEmail_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_email");
          final int _cursorIndexOfFirstName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_first_name");
          final int _cursorIndexOfLastName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_last_name");
          final int _cursorIndexOfPictureUrl_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_picture_url");
          final int _cursorIndexOfEventType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_event_type");
          final int _cursorIndexOfSharedLabelName = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_shared_label_name");
          final int _cursorIndexOfSharedInbox = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_is_shared_inbox");
          final int _cursorIndexOfSharedWithUsersLength = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_shared_with_users_length");
          final int _cursorIndexOfApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_approval");
          final int _cursorIndexOfName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_name");
          final int _cursorIndexOfEmail_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_email");
          final int _cursorIndexOfFirstName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_first_name");
          final int _cursorIndexOfLastName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_last_name");
          final int _cursorIndexOfPictureUrl_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_picture_url");
          final int _cursorIndexOfName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_name");
          final int _cursorIndexOfEmail_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_email");
          final int _cursorIndexOfFirstName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_first_name");
          final int _cursorIndexOfLastName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_last_name");
          final int _cursorIndexOfPictureUrl_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_picture_url");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_action");
          final int _cursorIndexOfEventLink = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_event_link");
          final int _cursorIndexOfInviteeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_invitee_email");
          final int _cursorIndexOfMeetingTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_meeting_timestamp");
          final int _cursorIndexOfIsEnrolled = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_enrolled");
          final int _cursorIndexOfShare = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_share");
          final int _cursorIndexOfActionExecuted = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_action_executed");
          final int _cursorIndexOfFirstRecipientName = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_first_recipient_name");
          final int _cursorIndexOfRecipientsLength = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_recipients_length");
          final int _cursorIndexOfSequenceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_sequence_name");
          final int _cursorIndexOfSequenceOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_sequence_owner");
          final int _cursorIndexOfPictureUrl_7 = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_picture_url");
          final int _cursorIndexOfSubject_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_subject");
          final int _cursorIndexOfAgentPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_agent_platform");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_city");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_country_name");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_longitude");
          final int _cursorIndexOfRecipientName = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_recipient_name");
          final int _cursorIndexOfRecipientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_recipient_email");
          // Holds the single mapped row, or null when no unread row exists.
          final LiveFeedActivity _result;
          // moveToFirst returns false on an empty result, which leads to the null branch at the
          // end.
          if(_cursor.moveToFirst()) {
            final String _tmpActivityId;
            // Each nullable text column is checked with isNull before getString, so SQL NULL
            // becomes Java null rather than a text value.
            if (_cursor.isNull(_cursorIndexOfActivityId)) {
              _tmpActivityId = null;
            } else {
              _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            // is_read is read without an isNull check. Any non-zero integer means true, and 0
            // means false.
            final boolean _tmpRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp != 0;
            final String _tmpThreadId;
            if (_cursor.isNull(_cursorIndexOfThreadId)) {
              _tmpThreadId = null;
            } else {
              _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            }
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final LiveFeedNoteActivity _tmpNoteData;
            // The note is rebuilt when at least one of its eight columns is non-null; it is null
            // only when all eight are NULL. Example: a row with note_body set and every other note
            // column NULL gives a note that has only a body and a null author.
            if (!(_cursor.isNull(_cursorIndexOfEventType) && _cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPictureUrl))) {
              final String _tmpEventType;
              if (_cursor.isNull(_cursorIndexOfEventType)) {
                _tmpEventType = null;
              } else {
                _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
              }
              final String _tmpSubject;
              if (_cursor.isNull(_cursorIndexOfSubject)) {
                _tmpSubject = null;
              } else {
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
              }
              final String _tmpBody;
              if (_cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null;
              } else {
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
              }
              final PersonData _tmpAuthor;
              // The same rule applies one level down: the author exists if any of its five columns
              // is non-null. A row with only note_author_email set gives a PersonData holding that
              // email and four null fields.
              if (!(_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPictureUrl))) {
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpEmail;
                if (_cursor.isNull(_cursorIndexOfEmail)) {
                  _tmpEmail = null;
                } else {
                  _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                }
                final String _tmpFirstName;
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                  _tmpFirstName = null;
                } else {
                  _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                final String _tmpLastName;
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                  _tmpLastName = null;
                } else {
                  _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                }
                final String _tmpPictureUrl;
                if (_cursor.isNull(_cursorIndexOfPictureUrl)) {
                  _tmpPictureUrl = null;
                } else {
                  _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
                }
                _tmpAuthor = new PersonData(_tmpName,_tmpEmail,_tmpFirstName,_tmpLastName,_tmpPictureUrl);
              } else {
                _tmpAuthor = null;
              }
              // The note constructor takes event type, subject, body and author, in that order.
              // Each argument may be null.
              _tmpNoteData = new LiveFeedNoteActivity(_tmpEventType,_tmpSubject,_tmpBody,_tmpAuthor);
            } else {
              _tmpNoteData = null;
            }
            final LiveFeedAssignmentActivity _tmpAssignmentData;
            // The assignment check covers all 11 columns together: subject plus both person
            // blocks. A row with only the assigner's name set still produces an assignment, with a
            // null subject, a null assignee and an assigner that holds just that name.
            if (!(_cursor.isNull(_cursorIndexOfSubject_1) && _cursor.isNull(_cursorIndexOfName_1) && _cursor.isNull(_cursorIndexOfEmail_1) && _cursor.isNull(_cursorIndexOfFirstName_1) && _cursor.isNull(_cursorIndexOfLastName_1) && _cursor.isNull(_cursorIndexOfPictureUrl_1) && _cursor.isNull(_cursorIndexOfName_2) && _cursor.isNull(_cursorIndexOfEmail_2) && _cursor.isNull(_cursorIndexOfFirstName_2) && _cursor.isNull(_cursorIndexOfLastName_2) && _cursor.isNull(_cursorIndexOfPictureUrl_2))) {
              final String _tmpSubject_1;
              if (_cursor.isNull(_cursorIndexOfSubject_1)) {
                _tmpSubject_1 = null;
              } else {
                _tmpSubject_1 = _cursor.getString(_cursorIndexOfSubject_1);
              }
              final PersonData _tmpAssignee;
              // The assignee is rebuilt only if any of its own five columns is non-null, no matter
              // what the subject or the assigner hold.
              if (!(_cursor.isNull(_cursorIndexOfName_1) && _cursor.isNull(_cursorIndexOfEmail_1) && _cursor.isNull(_cursorIndexOfFirstName_1) && _cursor.isNull(_cursorIndexOfLastName_1) && _cursor.isNull(_cursorIndexOfPictureUrl_1))) {
                final String _tmpName_1;
                if (_cursor.isNull(_cursorIndexOfName_1)) {
                  _tmpName_1 = null;
                } else {
                  _tmpName_1 = _cursor.getString(_cursorIndexOfName_1);
                }
                final String _tmpEmail_1;
                if (_cursor.isNull(_cursorIndexOfEmail_1)) {
                  _tmpEmail_1 = null;
                } else {
                  _tmpEmail_1 = _cursor.getString(_cursorIndexOfEmail_1);
                }
                final String _tmpFirstName_1;
                if (_cursor.isNull(_cursorIndexOfFirstName_1)) {
                  _tmpFirstName_1 = null;
                } else {
                  _tmpFirstName_1 = _cursor.getString(_cursorIndexOfFirstName_1);
                }
                final String _tmpLastName_1;
                if (_cursor.isNull(_cursorIndexOfLastName_1)) {
                  _tmpLastName_1 = null;
                } else {
                  _tmpLastName_1 = _cursor.getString(_cursorIndexOfLastName_1);
                }
                final String _tmpPictureUrl_1;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_1)) {
                  _tmpPictureUrl_1 = null;
                } else {
                  _tmpPictureUrl_1 = _cursor.getString(_cursorIndexOfPictureUrl_1);
                }
                _tmpAssignee = new PersonData(_tmpName_1,_tmpEmail_1,_tmpFirstName_1,_tmpLastName_1,_tmpPictureUrl_1);
              } else {
                _tmpAssignee = null;
              }
              final PersonData _tmpAssigner;
              // The assigner is tested on its own five columns, so an assignment can come back
              // with an assigner and no assignee, or the reverse.
              if (!(_cursor.isNull(_cursorIndexOfName_2) && _cursor.isNull(_cursorIndexOfEmail_2) && _cursor.isNull(_cursorIndexOfFirstName_2) && _cursor.isNull(_cursorIndexOfLastName_2) && _cursor.isNull(_cursorIndexOfPictureUrl_2))) {
                final String _tmpName_2;
                if (_cursor.isNull(_cursorIndexOfName_2)) {
                  _tmpName_2 = null;
                } else {
                  _tmpName_2 = _cursor.getString(_cursorIndexOfName_2);
                }
                final String _tmpEmail_2;
                if (_cursor.isNull(_cursorIndexOfEmail_2)) {
                  _tmpEmail_2 = null;
                } else {
                  _tmpEmail_2 = _cursor.getString(_cursorIndexOfEmail_2);
                }
                final String _tmpFirstName_2;
                if (_cursor.isNull(_cursorIndexOfFirstName_2)) {
                  _tmpFirstName_2 = null;
                } else {
                  _tmpFirstName_2 = _cursor.getString(_cursorIndexOfFirstName_2);
                }
                final String _tmpLastName_2;
                if (_cursor.isNull(_cursorIndexOfLastName_2)) {
                  _tmpLastName_2 = null;
                } else {
                  _tmpLastName_2 = _cursor.getString(_cursorIndexOfLastName_2);
                }
                final String _tmpPictureUrl_2;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_2)) {
                  _tmpPictureUrl_2 = null;
                } else {
                  _tmpPictureUrl_2 = _cursor.getString(_cursorIndexOfPictureUrl_2);
                }
                _tmpAssigner = new PersonData(_tmpName_2,_tmpEmail_2,_tmpFirstName_2,_tmpLastName_2,_tmpPictureUrl_2);
              } else {
                _tmpAssigner = null;
              }
              // The assignment constructor takes subject, assignee, assigner. Either person may be
              // null here.
              _tmpAssignmentData = new LiveFeedAssignmentActivity(_tmpSubject_1,_tmpAssignee,_tmpAssigner);
            } else {
              _tmpAssignmentData = null;
            }
            final LiveFeedTicketStatusActivity _tmpTicketStatusData;
            // Ticket status is present if any of its seven columns, subject, status or the person
            // block, is non-null.
            if (!(_cursor.isNull(_cursorIndexOfSubject_2) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfName_3) && _cursor.isNull(_cursorIndexOfEmail_3) && _cursor.isNull(_cursorIndexOfFirstName_3) && _cursor.isNull(_cursorIndexOfLastName_3) && _cursor.isNull(_cursorIndexOfPictureUrl_3))) {
              final String _tmpSubject_2;
              if (_cursor.isNull(_cursorIndexOfSubject_2)) {
                _tmpSubject_2 = null;
              } else {
                _tmpSubject_2 = _cursor.getString(_cursorIndexOfSubject_2);
              }
              final String _tmpStatus;
              if (_cursor.isNull(_cursorIndexOfStatus)) {
                _tmpStatus = null;
              } else {
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
              }
              final PersonData _tmpPerson;
              if (!(_cursor.isNull(_cursorIndexOfName_3) && _cursor.isNull(_cursorIndexOfEmail_3) && _cursor.isNull(_cursorIndexOfFirstName_3) && _cursor.isNull(_cursorIndexOfLastName_3) && _cursor.isNull(_cursorIndexOfPictureUrl_3))) {
                final String _tmpName_3;
                if (_cursor.isNull(_cursorIndexOfName_3)) {
                  _tmpName_3 = null;
                } else {
                  _tmpName_3 = _cursor.getString(_cursorIndexOfName_3);
                }
                final String _tmpEmail_3;
                if (_cursor.isNull(_cursorIndexOfEmail_3)) {
                  _tmpEmail_3 = null;
                } else {
                  _tmpEmail_3 = _cursor.getString(_cursorIndexOfEmail_3);
                }
                final String _tmpFirstName_3;
                if (_cursor.isNull(_cursorIndexOfFirstName_3)) {
                  _tmpFirstName_3 = null;
                } else {
                  _tmpFirstName_3 = _cursor.getString(_cursorIndexOfFirstName_3);
                }
                final String _tmpLastName_3;
                if (_cursor.isNull(_cursorIndexOfLastName_3)) {
                  _tmpLastName_3 = null;
                } else {
                  _tmpLastName_3 = _cursor.getString(_cursorIndexOfLastName_3);
                }
                final String _tmpPictureUrl_3;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_3)) {
                  _tmpPictureUrl_3 = null;
                } else {
                  _tmpPictureUrl_3 = _cursor.getString(_cursorIndexOfPictureUrl_3);
                }
                _tmpPerson = new PersonData(_tmpName_3,_tmpEmail_3,_tmpFirstName_3,_tmpLastName_3,_tmpPictureUrl_3);
              } else {
                _tmpPerson = null;
              }
              // The ticket status constructor takes subject, status and person, in the same order
              // as the columns.
              _tmpTicketStatusData = new LiveFeedTicketStatusActivity(_tmpSubject_2,_tmpStatus,_tmpPerson);
            } else {
              _tmpTicketStatusData = null;
            }
            final LiveFeedSharedEmailActivity _tmpSharedEmailData;
            // Shared email is present if either target id, the subject or any sender column is
            // non-null.
            if (!(_cursor.isNull(_cursorIndexOfToThreadId) && _cursor.isNull(_cursorIndexOfToMessageId) && _cursor.isNull(_cursorIndexOfSubject_3) && _cursor.isNull(_cursorIndexOfName_4) && _cursor.isNull(_cursorIndexOfEmail_4) && _cursor.isNull(_cursorIndexOfFirstName_4) && _cursor.isNull(_cursorIndexOfLastName_4) && _cursor.isNull(_cursorIndexOfPictureUrl_4))) {
              final String _tmpToThreadId;
              if (_cursor.isNull(_cursorIndexOfToThreadId)) {
                _tmpToThreadId = null;
              } else {
                _tmpToThreadId = _cursor.getString(_cursorIndexOfToThreadId);
              }
              final String _tmpToMessageId;
              if (_cursor.isNull(_cursorIndexOfToMessageId)) {
                _tmpToMessageId = null;
              } else {
                _tmpToMessageId = _cursor.getString(_cursorIndexOfToMessageId);
              }
              final String _tmpSubject_3;
              if (_cursor.isNull(_cursorIndexOfSubject_3)) {
                _tmpSubject_3 = null;
              } else {
                _tmpSubject_3 = _cursor.getString(_cursorIndexOfSubject_3);
              }
              final PersonData _tmpFrom;
              if (!(_cursor.isNull(_cursorIndexOfName_4) && _cursor.isNull(_cursorIndexOfEmail_4) && _cursor.isNull(_cursorIndexOfFirstName_4) && _cursor.isNull(_cursorIndexOfLastName_4) && _cursor.isNull(_cursorIndexOfPictureUrl_4))) {
                final String _tmpName_4;
                if (_cursor.isNull(_cursorIndexOfName_4)) {
                  _tmpName_4 = null;
                } else {
                  _tmpName_4 = _cursor.getString(_cursorIndexOfName_4);
                }
                final String _tmpEmail_4;
                if (_cursor.isNull(_cursorIndexOfEmail_4)) {
                  _tmpEmail_4 = null;
                } else {
                  _tmpEmail_4 = _cursor.getString(_cursorIndexOfEmail_4);
                }
                final String _tmpFirstName_4;
                if (_cursor.isNull(_cursorIndexOfFirstName_4)) {
                  _tmpFirstName_4 = null;
                } else {
                  _tmpFirstName_4 = _cursor.getString(_cursorIndexOfFirstName_4);
                }
                final String _tmpLastName_4;
                if (_cursor.isNull(_cursorIndexOfLastName_4)) {
                  _tmpLastName_4 = null;
                } else {
                  _tmpLastName_4 = _cursor.getString(_cursorIndexOfLastName_4);
                }
                final String _tmpPictureUrl_4;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_4)) {
                  _tmpPictureUrl_4 = null;
                } else {
                  _tmpPictureUrl_4 = _cursor.getString(_cursorIndexOfPictureUrl_4);
                }
                _tmpFrom = new PersonData(_tmpName_4,_tmpEmail_4,_tmpFirstName_4,_tmpLastName_4,_tmpPictureUrl_4);
              } else {
                _tmpFrom = null;
              }
              // The shared email constructor takes thread id, message id, subject and sender, in
              // column order.
              _tmpSharedEmailData = new LiveFeedSharedEmailActivity(_tmpToThreadId,_tmpToMessageId,_tmpSubject_3,_tmpFrom);
            } else {
              _tmpSharedEmailData = null;
            }
            final LiveFeedSharedLabelActivity _tmpSharedLabelData;
            // The shared label check spans all 15 columns. The writer always stores the inbox flag
            // and the user count when the section exists, so every shared label written by the
            // adapter passes this test. Only a row written with the section absent, where all 15
            // are NULL, gives null.
            if (!(_cursor.isNull(_cursorIndexOfEventType_1) && _cursor.isNull(_cursorIndexOfSharedLabelName) && _cursor.isNull(_cursorIndexOfSharedInbox) && _cursor.isNull(_cursorIndexOfSharedWithUsersLength) && _cursor.isNull(_cursorIndexOfApproval) && _cursor.isNull(_cursorIndexOfName_5) && _cursor.isNull(_cursorIndexOfEmail_5) && _cursor.isNull(_cursorIndexOfFirstName_5) && _cursor.isNull(_cursorIndexOfLastName_5) && _cursor.isNull(_cursorIndexOfPictureUrl_5) && _cursor.isNull(_cursorIndexOfName_6) && _cursor.isNull(_cursorIndexOfEmail_6) && _cursor.isNull(_cursorIndexOfFirstName_6) && _cursor.isNull(_cursorIndexOfLastName_6) && _cursor.isNull(_cursorIndexOfPictureUrl_6))) {
              final String _tmpEventType_1;
              if (_cursor.isNull(_cursorIndexOfEventType_1)) {
                _tmpEventType_1 = null;
              } else {
                _tmpEventType_1 = _cursor.getString(_cursorIndexOfEventType_1);
              }
              final String _tmpSharedLabelName;
              if (_cursor.isNull(_cursorIndexOfSharedLabelName)) {
                _tmpSharedLabelName = null;
              } else {
                _tmpSharedLabelName = _cursor.getString(_cursorIndexOfSharedLabelName);
              }
              final boolean _tmpSharedInbox;
              final int _tmp_1;
              // The inbox flag is read with getInt and no isNull check; non-zero means true. For
              // rows the adapter wrote, it is non-null whenever this branch runs.
              _tmp_1 = _cursor.getInt(_cursorIndexOfSharedInbox);
              _tmpSharedInbox = _tmp_1 != 0;
              final int _tmpSharedWithUsersLength;
              // The users count is read with getInt into an int. For rows written by the adapter
              // it is stored whenever the section exists.
              _tmpSharedWithUsersLength = _cursor.getInt(_cursorIndexOfSharedWithUsersLength);
              final String _tmpApproval;
              if (_cursor.isNull(_cursorIndexOfApproval)) {
                _tmpApproval = null;
              } else {
                _tmpApproval = _cursor.getString(_cursorIndexOfApproval);
              }
              final PersonData _tmpPerson_1;
              // The shared label person is rebuilt from its five columns, independently of the
              // owner block that follows.
              if (!(_cursor.isNull(_cursorIndexOfName_5) && _cursor.isNull(_cursorIndexOfEmail_5) && _cursor.isNull(_cursorIndexOfFirstName_5) && _cursor.isNull(_cursorIndexOfLastName_5) && _cursor.isNull(_cursorIndexOfPictureUrl_5))) {
                final String _tmpName_5;
                if (_cursor.isNull(_cursorIndexOfName_5)) {
                  _tmpName_5 = null;
                } else {
                  _tmpName_5 = _cursor.getString(_cursorIndexOfName_5);
                }
                final String _tmpEmail_5;
                if (_cursor.isNull(_cursorIndexOfEmail_5)) {
                  _tmpEmail_5 = null;
                } else {
                  _tmpEmail_5 = _cursor.getString(_cursorIndexOfEmail_5);
                }
                final String _tmpFirstName_5;
                if (_cursor.isNull(_cursorIndexOfFirstName_5)) {
                  _tmpFirstName_5 = null;
                } else {
                  _tmpFirstName_5 = _cursor.getString(_cursorIndexOfFirstName_5);
                }
                final String _tmpLastName_5;
                if (_cursor.isNull(_cursorIndexOfLastName_5)) {
                  _tmpLastName_5 = null;
                } else {
                  _tmpLastName_5 = _cursor.getString(_cursorIndexOfLastName_5);
                }
                final String _tmpPictureUrl_5;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_5)) {
                  _tmpPictureUrl_5 = null;
                } else {
                  _tmpPictureUrl_5 = _cursor.getString(_cursorIndexOfPictureUrl_5);
                }
                _tmpPerson_1 = new PersonData(_tmpName_5,_tmpEmail_5,_tmpFirstName_5,_tmpLastName_5,_tmpPictureUrl_5);
              } else {
                _tmpPerson_1 = null;
              }
              final PersonData _tmpOwner;
              // The owner is tested on its own five columns, so a label can come back with an
              // owner and no person, or the reverse.
              if (!(_cursor.isNull(_cursorIndexOfName_6) && _cursor.isNull(_cursorIndexOfEmail_6) && _cursor.isNull(_cursorIndexOfFirstName_6) && _cursor.isNull(_cursorIndexOfLastName_6) && _cursor.isNull(_cursorIndexOfPictureUrl_6))) {
                final String _tmpName_6;
                if (_cursor.isNull(_cursorIndexOfName_6)) {
                  _tmpName_6 = null;
                } else {
                  _tmpName_6 = _cursor.getString(_cursorIndexOfName_6);
                }
                final String _tmpEmail_6;
                if (_cursor.isNull(_cursorIndexOfEmail_6)) {
                  _tmpEmail_6 = null;
                } else {
                  _tmpEmail_6 = _cursor.getString(_cursorIndexOfEmail_6);
                }
                final String _tmpFirstName_6;
                if (_cursor.isNull(_cursorIndexOfFirstName_6)) {
                  _tmpFirstName_6 = null;
                } else {
                  _tmpFirstName_6 = _cursor.getString(_cursorIndexOfFirstName_6);
                }
                final String _tmpLastName_6;
                if (_cursor.isNull(_cursorIndexOfLastName_6)) {
                  _tmpLastName_6 = null;
                } else {
                  _tmpLastName_6 = _cursor.getString(_cursorIndexOfLastName_6);
                }
                final String _tmpPictureUrl_6;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_6)) {
                  _tmpPictureUrl_6 = null;
                } else {
                  _tmpPictureUrl_6 = _cursor.getString(_cursorIndexOfPictureUrl_6);
                }
                _tmpOwner = new PersonData(_tmpName_6,_tmpEmail_6,_tmpFirstName_6,_tmpLastName_6,_tmpPictureUrl_6);
              } else {
                _tmpOwner = null;
              }
              // The constructor takes event type, person, owner, label name, inbox flag, user
              // count, approval, which is not the column order. A change on either side must keep
              // these positions in step with the constructor's parameters, not with the table.
              _tmpSharedLabelData = new LiveFeedSharedLabelActivity(_tmpEventType_1,_tmpPerson_1,_tmpOwner,_tmpSharedLabelName,_tmpSharedInbox,_tmpSharedWithUsersLength,_tmpApproval);
            } else {
              _tmpSharedLabelData = null;
            }
            final LiveFeedMeetingActivity _tmpMeetingData;
            // Meeting is present if any of its four columns is non-null; for adapter-written rows
            // the timestamp alone settles it.
            if (!(_cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfEventLink) && _cursor.isNull(_cursorIndexOfInviteeEmail) && _cursor.isNull(_cursorIndexOfMeetingTimestamp))) {
              final String _tmpAction;
              if (_cursor.isNull(_cursorIndexOfAction)) {
                _tmpAction = null;
              } else {
                _tmpAction = _cursor.getString(_cursorIndexOfAction);
              }
              final String _tmpEventLink;
              if (_cursor.isNull(_cursorIndexOfEventLink)) {
                _tmpEventLink = null;
              } else {
                _tmpEventLink = _cursor.getString(_cursorIndexOfEventLink);
              }
              final String _tmpInviteeEmail;
              if (_cursor.isNull(_cursorIndexOfInviteeEmail)) {
                _tmpInviteeEmail = null;
              } else {
                _tmpInviteeEmail = _cursor.getString(_cursorIndexOfInviteeEmail);
              }
              final long _tmpMeetingTimestamp;
              // The timestamp is read with getLong. For rows written by the adapter it is non-null
              // whenever this branch runs, because the writer stores it for every meeting that is
              // present.
              _tmpMeetingTimestamp = _cursor.getLong(_cursorIndexOfMeetingTimestamp);
              // The meeting constructor takes action, event link, invitee email and timestamp, in
              // column order.
              _tmpMeetingData = new LiveFeedMeetingActivity(_tmpAction,_tmpEventLink,_tmpInviteeEmail,_tmpMeetingTimestamp);
            } else {
              _tmpMeetingData = null;
            }
            final LiveFeedSequenceActivity _tmpSequenceData;
            // Sequence is present if any of its eight columns is non-null. The two flags, written
            // for every stored sequence, make every sequence that was present pass.
            if (!(_cursor.isNull(_cursorIndexOfIsEnrolled) && _cursor.isNull(_cursorIndexOfShare) && _cursor.isNull(_cursorIndexOfActionExecuted) && _cursor.isNull(_cursorIndexOfFirstRecipientName) && _cursor.isNull(_cursorIndexOfRecipientsLength) && _cursor.isNull(_cursorIndexOfSequenceName) && _cursor.isNull(_cursorIndexOfSequenceOwner) && _cursor.isNull(_cursorIndexOfPictureUrl_7))) {
              final boolean _tmpIsEnrolled;
              final int _tmp_2;
              // The enrolled flag is read as an integer; non-zero means true, as with is_read.
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnrolled);
              _tmpIsEnrolled = _tmp_2 != 0;
              final boolean _tmpShare;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfShare);
              _tmpShare = _tmp_3 != 0;
              final String _tmpActionExecuted;
              if (_cursor.isNull(_cursorIndexOfActionExecuted)) {
                _tmpActionExecuted = null;
              } else {
                _tmpActionExecuted = _cursor.getString(_cursorIndexOfActionExecuted);
              }
              final String _tmpFirstRecipientName;
              if (_cursor.isNull(_cursorIndexOfFirstRecipientName)) {
                _tmpFirstRecipientName = null;
              } else {
                _tmpFirstRecipientName = _cursor.getString(_cursorIndexOfFirstRecipientName);
              }
              final int _tmpRecipientsLength;
              // The recipients count is read with getInt and has no null case.
              _tmpRecipientsLength = _cursor.getInt(_cursorIndexOfRecipientsLength);
              final String _tmpSequenceName;
              if (_cursor.isNull(_cursorIndexOfSequenceName)) {
                _tmpSequenceName = null;
              } else {
                _tmpSequenceName = _cursor.getString(_cursorIndexOfSequenceName);
              }
              final String _tmpSequenceOwner;
              if (_cursor.isNull(_cursorIndexOfSequenceOwner)) {
                _tmpSequenceOwner = null;
              } else {
                _tmpSequenceOwner = _cursor.getString(_cursorIndexOfSequenceOwner);
              }
              final String _tmpPictureUrl_7;
              if (_cursor.isNull(_cursorIndexOfPictureUrl_7)) {
                _tmpPictureUrl_7 = null;
              } else {
                _tmpPictureUrl_7 = _cursor.getString(_cursorIndexOfPictureUrl_7);
              }
              // The sequence constructor follows column order: enrolled, share, action executed,
              // first recipient, count, name, owner, picture URL.
              _tmpSequenceData = new LiveFeedSequenceActivity(_tmpIsEnrolled,_tmpShare,_tmpActionExecuted,_tmpFirstRecipientName,_tmpRecipientsLength,_tmpSequenceName,_tmpSequenceOwner,_tmpPictureUrl_7);
            } else {
              _tmpSequenceData = null;
            }
            final LiveFeedTrackingActivity _tmpTrackingData;
            // Tracking is present if any of its eight columns is non-null; the coordinates are
            // stored for every tracking section that was present.
            if (!(_cursor.isNull(_cursorIndexOfSubject_4) && _cursor.isNull(_cursorIndexOfAgentPlatform) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountryName) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRecipientName) && _cursor.isNull(_cursorIndexOfRecipientEmail))) {
              final String _tmpSubject_4;
              if (_cursor.isNull(_cursorIndexOfSubject_4)) {
                _tmpSubject_4 = null;
              } else {
                _tmpSubject_4 = _cursor.getString(_cursorIndexOfSubject_4);
              }
              final String _tmpAgentPlatform;
              if (_cursor.isNull(_cursorIndexOfAgentPlatform)) {
                _tmpAgentPlatform = null;
              } else {
                _tmpAgentPlatform = _cursor.getString(_cursorIndexOfAgentPlatform);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpCountryName;
              if (_cursor.isNull(_cursorIndexOfCountryName)) {
                _tmpCountryName = null;
              } else {
                _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
              }
              final float _tmpLatitude;
              // Latitude and longitude are read with getFloat into float locals and passed to the
              // constructor as floats.
              _tmpLatitude = _cursor.getFloat(_cursorIndexOfLatitude);
              final float _tmpLongitude;
              _tmpLongitude = _cursor.getFloat(_cursorIndexOfLongitude);
              final String _tmpRecipientName;
              if (_cursor.isNull(_cursorIndexOfRecipientName)) {
                _tmpRecipientName = null;
              } else {
                _tmpRecipientName = _cursor.getString(_cursorIndexOfRecipientName);
              }
              final String _tmpRecipientEmail;
              if (_cursor.isNull(_cursorIndexOfRecipientEmail)) {
                _tmpRecipientEmail = null;
              } else {
                _tmpRecipientEmail = _cursor.getString(_cursorIndexOfRecipientEmail);
              }
              // The tracking constructor follows column order: subject, platform, city, country,
              // latitude, longitude, recipient name, recipient email.
              _tmpTrackingData = new LiveFeedTrackingActivity(_tmpSubject_4,_tmpAgentPlatform,_tmpCity,_tmpCountryName,_tmpLatitude,_tmpLongitude,_tmpRecipientName,_tmpRecipientEmail);
            } else {
              _tmpTrackingData = null;
            }
            // The base activity receives its seven column values through the constructor. The
            // eight sections are attached afterwards with setters, and each of them may be null.
            _result = new LiveFeedActivity(_tmpActivityId,_tmpUserId,_tmpType,_tmpCreatedAt,_tmpRead,_tmpThreadId,_tmpMessageId);
            _result.setNoteData(_tmpNoteData);
            _result.setAssignmentData(_tmpAssignmentData);
            _result.setTicketStatusData(_tmpTicketStatusData);
            _result.setSharedEmailData(_tmpSharedEmailData);
            _result.setSharedLabelData(_tmpSharedLabelData);
            _result.setMeetingData(_tmpMeetingData);
            _result.setSequenceData(_tmpSequenceData);
            _result.setTrackingData(_tmpTrackingData);
          } else {
            // No unread row for the current user: the LiveData emits null.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed in the finally block whether mapping succeeded or threw. The
          // statement stays open for the next evaluation.
          _cursor.close();
        }
      }

      // The pooled query is released only when the callable is garbage collected, because every
      // invalidation runs the same bound statement again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<LiveFeedActivity>> getAllObservable(final int limit) {
    // created_at is stored as text, so ORDER BY compares strings, not numbers: "9" sorts above
    // "10" in descending order. NULL created_at values come last in DESC, because SQLite orders
    // NULL below every other value.
    final String _sql = "SELECT * FROM 'livefeed_activity' lfa JOIN current_user c on c.email = lfa.user_id ORDER BY created_at DESC LIMIT ?;";
    // One argument slot, for the LIMIT placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound once, at call time; a different limit needs a new call and a new
    // LiveData. SQLite treats a negative limit as no upper bound, and 0 yields an empty list.
    _statement.bindLong(_argIndex, limit);
    return __db.getInvalidationTracker().createLiveData(new String[]{"livefeed_activity","current_user"}, false, new Callable<List<LiveFeedActivity>>() {
      @Override
      public List<LiveFeedActivity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once per evaluation, then reused for every row inside the
          // loop.
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "is_read");
          final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "note_event_type");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "note_subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "note_body");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_name");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_email");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_first_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_last_name");
          final int _cursorIndexOfPictureUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_picture_url");
          final int _cursorIndexOfSubject_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_subject");
          final int _cursorIndexOfName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_name");
          final int _cursorIndexOfEmail_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_email");
          final int _cursorIndexOfFirstName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_first_name");
          final int _cursorIndexOfLastName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_last_name");
          final int _cursorIndexOfPictureUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_picture_url");
          final int _cursorIndexOfName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_name");
          final int _cursorIndexOfEmail_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_email");
          final int _cursorIndexOfFirstName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_first_name");
          final int _cursorIndexOfLastName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_last_name");
          final int _cursorIndexOfPictureUrl_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_picture_url");
          final int _cursorIndexOfSubject_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_subject");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_status");
          final int _cursorIndexOfName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_name");
          final int _cursorIndexOfEmail_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_email");
          final int _cursorIndexOfFirstName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_first_name");
          final int _cursorIndexOfLastName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_last_name");
          final int _cursorIndexOfPictureUrl_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_picture_url");
          final int _cursorIndexOfToThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_to_thread_id");
          final int _cursorIndexOfToMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_to_message_id");
          final int _cursorIndexOfSubject_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_subject");
          final int _cursorIndexOfName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_name");
          final int _cursorIndexOfEmail_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_email");
          final int _cursorIndexOfFirstName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_first_name");
          final int _cursorIndexOfLastName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_last_name");
          final int _cursorIndexOfPictureUrl_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_picture_url");
          final int _cursorIndexOfEventType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_event_type");
          final int _cursorIndexOfSharedLabelName = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_shared_label_name");
          final int _cursorIndexOfSharedInbox = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_is_shared_inbox");
          final int _cursorIndexOfSharedWithUsersLength = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_shared_with_users_length");
          final int _cursorIndexOfApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_approval");
          final int _cursorIndexOfName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_name");
          final int _cursorIndexOfEmail_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_email");
          final int _cursorIndexOfFirstName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_first_name");
          final int _cursorIndexOfLastName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_last_name");
          final int _cursorIndexOfPictureUrl_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_picture_url");
          final int _cursorIndexOfName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_name");
          final int _cursorIndexOfEmail_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_email");
          final int _cursorIndexOfFirstName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_first_name");
          final int _cursorIndexOfLastName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_last_name");
          final int _cursorIndexOfPictureUrl_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_picture_url");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_action");
          final int _cursorIndexOfEventLink = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_event_link");
          final int _cursorIndexOfInviteeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_invitee_email");
          final int _cursorIndexOfMeetingTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_meeting_timestamp");
          final int _cursorIndexOfIsEnrolled = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_enrolled");
          final int _cursorIndexOfShare = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_share");
          final int _cursorIndexOfActionExecuted = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_action_executed");
          final int _cursorIndexOfFirstRecipientName = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_first_recipient_name");
          final int _cursorIndexOfRecipientsLength = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_recipients_length");
          final int _cursorIndexOfSequenceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_sequence_name");
          final int _cursorIndexOfSequenceOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_sequence_owner");
          final int _cursorIndexOfPictureUrl_7 = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_picture_url");
          final int _cursorIndexOfSubject_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_subject");
          final int _cursorIndexOfAgentPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_agent_platform");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_city");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_country_name");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_longitude");
          final int _cursorIndexOfRecipientName = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_recipient_name");
          final int _cursorIndexOfRecipientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_recipient_email");
          // The list is presized to the row count, so it does not grow while rows are added.
          final List<LiveFeedActivity> _result = new ArrayList<LiveFeedActivity>(_cursor.getCount());
          // moveToNext starts from before the first row: the first call lands on row 0, and the
          // loop ends after the last row. Each row is mapped on its own, and no state carries
          // between iterations.
          while(_cursor.moveToNext()) {
            final LiveFeedActivity _item;
            final String _tmpActivityId;
            if (_cursor.isNull(_cursorIndexOfActivityId)) {
              _tmpActivityId = null;
            } else {
              _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            final boolean _tmpRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRead);
            // Same integer-to-boolean rule as the single-row query: any non-zero is_read is true.
            _tmpRead = _tmp != 0;
            final String _tmpThreadId;
            if (_cursor.isNull(_cursorIndexOfThreadId)) {
              _tmpThreadId = null;
            } else {
              _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            }
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final LiveFeedNoteActivity _tmpNoteData;
            // The note presence rule is applied per row, so in one list some items can have a note
            // and others a null note.
            if (!(_cursor.isNull(_cursorIndexOfEventType) && _cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPictureUrl))) {
              final String _tmpEventType;
              if (_cursor.isNull(_cursorIndexOfEventType)) {
                _tmpEventType = null;
              } else {
                _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
              }
              final String _tmpSubject;
              if (_cursor.isNull(_cursorIndexOfSubject)) {
                _tmpSubject = null;
              } else {
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
              }
              final String _tmpBody;
              if (_cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null;
              } else {
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
              }
              final PersonData _tmpAuthor;
              if (!(_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPictureUrl))) {
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpEmail;
                if (_cursor.isNull(_cursorIndexOfEmail)) {
                  _tmpEmail = null;
                } else {
                  _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                }
                final String _tmpFirstName;
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                  _tmpFirstName = null;
                } else {
                  _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                final String _tmpLastName;
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                  _tmpLastName = null;
                } else {
                  _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                }
                final String _tmpPictureUrl;
                if (_cursor.isNull(_cursorIndexOfPictureUrl)) {
                  _tmpPictureUrl = null;
                } else {
                  _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
                }
                _tmpAuthor = new PersonData(_tmpName,_tmpEmail,_tmpFirstName,_tmpLastName,_tmpPictureUrl);
              } else {
                _tmpAuthor = null;
              }
              _tmpNoteData = new LiveFeedNoteActivity(_tmpEventType,_tmpSubject,_tmpBody,_tmpAuthor);
            } else {
              _tmpNoteData = null;
            }
            final LiveFeedAssignmentActivity _tmpAssignmentData;
            // The assignment rebuild works per row exactly as in the single-row path, over the
            // same 11 columns.
            if (!(_cursor.isNull(_cursorIndexOfSubject_1) && _cursor.isNull(_cursorIndexOfName_1) && _cursor.isNull(_cursorIndexOfEmail_1) && _cursor.isNull(_cursorIndexOfFirstName_1) && _cursor.isNull(_cursorIndexOfLastName_1) && _cursor.isNull(_cursorIndexOfPictureUrl_1) && _cursor.isNull(_cursorIndexOfName_2) && _cursor.isNull(_cursorIndexOfEmail_2) && _cursor.isNull(_cursorIndexOfFirstName_2) && _cursor.isNull(_cursorIndexOfLastName_2) && _cursor.isNull(_cursorIndexOfPictureUrl_2))) {
              final String _tmpSubject_1;
              if (_cursor.isNull(_cursorIndexOfSubject_1)) {
                _tmpSubject_1 = null;
              } else {
                _tmpSubject_1 = _cursor.getString(_cursorIndexOfSubject_1);
              }
              final PersonData _tmpAssignee;
              if (!(_cursor.isNull(_cursorIndexOfName_1) && _cursor.isNull(_cursorIndexOfEmail_1) && _cursor.isNull(_cursorIndexOfFirstName_1) && _cursor.isNull(_cursorIndexOfLastName_1) && _cursor.isNull(_cursorIndexOfPictureUrl_1))) {
                final String _tmpName_1;
                if (_cursor.isNull(_cursorIndexOfName_1)) {
                  _tmpName_1 = null;
                } else {
                  _tmpName_1 = _cursor.getString(_cursorIndexOfName_1);
                }
                final String _tmpEmail_1;
                if (_cursor.isNull(_cursorIndexOfEmail_1)) {
                  _tmpEmail_1 = null;
                } else {
                  _tmpEmail_1 = _cursor.getString(_cursorIndexOfEmail_1);
                }
                final String _tmpFirstName_1;
                if (_cursor.isNull(_cursorIndexOfFirstName_1)) {
                  _tmpFirstName_1 = null;
                } else {
                  _tmpFirstName_1 = _cursor.getString(_cursorIndexOfFirstName_1);
                }
                final String _tmpLastName_1;
                if (_cursor.isNull(_cursorIndexOfLastName_1)) {
                  _tmpLastName_1 = null;
                } else {
                  _tmpLastName_1 = _cursor.getString(_cursorIndexOfLastName_1);
                }
                final String _tmpPictureUrl_1;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_1)) {
                  _tmpPictureUrl_1 = null;
                } else {
                  _tmpPictureUrl_1 = _cursor.getString(_cursorIndexOfPictureUrl_1);
                }
                _tmpAssignee = new PersonData(_tmpName_1,_tmpEmail_1,_tmpFirstName_1,_tmpLastName_1,_tmpPictureUrl_1);
              } else {
                _tmpAssignee = null;
              }
              final PersonData _tmpAssigner;
              if (!(_cursor.isNull(_cursorIndexOfName_2) && _cursor.isNull(_cursorIndexOfEmail_2) && _cursor.isNull(_cursorIndexOfFirstName_2) && _cursor.isNull(_cursorIndexOfLastName_2) && _cursor.isNull(_cursorIndexOfPictureUrl_2))) {
                final String _tmpName_2;
                if (_cursor.isNull(_cursorIndexOfName_2)) {
                  _tmpName_2 = null;
                } else {
                  _tmpName_2 = _cursor.getString(_cursorIndexOfName_2);
                }
                final String _tmpEmail_2;
                if (_cursor.isNull(_cursorIndexOfEmail_2)) {
                  _tmpEmail_2 = null;
                } else {
                  _tmpEmail_2 = _cursor.getString(_cursorIndexOfEmail_2);
                }
                final String _tmpFirstName_2;
                if (_cursor.isNull(_cursorIndexOfFirstName_2)) {
                  _tmpFirstName_2 = null;
                } else {
                  _tmpFirstName_2 = _cursor.getString(_cursorIndexOfFirstName_2);
                }
                final String _tmpLastName_2;
                if (_cursor.isNull(_cursorIndexOfLastName_2)) {
                  _tmpLastName_2 = null;
                } else {
                  _tmpLastName_2 = _cursor.getString(_cursorIndexOfLastName_2);
                }
                final String _tmpPictureUrl_2;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_2)) {
                  _tmpPictureUrl_2 = null;
                } else {
                  _tmpPictureUrl_2 = _cursor.getString(_cursorIndexOfPictureUrl_2);
                }
                _tmpAssigner = new PersonData(_tmpName_2,_tmpEmail_2,_tmpFirstName_2,_tmpLastName_2,_tmpPictureUrl_2);
              } else {
                _tmpAssigner = null;
              }
              _tmpAssignmentData = new LiveFeedAssignmentActivity(_tmpSubject_1,_tmpAssignee,_tmpAssigner);
            } else {
              _tmpAssignmentData = null;
            }
            final LiveFeedTicketStatusActivity _tmpTicketStatusData;
            // The ticket status check covers subject, status and the five person columns for this
            // row.
            if (!(_cursor.isNull(_cursorIndexOfSubject_2) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfName_3) && _cursor.isNull(_cursorIndexOfEmail_3) && _cursor.isNull(_cursorIndexOfFirstName_3) && _cursor.isNull(_cursorIndexOfLastName_3) && _cursor.isNull(_cursorIndexOfPictureUrl_3))) {
              final String _tmpSubject_2;
              if (_cursor.isNull(_cursorIndexOfSubject_2)) {
                _tmpSubject_2 = null;
              } else {
                _tmpSubject_2 = _cursor.getString(_cursorIndexOfSubject_2);
              }
              final String _tmpStatus;
              if (_cursor.isNull(_cursorIndexOfStatus)) {
                _tmpStatus = null;
              } else {
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
              }
              final PersonData _tmpPerson;
              if (!(_cursor.isNull(_cursorIndexOfName_3) && _cursor.isNull(_cursorIndexOfEmail_3) && _cursor.isNull(_cursorIndexOfFirstName_3) && _cursor.isNull(_cursorIndexOfLastName_3) && _cursor.isNull(_cursorIndexOfPictureUrl_3))) {
                final String _tmpName_3;
                if (_cursor.isNull(_cursorIndexOfName_3)) {
                  _tmpName_3 = null;
                } else {
                  _tmpName_3 = _cursor.getString(_cursorIndexOfName_3);
                }
                final String _tmpEmail_3;
                if (_cursor.isNull(_cursorIndexOfEmail_3)) {
                  _tmpEmail_3 = null;
                } else {
                  _tmpEmail_3 = _cursor.getString(_cursorIndexOfEmail_3);
                }
                final String _tmpFirstName_3;
                if (_cursor.isNull(_cursorIndexOfFirstName_3)) {
                  _tmpFirstName_3 = null;
                } else {
                  _tmpFirstName_3 = _cursor.getString(_cursorIndexOfFirstName_3);
                }
                final String _tmpLastName_3;
                if (_cursor.isNull(_cursorIndexOfLastName_3)) {
                  _tmpLastName_3 = null;
                } else {
                  _tmpLastName_3 = _cursor.getString(_cursorIndexOfLastName_3);
                }
                final String _tmpPictureUrl_3;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_3)) {
                  _tmpPictureUrl_3 = null;
                } else {
                  _tmpPictureUrl_3 = _cursor.getString(_cursorIndexOfPictureUrl_3);
                }
                _tmpPerson = new PersonData(_tmpName_3,_tmpEmail_3,_tmpFirstName_3,_tmpLastName_3,_tmpPictureUrl_3);
              } else {
                _tmpPerson = null;
              }
              _tmpTicketStatusData = new LiveFeedTicketStatusActivity(_tmpSubject_2,_tmpStatus,_tmpPerson);
            } else {
              _tmpTicketStatusData = null;
            }
            final LiveFeedSharedEmailActivity _tmpSharedEmailData;
            // The shared email check covers both target ids, the subject and the sender block for
            // this row.
            if (!(_cursor.isNull(_cursorIndexOfToThreadId) && _cursor.isNull(_cursorIndexOfToMessageId) && _cursor.isNull(_cursorIndexOfSubject_3) && _cursor.isNull(_cursorIndexOfName_4) && _cursor.isNull(_cursorIndexOfEmail_4) && _cursor.isNull(_cursorIndexOfFirstName_4) && _cursor.isNull(_cursorIndexOfLastName_4) && _cursor.isNull(_cursorIndexOfPictureUrl_4))) {
              final String _tmpToThreadId;
              if (_cursor.isNull(_cursorIndexOfToThreadId)) {
                _tmpToThreadId = null;
              } else {
                _tmpToThreadId = _cursor.getString(_cursorIndexOfToThreadId);
              }
              final String _tmpToMessageId;
              if (_cursor.isNull(_cursorIndexOfToMessageId)) {
                _tmpToMessageId = null;
              } else {
                _tmpToMessageId = _cursor.getString(_cursorIndexOfToMessageId);
              }
              final String _tmpSubject_3;
              if (_cursor.isNull(_cursorIndexOfSubject_3)) {
                _tmpSubject_3 = null;
              } else {
                _tmpSubject_3 = _cursor.getString(_cursorIndexOfSubject_3);
              }
              final PersonData _tmpFrom;
              if (!(_cursor.isNull(_cursorIndexOfName_4) && _cursor.isNull(_cursorIndexOfEmail_4) && _cursor.isNull(_cursorIndexOfFirstName_4) && _cursor.isNull(_cursorIndexOfLastName_4) && _cursor.isNull(_cursorIndexOfPictureUrl_4))) {
                final String _tmpName_4;
                if (_cursor.isNull(_cursorIndexOfName_4)) {
                  _tmpName_4 = null;
                } else {
                  _tmpName_4 = _cursor.getString(_cursorIndexOfName_4);
                }
                final String _tmpEmail_4;
                if (_cursor.isNull(_cursorIndexOfEmail_4)) {
                  _tmpEmail_4 = null;
                } else {
                  _tmpEmail_4 = _cursor.getString(_cursorIndexOfEmail_4);
                }
                final String _tmpFirstName_4;
                if (_cursor.isNull(_cursorIndexOfFirstName_4)) {
                  _tmpFirstName_4 = null;
                } else {
                  _tmpFirstName_4 = _cursor.getString(_cursorIndexOfFirstName_4);
                }
                final String _tmpLastName_4;
                if (_cursor.isNull(_cursorIndexOfLastName_4)) {
                  _tmpLastName_4 = null;
                } else {
                  _tmpLastName_4 = _cursor.getString(_cursorIndexOfLastName_4);
                }
                final String _tmpPictureUrl_4;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_4)) {
                  _tmpPictureUrl_4 = null;
                } else {
                  _tmpPictureUrl_4 = _cursor.getString(_cursorIndexOfPictureUrl_4);
                }
                _tmpFrom = new PersonData(_tmpName_4,_tmpEmail_4,_tmpFirstName_4,_tmpLastName_4,_tmpPictureUrl_4);
              } else {
                _tmpFrom = null;
              }
              _tmpSharedEmailData = new LiveFeedSharedEmailActivity(_tmpToThreadId,_tmpToMessageId,_tmpSubject_3,_tmpFrom);
            } else {
              _tmpSharedEmailData = null;
            }
            final LiveFeedSharedLabelActivity _tmpSharedLabelData;
            // Shared label per row: a row that stored this section always has its inbox flag and
            // count, so only a fully NULL block gives null.
            if (!(_cursor.isNull(_cursorIndexOfEventType_1) && _cursor.isNull(_cursorIndexOfSharedLabelName) && _cursor.isNull(_cursorIndexOfSharedInbox) && _cursor.isNull(_cursorIndexOfSharedWithUsersLength) && _cursor.isNull(_cursorIndexOfApproval) && _cursor.isNull(_cursorIndexOfName_5) && _cursor.isNull(_cursorIndexOfEmail_5) && _cursor.isNull(_cursorIndexOfFirstName_5) && _cursor.isNull(_cursorIndexOfLastName_5) && _cursor.isNull(_cursorIndexOfPictureUrl_5) && _cursor.isNull(_cursorIndexOfName_6) && _cursor.isNull(_cursorIndexOfEmail_6) && _cursor.isNull(_cursorIndexOfFirstName_6) && _cursor.isNull(_cursorIndexOfLastName_6) && _cursor.isNull(_cursorIndexOfPictureUrl_6))) {
              final String _tmpEventType_1;
              if (_cursor.isNull(_cursorIndexOfEventType_1)) {
                _tmpEventType_1 = null;
              } else {
                _tmpEventType_1 = _cursor.getString(_cursorIndexOfEventType_1);
              }
              final String _tmpSharedLabelName;
              if (_cursor.isNull(_cursorIndexOfSharedLabelName)) {
                _tmpSharedLabelName = null;
              } else {
                _tmpSharedLabelName = _cursor.getString(_cursorIndexOfSharedLabelName);
              }
              final boolean _tmpSharedInbox;
              final int _tmp_1;
              // The inbox flag becomes a boolean by the non-zero rule.
              _tmp_1 = _cursor.getInt(_cursorIndexOfSharedInbox);
              _tmpSharedInbox = _tmp_1 != 0;
              final int _tmpSharedWithUsersLength;
              _tmpSharedWithUsersLength = _cursor.getInt(_cursorIndexOfSharedWithUsersLength);
              final String _tmpApproval;
              if (_cursor.isNull(_cursorIndexOfApproval)) {
                _tmpApproval = null;
              } else {
                _tmpApproval = _cursor.getString(_cursorIndexOfApproval);
              }
              final PersonData _tmpPerson_1;
              if (!(_cursor.isNull(_cursorIndexOfName_5) && _cursor.isNull(_cursorIndexOfEmail_5) && _cursor.isNull(_cursorIndexOfFirstName_5) && _cursor.isNull(_cursorIndexOfLastName_5) && _cursor.isNull(_cursorIndexOfPictureUrl_5))) {
                final String _tmpName_5;
                if (_cursor.isNull(_cursorIndexOfName_5)) {
                  _tmpName_5 = null;
                } else {
                  _tmpName_5 = _cursor.getString(_cursorIndexOfName_5);
                }
                final String _tmpEmail_5;
                if (_cursor.isNull(_cursorIndexOfEmail_5)) {
                  _tmpEmail_5 = null;
                } else {
                  _tmpEmail_5 = _cursor.getString(_cursorIndexOfEmail_5);
                }
                final String _tmpFirstName_5;
                if (_cursor.isNull(_cursorIndexOfFirstName_5)) {
                  _tmpFirstName_5 = null;
                } else {
                  _tmpFirstName_5 = _cursor.getString(_cursorIndexOfFirstName_5);
                }
                final String _tmpLastName_5;
                if (_cursor.isNull(_cursorIndexOfLastName_5)) {
                  _tmpLastName_5 = null;
                } else {
                  _tmpLastName_5 = _cursor.getString(_cursorIndexOfLastName_5);
                }
                final String _tmpPictureUrl_5;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_5)) {
                  _tmpPictureUrl_5 = null;
                } else {
                  _tmpPictureUrl_5 = _cursor.getString(_cursorIndexOfPictureUrl_5);
                }
                _tmpPerson_1 = new PersonData(_tmpName_5,_tmpEmail_5,_tmpFirstName_5,_tmpLastName_5,_tmpPictureUrl_5);
              } else {
                _tmpPerson_1 = null;
              }
              final PersonData _tmpOwner;
              if (!(_cursor.isNull(_cursorIndexOfName_6) && _cursor.isNull(_cursorIndexOfEmail_6) && _cursor.isNull(_cursorIndexOfFirstName_6) && _cursor.isNull(_cursorIndexOfLastName_6) && _cursor.isNull(_cursorIndexOfPictureUrl_6))) {
                final String _tmpName_6;
                if (_cursor.isNull(_cursorIndexOfName_6)) {
                  _tmpName_6 = null;
                } else {
                  _tmpName_6 = _cursor.getString(_cursorIndexOfName_6);
                }
                final String _tmpEmail_6;
                if (_cursor.isNull(_cursorIndexOfEmail_6)) {
                  _tmpEmail_6 = null;
                } else {
                  _tmpEmail_6 = _cursor.getString(_cursorIndexOfEmail_6);
                }
                final String _tmpFirstName_6;
                if (_cursor.isNull(_cursorIndexOfFirstName_6)) {
                  _tmpFirstName_6 = null;
                } else {
                  _tmpFirstName_6 = _cursor.getString(_cursorIndexOfFirstName_6);
                }
                final String _tmpLastName_6;
                if (_cursor.isNull(_cursorIndexOfLastName_6)) {
                  _tmpLastName_6 = null;
                } else {
                  _tmpLastName_6 = _cursor.getString(_cursorIndexOfLastName_6);
                }
                final String _tmpPictureUrl_6;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_6)) {
                  _tmpPictureUrl_6 = null;
                } else {
                  _tmpPictureUrl_6 = _cursor.getString(_cursorIndexOfPictureUrl_6);
                }
                _tmpOwner = new PersonData(_tmpName_6,_tmpEmail_6,_tmpFirstName_6,_tmpLastName_6,_tmpPictureUrl_6);
              } else {
                _tmpOwner = null;
              }
              // The arguments follow constructor order, not column order, as in the single-row
              // query.
              _tmpSharedLabelData = new LiveFeedSharedLabelActivity(_tmpEventType_1,_tmpPerson_1,_tmpOwner,_tmpSharedLabelName,_tmpSharedInbox,_tmpSharedWithUsersLength,_tmpApproval);
            } else {
              _tmpSharedLabelData = null;
            }
            final LiveFeedMeetingActivity _tmpMeetingData;
            if (!(_cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfEventLink) && _cursor.isNull(_cursorIndexOfInviteeEmail) && _cursor.isNull(_cursorIndexOfMeetingTimestamp))) {
              final String _tmpAction;
              if (_cursor.isNull(_cursorIndexOfAction)) {
                _tmpAction = null;
              } else {
                _tmpAction = _cursor.getString(_cursorIndexOfAction);
              }
              final String _tmpEventLink;
              if (_cursor.isNull(_cursorIndexOfEventLink)) {
                _tmpEventLink = null;
              } else {
                _tmpEventLink = _cursor.getString(_cursorIndexOfEventLink);
              }
              final String _tmpInviteeEmail;
              if (_cursor.isNull(_cursorIndexOfInviteeEmail)) {
                _tmpInviteeEmail = null;
              } else {
                _tmpInviteeEmail = _cursor.getString(_cursorIndexOfInviteeEmail);
              }
              final long _tmpMeetingTimestamp;
              // For adapter-written rows, the timestamp is non-null whenever any meeting data is
              // present.
              _tmpMeetingTimestamp = _cursor.getLong(_cursorIndexOfMeetingTimestamp);
              _tmpMeetingData = new LiveFeedMeetingActivity(_tmpAction,_tmpEventLink,_tmpInviteeEmail,_tmpMeetingTimestamp);
            } else {
              _tmpMeetingData = null;
            }
            final LiveFeedSequenceActivity _tmpSequenceData;
            if (!(_cursor.isNull(_cursorIndexOfIsEnrolled) && _cursor.isNull(_cursorIndexOfShare) && _cursor.isNull(_cursorIndexOfActionExecuted) && _cursor.isNull(_cursorIndexOfFirstRecipientName) && _cursor.isNull(_cursorIndexOfRecipientsLength) && _cursor.isNull(_cursorIndexOfSequenceName) && _cursor.isNull(_cursorIndexOfSequenceOwner) && _cursor.isNull(_cursorIndexOfPictureUrl_7))) {
              final boolean _tmpIsEnrolled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnrolled);
              _tmpIsEnrolled = _tmp_2 != 0;
              final boolean _tmpShare;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfShare);
              _tmpShare = _tmp_3 != 0;
              final String _tmpActionExecuted;
              if (_cursor.isNull(_cursorIndexOfActionExecuted)) {
                _tmpActionExecuted = null;
              } else {
                _tmpActionExecuted = _cursor.getString(_cursorIndexOfActionExecuted);
              }
              final String _tmpFirstRecipientName;
              if (_cursor.isNull(_cursorIndexOfFirstRecipientName)) {
                _tmpFirstRecipientName = null;
              } else {
                _tmpFirstRecipientName = _cursor.getString(_cursorIndexOfFirstRecipientName);
              }
              final int _tmpRecipientsLength;
              _tmpRecipientsLength = _cursor.getInt(_cursorIndexOfRecipientsLength);
              final String _tmpSequenceName;
              if (_cursor.isNull(_cursorIndexOfSequenceName)) {
                _tmpSequenceName = null;
              } else {
                _tmpSequenceName = _cursor.getString(_cursorIndexOfSequenceName);
              }
              final String _tmpSequenceOwner;
              if (_cursor.isNull(_cursorIndexOfSequenceOwner)) {
                _tmpSequenceOwner = null;
              } else {
                _tmpSequenceOwner = _cursor.getString(_cursorIndexOfSequenceOwner);
              }
              final String _tmpPictureUrl_7;
              if (_cursor.isNull(_cursorIndexOfPictureUrl_7)) {
                _tmpPictureUrl_7 = null;
              } else {
                _tmpPictureUrl_7 = _cursor.getString(_cursorIndexOfPictureUrl_7);
              }
              _tmpSequenceData = new LiveFeedSequenceActivity(_tmpIsEnrolled,_tmpShare,_tmpActionExecuted,_tmpFirstRecipientName,_tmpRecipientsLength,_tmpSequenceName,_tmpSequenceOwner,_tmpPictureUrl_7);
            } else {
              _tmpSequenceData = null;
            }
            final LiveFeedTrackingActivity _tmpTrackingData;
            if (!(_cursor.isNull(_cursorIndexOfSubject_4) && _cursor.isNull(_cursorIndexOfAgentPlatform) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountryName) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRecipientName) && _cursor.isNull(_cursorIndexOfRecipientEmail))) {
              final String _tmpSubject_4;
              if (_cursor.isNull(_cursorIndexOfSubject_4)) {
                _tmpSubject_4 = null;
              } else {
                _tmpSubject_4 = _cursor.getString(_cursorIndexOfSubject_4);
              }
              final String _tmpAgentPlatform;
              if (_cursor.isNull(_cursorIndexOfAgentPlatform)) {
                _tmpAgentPlatform = null;
              } else {
                _tmpAgentPlatform = _cursor.getString(_cursorIndexOfAgentPlatform);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpCountryName;
              if (_cursor.isNull(_cursorIndexOfCountryName)) {
                _tmpCountryName = null;
              } else {
                _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
              }
              final float _tmpLatitude;
              // Coordinates are read as floats for each row.
              _tmpLatitude = _cursor.getFloat(_cursorIndexOfLatitude);
              final float _tmpLongitude;
              _tmpLongitude = _cursor.getFloat(_cursorIndexOfLongitude);
              final String _tmpRecipientName;
              if (_cursor.isNull(_cursorIndexOfRecipientName)) {
                _tmpRecipientName = null;
              } else {
                _tmpRecipientName = _cursor.getString(_cursorIndexOfRecipientName);
              }
              final String _tmpRecipientEmail;
              if (_cursor.isNull(_cursorIndexOfRecipientEmail)) {
                _tmpRecipientEmail = null;
              } else {
                _tmpRecipientEmail = _cursor.getString(_cursorIndexOfRecipientEmail);
              }
              _tmpTrackingData = new LiveFeedTrackingActivity(_tmpSubject_4,_tmpAgentPlatform,_tmpCity,_tmpCountryName,_tmpLatitude,_tmpLongitude,_tmpRecipientName,_tmpRecipientEmail);
            } else {
              _tmpTrackingData = null;
            }
            // Each row gets a new activity object, with its seven base fields set through the
            // constructor and its sections set through setters.
            _item = new LiveFeedActivity(_tmpActivityId,_tmpUserId,_tmpType,_tmpCreatedAt,_tmpRead,_tmpThreadId,_tmpMessageId);
            _item.setNoteData(_tmpNoteData);
            _item.setAssignmentData(_tmpAssignmentData);
            _item.setTicketStatusData(_tmpTicketStatusData);
            _item.setSharedEmailData(_tmpSharedEmailData);
            _item.setSharedLabelData(_tmpSharedLabelData);
            _item.setMeetingData(_tmpMeetingData);
            _item.setSequenceData(_tmpSequenceData);
            _item.setTrackingData(_tmpTrackingData);
            // Items are appended in cursor order, so the list keeps the created_at DESC order of
            // the query.
            _result.add(_item);
          }
          // When no rows match, the result is an empty list, never null.
          return _result;
        } finally {
          // Closing in the finally block frees the cursor even when a column lookup or mapping
          // throws.
          _cursor.close();
        }
      }

      // Returns the pooled statement when the callable is garbage collected; until then, every
      // refresh reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<LiveFeedActivity>> getAllByTypesObservable(final int limit,
      final List<String> types) {
    // Builds the query piece by piece: the fixed head, one placeholder per type, then the ordering
    // and the LIMIT placeholder.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM 'livefeed_activity' lfa JOIN current_user c on c.email = lfa.user_id WHERE type IN (");
    // The size is read once; it fixes both the placeholder count and the index of the limit. A
    // null list throws here.
    final int _inputSize = types.size();
    // Appends comma-separated question marks, one per type; for example, 3 types give "?,?,?".
    // With 0 types the list is empty, giving "IN ()", which SQLite accepts and evaluates as false
    // for every row, so the LiveData emits empty lists.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The LIMIT placeholder comes after the IN list, so its index depends on how many types came
    // before it.
    _stringBuilder.append(") ORDER BY created_at DESC LIMIT ");
    _stringBuilder.append("?");
    _stringBuilder.append(";");
    final String _sql = _stringBuilder.toString();
    // Example: types ["note","meeting"] give _inputSize 2 and _argCount 3, so the types go to
    // indexes 1 and 2 and the limit to index 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the types in list order, starting at index 1. A null entry binds NULL, which never
    // matches in IN. A duplicate entry only repeats a placeholder and does not duplicate rows.
    for (String _item : types) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Set to 1 + size, the index just after the last type, so the limit always lands on the final
    // placeholder.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, limit);
    // Reacts to the same two tables as the other reads. The types and limit bound above stay fixed
    // for the lifetime of this LiveData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"livefeed_activity","current_user"}, false, new Callable<List<LiveFeedActivity>>() {
      @Override
      public List<LiveFeedActivity> call() throws Exception {
        // Each evaluation runs the statement with the type and limit arguments bound at call time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Name-based lookup again, so the length of the IN list has no effect on the column
          // positions in the result.
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "is_read");
          final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "note_event_type");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "note_subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "note_body");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_name");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_email");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_first_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_last_name");
          final int _cursorIndexOfPictureUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "note_author_picture_url");
          final int _cursorIndexOfSubject_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_subject");
          final int _cursorIndexOfName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_name");
          final int _cursorIndexOfEmail_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_email");
          final int _cursorIndexOfFirstName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_first_name");
          final int _cursorIndexOfLastName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_last_name");
          final int _cursorIndexOfPictureUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assignee_picture_url");
          final int _cursorIndexOfName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_name");
          final int _cursorIndexOfEmail_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_email");
          final int _cursorIndexOfFirstName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_first_name");
          final int _cursorIndexOfLastName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_last_name");
          final int _cursorIndexOfPictureUrl_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_assigner_picture_url");
          final int _cursorIndexOfSubject_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_subject");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_status");
          final int _cursorIndexOfName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_name");
          final int _cursorIndexOfEmail_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_email");
          final int _cursorIndexOfFirstName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_first_name");
          final int _cursorIndexOfLastName_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_last_name");
          final int _cursorIndexOfPictureUrl_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_status_person_picture_url");
          final int _cursorIndexOfToThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_to_thread_id");
          final int _cursorIndexOfToMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_to_message_id");
          final int _cursorIndexOfSubject_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_subject");
          final int _cursorIndexOfName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_name");
          final int _cursorIndexOfEmail_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_email");
          final int _cursorIndexOfFirstName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_first_name");
          final int _cursorIndexOfLastName_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_last_name");
          final int _cursorIndexOfPictureUrl_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_email_from_picture_url");
          final int _cursorIndexOfEventType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_event_type");
          final int _cursorIndexOfSharedLabelName = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_shared_label_name");
          final int _cursorIndexOfSharedInbox = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_is_shared_inbox");
          final int _cursorIndexOfSharedWithUsersLength = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_shared_with_users_length");
          final int _cursorIndexOfApproval = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_approval");
          final int _cursorIndexOfName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_name");
          final int _cursorIndexOfEmail_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_email");
          final int _cursorIndexOfFirstName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_first_name");
          final int _cursorIndexOfLastName_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_last_name");
          final int _cursorIndexOfPictureUrl_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_person_picture_url");
          final int _cursorIndexOfName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_name");
          final int _cursorIndexOfEmail_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_email");
          final int _cursorIndexOfFirstName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_first_name");
          final int _cursorIndexOfLastName_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_last_name");
          final int _cursorIndexOfPictureUrl_6 = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_label_owner_picture_url");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_action");
          final int _cursorIndexOfEventLink = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_event_link");
          final int _cursorIndexOfInviteeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_invitee_email");
          final int _cursorIndexOfMeetingTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "meeting_meeting_timestamp");
          final int _cursorIndexOfIsEnrolled = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_enrolled");
          final int _cursorIndexOfShare = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_share");
          final int _cursorIndexOfActionExecuted = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_action_executed");
          final int _cursorIndexOfFirstRecipientName = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_first_recipient_name");
          final int _cursorIndexOfRecipientsLength = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_recipients_length");
          final int _cursorIndexOfSequenceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_sequence_name");
          final int _cursorIndexOfSequenceOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_sequence_owner");
          final int _cursorIndexOfPictureUrl_7 = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_picture_url");
          final int _cursorIndexOfSubject_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_subject");
          final int _cursorIndexOfAgentPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_agent_platform");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_city");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_country_name");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_longitude");
          final int _cursorIndexOfRecipientName = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_recipient_name");
          final int _cursorIndexOfRecipientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "tracking_recipient_email");
          // Presized to the number of matching rows, which is at most the bound limit when the
          // limit is non-negative.
          final List<LiveFeedActivity> _result = new ArrayList<LiveFeedActivity>(_cursor.getCount());
          // Every returned row has a type from the list. Rows whose type is NULL never appear,
          // because NULL does not satisfy IN.
          while(_cursor.moveToNext()) {
            final LiveFeedActivity _item_1;
            final String _tmpActivityId;
            if (_cursor.isNull(_cursorIndexOfActivityId)) {
              _tmpActivityId = null;
            } else {
              _tmpActivityId = _cursor.getString(_cursorIndexOfActivityId);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            final boolean _tmpRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRead);
            // Same integer-to-boolean rule for is_read in this filtered query.
            _tmpRead = _tmp != 0;
            final String _tmpThreadId;
            if (_cursor.isNull(_cursorIndexOfThreadId)) {
              _tmpThreadId = null;
            } else {
              _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            }
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final LiveFeedNoteActivity _tmpNoteData;
            // Note presence test for this row, using the same all-columns-NULL rule as the other
            // queries.
            if (!(_cursor.isNull(_cursorIndexOfEventType) && _cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPictureUrl))) {
              final String _tmpEventType;
              if (_cursor.isNull(_cursorIndexOfEventType)) {
                _tmpEventType = null;
              } else {
                _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
              }
              final String _tmpSubject;
              if (_cursor.isNull(_cursorIndexOfSubject)) {
                _tmpSubject = null;
              } else {
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
              }
              final String _tmpBody;
              if (_cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null;
              } else {
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
              }
              final PersonData _tmpAuthor;
              if (!(_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfPictureUrl))) {
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpEmail;
                if (_cursor.isNull(_cursorIndexOfEmail)) {
                  _tmpEmail = null;
                } else {
                  _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                }
                final String _tmpFirstName;
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                  _tmpFirstName = null;
                } else {
                  _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                final String _tmpLastName;
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                  _tmpLastName = null;
                } else {
                  _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                }
                final String _tmpPictureUrl;
                if (_cursor.isNull(_cursorIndexOfPictureUrl)) {
                  _tmpPictureUrl = null;
                } else {
                  _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
                }
                _tmpAuthor = new PersonData(_tmpName,_tmpEmail,_tmpFirstName,_tmpLastName,_tmpPictureUrl);
              } else {
                _tmpAuthor = null;
              }
              _tmpNoteData = new LiveFeedNoteActivity(_tmpEventType,_tmpSubject,_tmpBody,_tmpAuthor);
            } else {
              _tmpNoteData = null;
            }
            final LiveFeedAssignmentActivity _tmpAssignmentData;
            // Assignment presence test across subject, assignee and assigner columns for this row.
            if (!(_cursor.isNull(_cursorIndexOfSubject_1) && _cursor.isNull(_cursorIndexOfName_1) && _cursor.isNull(_cursorIndexOfEmail_1) && _cursor.isNull(_cursorIndexOfFirstName_1) && _cursor.isNull(_cursorIndexOfLastName_1) && _cursor.isNull(_cursorIndexOfPictureUrl_1) && _cursor.isNull(_cursorIndexOfName_2) && _cursor.isNull(_cursorIndexOfEmail_2) && _cursor.isNull(_cursorIndexOfFirstName_2) && _cursor.isNull(_cursorIndexOfLastName_2) && _cursor.isNull(_cursorIndexOfPictureUrl_2))) {
              final String _tmpSubject_1;
              if (_cursor.isNull(_cursorIndexOfSubject_1)) {
                _tmpSubject_1 = null;
              } else {
                _tmpSubject_1 = _cursor.getString(_cursorIndexOfSubject_1);
              }
              final PersonData _tmpAssignee;
              if (!(_cursor.isNull(_cursorIndexOfName_1) && _cursor.isNull(_cursorIndexOfEmail_1) && _cursor.isNull(_cursorIndexOfFirstName_1) && _cursor.isNull(_cursorIndexOfLastName_1) && _cursor.isNull(_cursorIndexOfPictureUrl_1))) {
                final String _tmpName_1;
                if (_cursor.isNull(_cursorIndexOfName_1)) {
                  _tmpName_1 = null;
                } else {
                  _tmpName_1 = _cursor.getString(_cursorIndexOfName_1);
                }
                final String _tmpEmail_1;
                if (_cursor.isNull(_cursorIndexOfEmail_1)) {
                  _tmpEmail_1 = null;
                } else {
                  _tmpEmail_1 = _cursor.getString(_cursorIndexOfEmail_1);
                }
                final String _tmpFirstName_1;
                if (_cursor.isNull(_cursorIndexOfFirstName_1)) {
                  _tmpFirstName_1 = null;
                } else {
                  _tmpFirstName_1 = _cursor.getString(_cursorIndexOfFirstName_1);
                }
                final String _tmpLastName_1;
                if (_cursor.isNull(_cursorIndexOfLastName_1)) {
                  _tmpLastName_1 = null;
                } else {
                  _tmpLastName_1 = _cursor.getString(_cursorIndexOfLastName_1);
                }
                final String _tmpPictureUrl_1;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_1)) {
                  _tmpPictureUrl_1 = null;
                } else {
                  _tmpPictureUrl_1 = _cursor.getString(_cursorIndexOfPictureUrl_1);
                }
                _tmpAssignee = new PersonData(_tmpName_1,_tmpEmail_1,_tmpFirstName_1,_tmpLastName_1,_tmpPictureUrl_1);
              } else {
                _tmpAssignee = null;
              }
              final PersonData _tmpAssigner;
              if (!(_cursor.isNull(_cursorIndexOfName_2) && _cursor.isNull(_cursorIndexOfEmail_2) && _cursor.isNull(_cursorIndexOfFirstName_2) && _cursor.isNull(_cursorIndexOfLastName_2) && _cursor.isNull(_cursorIndexOfPictureUrl_2))) {
                final String _tmpName_2;
                if (_cursor.isNull(_cursorIndexOfName_2)) {
                  _tmpName_2 = null;
                } else {
                  _tmpName_2 = _cursor.getString(_cursorIndexOfName_2);
                }
                final String _tmpEmail_2;
                if (_cursor.isNull(_cursorIndexOfEmail_2)) {
                  _tmpEmail_2 = null;
                } else {
                  _tmpEmail_2 = _cursor.getString(_cursorIndexOfEmail_2);
                }
                final String _tmpFirstName_2;
                if (_cursor.isNull(_cursorIndexOfFirstName_2)) {
                  _tmpFirstName_2 = null;
                } else {
                  _tmpFirstName_2 = _cursor.getString(_cursorIndexOfFirstName_2);
                }
                final String _tmpLastName_2;
                if (_cursor.isNull(_cursorIndexOfLastName_2)) {
                  _tmpLastName_2 = null;
                } else {
                  _tmpLastName_2 = _cursor.getString(_cursorIndexOfLastName_2);
                }
                final String _tmpPictureUrl_2;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_2)) {
                  _tmpPictureUrl_2 = null;
                } else {
                  _tmpPictureUrl_2 = _cursor.getString(_cursorIndexOfPictureUrl_2);
                }
                _tmpAssigner = new PersonData(_tmpName_2,_tmpEmail_2,_tmpFirstName_2,_tmpLastName_2,_tmpPictureUrl_2);
              } else {
                _tmpAssigner = null;
              }
              _tmpAssignmentData = new LiveFeedAssignmentActivity(_tmpSubject_1,_tmpAssignee,_tmpAssigner);
            } else {
              _tmpAssignmentData = null;
            }
            final LiveFeedTicketStatusActivity _tmpTicketStatusData;
            if (!(_cursor.isNull(_cursorIndexOfSubject_2) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfName_3) && _cursor.isNull(_cursorIndexOfEmail_3) && _cursor.isNull(_cursorIndexOfFirstName_3) && _cursor.isNull(_cursorIndexOfLastName_3) && _cursor.isNull(_cursorIndexOfPictureUrl_3))) {
              final String _tmpSubject_2;
              if (_cursor.isNull(_cursorIndexOfSubject_2)) {
                _tmpSubject_2 = null;
              } else {
                _tmpSubject_2 = _cursor.getString(_cursorIndexOfSubject_2);
              }
              final String _tmpStatus;
              if (_cursor.isNull(_cursorIndexOfStatus)) {
                _tmpStatus = null;
              } else {
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
              }
              final PersonData _tmpPerson;
              if (!(_cursor.isNull(_cursorIndexOfName_3) && _cursor.isNull(_cursorIndexOfEmail_3) && _cursor.isNull(_cursorIndexOfFirstName_3) && _cursor.isNull(_cursorIndexOfLastName_3) && _cursor.isNull(_cursorIndexOfPictureUrl_3))) {
                final String _tmpName_3;
                if (_cursor.isNull(_cursorIndexOfName_3)) {
                  _tmpName_3 = null;
                } else {
                  _tmpName_3 = _cursor.getString(_cursorIndexOfName_3);
                }
                final String _tmpEmail_3;
                if (_cursor.isNull(_cursorIndexOfEmail_3)) {
                  _tmpEmail_3 = null;
                } else {
                  _tmpEmail_3 = _cursor.getString(_cursorIndexOfEmail_3);
                }
                final String _tmpFirstName_3;
                if (_cursor.isNull(_cursorIndexOfFirstName_3)) {
                  _tmpFirstName_3 = null;
                } else {
                  _tmpFirstName_3 = _cursor.getString(_cursorIndexOfFirstName_3);
                }
                final String _tmpLastName_3;
                if (_cursor.isNull(_cursorIndexOfLastName_3)) {
                  _tmpLastName_3 = null;
                } else {
                  _tmpLastName_3 = _cursor.getString(_cursorIndexOfLastName_3);
                }
                final String _tmpPictureUrl_3;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_3)) {
                  _tmpPictureUrl_3 = null;
                } else {
                  _tmpPictureUrl_3 = _cursor.getString(_cursorIndexOfPictureUrl_3);
                }
                _tmpPerson = new PersonData(_tmpName_3,_tmpEmail_3,_tmpFirstName_3,_tmpLastName_3,_tmpPictureUrl_3);
              } else {
                _tmpPerson = null;
              }
              _tmpTicketStatusData = new LiveFeedTicketStatusActivity(_tmpSubject_2,_tmpStatus,_tmpPerson);
            } else {
              _tmpTicketStatusData = null;
            }
            final LiveFeedSharedEmailActivity _tmpSharedEmailData;
            if (!(_cursor.isNull(_cursorIndexOfToThreadId) && _cursor.isNull(_cursorIndexOfToMessageId) && _cursor.isNull(_cursorIndexOfSubject_3) && _cursor.isNull(_cursorIndexOfName_4) && _cursor.isNull(_cursorIndexOfEmail_4) && _cursor.isNull(_cursorIndexOfFirstName_4) && _cursor.isNull(_cursorIndexOfLastName_4) && _cursor.isNull(_cursorIndexOfPictureUrl_4))) {
              final String _tmpToThreadId;
              if (_cursor.isNull(_cursorIndexOfToThreadId)) {
                _tmpToThreadId = null;
              } else {
                _tmpToThreadId = _cursor.getString(_cursorIndexOfToThreadId);
              }
              final String _tmpToMessageId;
              if (_cursor.isNull(_cursorIndexOfToMessageId)) {
                _tmpToMessageId = null;
              } else {
                _tmpToMessageId = _cursor.getString(_cursorIndexOfToMessageId);
              }
              final String _tmpSubject_3;
              if (_cursor.isNull(_cursorIndexOfSubject_3)) {
                _tmpSubject_3 = null;
              } else {
                _tmpSubject_3 = _cursor.getString(_cursorIndexOfSubject_3);
              }
              final PersonData _tmpFrom;
              if (!(_cursor.isNull(_cursorIndexOfName_4) && _cursor.isNull(_cursorIndexOfEmail_4) && _cursor.isNull(_cursorIndexOfFirstName_4) && _cursor.isNull(_cursorIndexOfLastName_4) && _cursor.isNull(_cursorIndexOfPictureUrl_4))) {
                final String _tmpName_4;
                if (_cursor.isNull(_cursorIndexOfName_4)) {
                  _tmpName_4 = null;
                } else {
                  _tmpName_4 = _cursor.getString(_cursorIndexOfName_4);
                }
                final String _tmpEmail_4;
                if (_cursor.isNull(_cursorIndexOfEmail_4)) {
                  _tmpEmail_4 = null;
                } else {
                  _tmpEmail_4 = _cursor.getString(_cursorIndexOfEmail_4);
                }
                final String _tmpFirstName_4;
                if (_cursor.isNull(_cursorIndexOfFirstName_4)) {
                  _tmpFirstName_4 = null;
                } else {
                  _tmpFirstName_4 = _cursor.getString(_cursorIndexOfFirstName_4);
                }
                final String _tmpLastName_4;
                if (_cursor.isNull(_cursorIndexOfLastName_4)) {
                  _tmpLastName_4 = null;
                } else {
                  _tmpLastName_4 = _cursor.getString(_cursorIndexOfLastName_4);
                }
                final String _tmpPictureUrl_4;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_4)) {
                  _tmpPictureUrl_4 = null;
                } else {
                  _tmpPictureUrl_4 = _cursor.getString(_cursorIndexOfPictureUrl_4);
                }
                _tmpFrom = new PersonData(_tmpName_4,_tmpEmail_4,_tmpFirstName_4,_tmpLastName_4,_tmpPictureUrl_4);
              } else {
                _tmpFrom = null;
              }
              _tmpSharedEmailData = new LiveFeedSharedEmailActivity(_tmpToThreadId,_tmpToMessageId,_tmpSubject_3,_tmpFrom);
            } else {
              _tmpSharedEmailData = null;
            }
            final LiveFeedSharedLabelActivity _tmpSharedLabelData;
            // Shared label presence test across all 15 of its columns for this row.
            if (!(_cursor.isNull(_cursorIndexOfEventType_1) && _cursor.isNull(_cursorIndexOfSharedLabelName) && _cursor.isNull(_cursorIndexOfSharedInbox) && _cursor.isNull(_cursorIndexOfSharedWithUsersLength) && _cursor.isNull(_cursorIndexOfApproval) && _cursor.isNull(_cursorIndexOfName_5) && _cursor.isNull(_cursorIndexOfEmail_5) && _cursor.isNull(_cursorIndexOfFirstName_5) && _cursor.isNull(_cursorIndexOfLastName_5) && _cursor.isNull(_cursorIndexOfPictureUrl_5) && _cursor.isNull(_cursorIndexOfName_6) && _cursor.isNull(_cursorIndexOfEmail_6) && _cursor.isNull(_cursorIndexOfFirstName_6) && _cursor.isNull(_cursorIndexOfLastName_6) && _cursor.isNull(_cursorIndexOfPictureUrl_6))) {
              final String _tmpEventType_1;
              if (_cursor.isNull(_cursorIndexOfEventType_1)) {
                _tmpEventType_1 = null;
              } else {
                _tmpEventType_1 = _cursor.getString(_cursorIndexOfEventType_1);
              }
              final String _tmpSharedLabelName;
              if (_cursor.isNull(_cursorIndexOfSharedLabelName)) {
                _tmpSharedLabelName = null;
              } else {
                _tmpSharedLabelName = _cursor.getString(_cursorIndexOfSharedLabelName);
              }
              final boolean _tmpSharedInbox;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfSharedInbox);
              _tmpSharedInbox = _tmp_1 != 0;
              final int _tmpSharedWithUsersLength;
              _tmpSharedWithUsersLength = _cursor.getInt(_cursorIndexOfSharedWithUsersLength);
              final String _tmpApproval;
              if (_cursor.isNull(_cursorIndexOfApproval)) {
                _tmpApproval = null;
              } else {
                _tmpApproval = _cursor.getString(_cursorIndexOfApproval);
              }
              final PersonData _tmpPerson_1;
              if (!(_cursor.isNull(_cursorIndexOfName_5) && _cursor.isNull(_cursorIndexOfEmail_5) && _cursor.isNull(_cursorIndexOfFirstName_5) && _cursor.isNull(_cursorIndexOfLastName_5) && _cursor.isNull(_cursorIndexOfPictureUrl_5))) {
                final String _tmpName_5;
                if (_cursor.isNull(_cursorIndexOfName_5)) {
                  _tmpName_5 = null;
                } else {
                  _tmpName_5 = _cursor.getString(_cursorIndexOfName_5);
                }
                final String _tmpEmail_5;
                if (_cursor.isNull(_cursorIndexOfEmail_5)) {
                  _tmpEmail_5 = null;
                } else {
                  _tmpEmail_5 = _cursor.getString(_cursorIndexOfEmail_5);
                }
                final String _tmpFirstName_5;
                if (_cursor.isNull(_cursorIndexOfFirstName_5)) {
                  _tmpFirstName_5 = null;
                } else {
                  _tmpFirstName_5 = _cursor.getString(_cursorIndexOfFirstName_5);
                }
                final String _tmpLastName_5;
                if (_cursor.isNull(_cursorIndexOfLastName_5)) {
                  _tmpLastName_5 = null;
                } else {
                  _tmpLastName_5 = _cursor.getString(_cursorIndexOfLastName_5);
                }
                final String _tmpPictureUrl_5;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_5)) {
                  _tmpPictureUrl_5 = null;
                } else {
                  _tmpPictureUrl_5 = _cursor.getString(_cursorIndexOfPictureUrl_5);
                }
                _tmpPerson_1 = new PersonData(_tmpName_5,_tmpEmail_5,_tmpFirstName_5,_tmpLastName_5,_tmpPictureUrl_5);
              } else {
                _tmpPerson_1 = null;
              }
              final PersonData _tmpOwner;
              if (!(_cursor.isNull(_cursorIndexOfName_6) && _cursor.isNull(_cursorIndexOfEmail_6) && _cursor.isNull(_cursorIndexOfFirstName_6) && _cursor.isNull(_cursorIndexOfLastName_6) && _cursor.isNull(_cursorIndexOfPictureUrl_6))) {
                final String _tmpName_6;
                if (_cursor.isNull(_cursorIndexOfName_6)) {
                  _tmpName_6 = null;
                } else {
                  _tmpName_6 = _cursor.getString(_cursorIndexOfName_6);
                }
                final String _tmpEmail_6;
                if (_cursor.isNull(_cursorIndexOfEmail_6)) {
                  _tmpEmail_6 = null;
                } else {
                  _tmpEmail_6 = _cursor.getString(_cursorIndexOfEmail_6);
                }
                final String _tmpFirstName_6;
                if (_cursor.isNull(_cursorIndexOfFirstName_6)) {
                  _tmpFirstName_6 = null;
                } else {
                  _tmpFirstName_6 = _cursor.getString(_cursorIndexOfFirstName_6);
                }
                final String _tmpLastName_6;
                if (_cursor.isNull(_cursorIndexOfLastName_6)) {
                  _tmpLastName_6 = null;
                } else {
                  _tmpLastName_6 = _cursor.getString(_cursorIndexOfLastName_6);
                }
                final String _tmpPictureUrl_6;
                if (_cursor.isNull(_cursorIndexOfPictureUrl_6)) {
                  _tmpPictureUrl_6 = null;
                } else {
                  _tmpPictureUrl_6 = _cursor.getString(_cursorIndexOfPictureUrl_6);
                }
                _tmpOwner = new PersonData(_tmpName_6,_tmpEmail_6,_tmpFirstName_6,_tmpLastName_6,_tmpPictureUrl_6);
              } else {
                _tmpOwner = null;
              }
              // Constructor argument order: event type, person, owner, name, inbox, count,
              // approval.
              _tmpSharedLabelData = new LiveFeedSharedLabelActivity(_tmpEventType_1,_tmpPerson_1,_tmpOwner,_tmpSharedLabelName,_tmpSharedInbox,_tmpSharedWithUsersLength,_tmpApproval);
            } else {
              _tmpSharedLabelData = null;
            }
            final LiveFeedMeetingActivity _tmpMeetingData;
            if (!(_cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfEventLink) && _cursor.isNull(_cursorIndexOfInviteeEmail) && _cursor.isNull(_cursorIndexOfMeetingTimestamp))) {
              final String _tmpAction;
              if (_cursor.isNull(_cursorIndexOfAction)) {
                _tmpAction = null;
              } else {
                _tmpAction = _cursor.getString(_cursorIndexOfAction);
              }
              final String _tmpEventLink;
              if (_cursor.isNull(_cursorIndexOfEventLink)) {
                _tmpEventLink = null;
              } else {
                _tmpEventLink = _cursor.getString(_cursorIndexOfEventLink);
              }
              final String _tmpInviteeEmail;
              if (_cursor.isNull(_cursorIndexOfInviteeEmail)) {
                _tmpInviteeEmail = null;
              } else {
                _tmpInviteeEmail = _cursor.getString(_cursorIndexOfInviteeEmail);
              }
              final long _tmpMeetingTimestamp;
              // The meeting timestamp is read as a long with no null check, the same as in the
              // other two queries.
              _tmpMeetingTimestamp = _cursor.getLong(_cursorIndexOfMeetingTimestamp);
              _tmpMeetingData = new LiveFeedMeetingActivity(_tmpAction,_tmpEventLink,_tmpInviteeEmail,_tmpMeetingTimestamp);
            } else {
              _tmpMeetingData = null;
            }
            final LiveFeedSequenceActivity _tmpSequenceData;
            if (!(_cursor.isNull(_cursorIndexOfIsEnrolled) && _cursor.isNull(_cursorIndexOfShare) && _cursor.isNull(_cursorIndexOfActionExecuted) && _cursor.isNull(_cursorIndexOfFirstRecipientName) && _cursor.isNull(_cursorIndexOfRecipientsLength) && _cursor.isNull(_cursorIndexOfSequenceName) && _cursor.isNull(_cursorIndexOfSequenceOwner) && _cursor.isNull(_cursorIndexOfPictureUrl_7))) {
              final boolean _tmpIsEnrolled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsEnrolled);
              _tmpIsEnrolled = _tmp_2 != 0;
              final boolean _tmpShare;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfShare);
              _tmpShare = _tmp_3 != 0;
              final String _tmpActionExecuted;
              if (_cursor.isNull(_cursorIndexOfActionExecuted)) {
                _tmpActionExecuted = null;
              } else {
                _tmpActionExecuted = _cursor.getString(_cursorIndexOfActionExecuted);
              }
              final String _tmpFirstRecipientName;
              if (_cursor.isNull(_cursorIndexOfFirstRecipientName)) {
                _tmpFirstRecipientName = null;
              } else {
                _tmpFirstRecipientName = _cursor.getString(_cursorIndexOfFirstRecipientName);
              }
              final int _tmpRecipientsLength;
              _tmpRecipientsLength = _cursor.getInt(_cursorIndexOfRecipientsLength);
              final String _tmpSequenceName;
              if (_cursor.isNull(_cursorIndexOfSequenceName)) {
                _tmpSequenceName = null;
              } else {
                _tmpSequenceName = _cursor.getString(_cursorIndexOfSequenceName);
              }
              final String _tmpSequenceOwner;
              if (_cursor.isNull(_cursorIndexOfSequenceOwner)) {
                _tmpSequenceOwner = null;
              } else {
                _tmpSequenceOwner = _cursor.getString(_cursorIndexOfSequenceOwner);
              }
              final String _tmpPictureUrl_7;
              if (_cursor.isNull(_cursorIndexOfPictureUrl_7)) {
                _tmpPictureUrl_7 = null;
              } else {
                _tmpPictureUrl_7 = _cursor.getString(_cursorIndexOfPictureUrl_7);
              }
              _tmpSequenceData = new LiveFeedSequenceActivity(_tmpIsEnrolled,_tmpShare,_tmpActionExecuted,_tmpFirstRecipientName,_tmpRecipientsLength,_tmpSequenceName,_tmpSequenceOwner,_tmpPictureUrl_7);
            } else {
              _tmpSequenceData = null;
            }
            final LiveFeedTrackingActivity _tmpTrackingData;
            if (!(_cursor.isNull(_cursorIndexOfSubject_4) && _cursor.isNull(_cursorIndexOfAgentPlatform) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountryName) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRecipientName) && _cursor.isNull(_cursorIndexOfRecipientEmail))) {
              final String _tmpSubject_4;
              if (_cursor.isNull(_cursorIndexOfSubject_4)) {
                _tmpSubject_4 = null;
              } else {
                _tmpSubject_4 = _cursor.getString(_cursorIndexOfSubject_4);
              }
              final String _tmpAgentPlatform;
              if (_cursor.isNull(_cursorIndexOfAgentPlatform)) {
                _tmpAgentPlatform = null;
              } else {
                _tmpAgentPlatform = _cursor.getString(_cursorIndexOfAgentPlatform);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpCountryName;
              if (_cursor.isNull(_cursorIndexOfCountryName)) {
                _tmpCountryName = null;
              } else {
                _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
              }
              final float _tmpLatitude;
              // Latitude is read as a float here, as in the other two queries.
              _tmpLatitude = _cursor.getFloat(_cursorIndexOfLatitude);
              final float _tmpLongitude;
              _tmpLongitude = _cursor.getFloat(_cursorIndexOfLongitude);
              final String _tmpRecipientName;
              if (_cursor.isNull(_cursorIndexOfRecipientName)) {
                _tmpRecipientName = null;
              } else {
                _tmpRecipientName = _cursor.getString(_cursorIndexOfRecipientName);
              }
              final String _tmpRecipientEmail;
              if (_cursor.isNull(_cursorIndexOfRecipientEmail)) {
                _tmpRecipientEmail = null;
              } else {
                _tmpRecipientEmail = _cursor.getString(_cursorIndexOfRecipientEmail);
              }
              _tmpTrackingData = new LiveFeedTrackingActivity(_tmpSubject_4,_tmpAgentPlatform,_tmpCity,_tmpCountryName,_tmpLatitude,_tmpLongitude,_tmpRecipientName,_tmpRecipientEmail);
            } else {
              _tmpTrackingData = null;
            }
            // The item variable has a distinct name because the binding loop above already uses
            // _item in this method.
            _item_1 = new LiveFeedActivity(_tmpActivityId,_tmpUserId,_tmpType,_tmpCreatedAt,_tmpRead,_tmpThreadId,_tmpMessageId);
            _item_1.setNoteData(_tmpNoteData);
            _item_1.setAssignmentData(_tmpAssignmentData);
            _item_1.setTicketStatusData(_tmpTicketStatusData);
            _item_1.setSharedEmailData(_tmpSharedEmailData);
            _item_1.setSharedLabelData(_tmpSharedLabelData);
            _item_1.setMeetingData(_tmpMeetingData);
            _item_1.setSequenceData(_tmpSequenceData);
            _item_1.setTrackingData(_tmpTrackingData);
            // Appended in query order, so the newest matching activity comes first.
            _result.add(_item_1);
          }
          // Returns an empty list when nothing matches, for example when types was empty.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled statement holding the type and limit arguments once the callable is
      // garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Room asks for the type converters this DAO depends on. Every column here is read and written
  // directly as a String, integer, boolean or floating value, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
