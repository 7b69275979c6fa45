/*
 * Persists and reads draft messages in the SQLite table `draft` through Room, turning each Draft
 * into a 24-column row and back. Writes go through one insertion adapter and one reusable delete
 * statement, each executed inside an explicit transaction through Room's coroutine support. Reads
 * run `SELECT` queries, map the first matching row back into a Draft by constructing it from eight
 * columns and filling the other sixteen through setters, and return null when no row matches.
 * Person, list, attachment, label, time, tracker and variable fields are stored as strings by the
 * three converter fields, so each value written by an encoder must be read back with its matching
 * decoder. One lookup is exposed as LiveData that re-queries whenever the `draft` table changes;
 * the others are suspend calls that query once.
 */
package com.teltador.app.database.dao.compose;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.teltador.app.apis.model.Person;
import com.teltador.app.apis.model.compose.Draft;
import com.teltador.app.database.typeConverters.Converters;
import com.teltador.app.database.typeConverters.DraftConverters;
import com.teltador.app.database.typeConverters.MessageConverters;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements DraftDao against the RoomDatabase passed to the constructor. All methods share the
 * same database, statement and converter instances, and every field is final and set once.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DraftDao_Impl implements DraftDao {
  // Database that every statement, transaction and invalidation-tracker call goes through; the
  // adapter and delete statement below are bound to it.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE statement for one Draft; its bind order must stay
  // aligned with the column list in its query.
  private final EntityInsertionAdapter<Draft> __insertionAdapterOfDraft;

  // Converts the sender, recipient lists, tracker settings, schedule and follow-up times and
  // sequence variables to and from strings. For every value it encodes in bind, the read paths
  // call the inverse method.
  private final DraftConverters __draftConverters = new DraftConverters();

  // Used only for the attachments column, in both directions.
  private final MessageConverters __messageConverters = new MessageConverters();

  private final Converters __converters = new Converters();

  // Reusable DELETE statement; each use must acquire it before binding and release it afterwards
  // so later calls can use it again.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Creates the adapter and the delete statement once per DAO instance; their SQL is only prepared
  // when a statement is first acquired.
  public DraftDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDraft = new EntityInsertionAdapter<Draft>(__db) {
      @Override
      public String createQuery() {
        // Lists 24 columns with 24 placeholders, and placeholder n receives the value bound at
        // index n in bind. Adding a column therefore means adding it here, adding a `?`, and
        // binding it at the matching index. OR REPLACE means a row that collides on a primary or
        // unique key is replaced instead of the insert failing, so saving a draft whose key
        // already exists overwrites the stored row.
        return "INSERT OR REPLACE INTO `draft` (`user_id`,`from`,`subject`,`to`,`cc`,`bcc`,`message_html`,`uuid`,`draft_id`,`thread_id`,`message_id`,`attachments`,`in_reply_to`,`references`,`is_send`,`is_discarded`,`is_tracked`,`tracker_builder`,`send_and_label_as`,`schedule_time`,`follow_up_time`,`template_id`,`sequence_id`,`variable_filled_in_sequence`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 24 from the draft's getters in column order. Each nullable value
      // is bound with bindNull rather than bindString, because bindString does not accept null.
      @Override
      public void bind(SupportSQLiteStatement stmt, Draft value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        final String _tmp;
        // A null result from the converter is stored as NULL in column 2, and on read that NULL is
        // handed to stringToPerson as null.
        _tmp = __draftConverters.personToString(value.getFrom());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getSubject() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSubject());
        }
        final String _tmp_1;
        // To, cc and bcc all use the same personsToString encoding, so changing that encoding
        // affects columns 4, 5 and 6 together, as well as the matching stringToPersons reads.
        _tmp_1 = __draftConverters.personsToString(value.getTo());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __draftConverters.personsToString(value.getCc());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __draftConverters.personsToString(value.getBcc());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        if (value.getMessageHtml() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMessageHtml());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUuid());
        }
        if (value.getDraftId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDraftId());
        }
        if (value.getThreadId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getThreadId());
        }
        if (value.getMessageId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMessageId());
        }
        final String _tmp_4;
        // Attachments are encoded by MessageConverters, not DraftConverters, and the read paths
        // decode them with stringToAttachments from the same object.
        _tmp_4 = __messageConverters.attachmentsToString(value.getAttachments());
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        if (value.getInReplyTo() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getInReplyTo());
        }
        if (value.getReferences() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getReferences());
        }
        final int _tmp_5;
        // Booleans are stored as integers, with true binding 1 and false binding 0. A sent, not
        // discarded, untracked draft therefore writes 1, 0 and 0 into columns 15, 16 and 17. These
        // three columns are never bound as NULL.
        _tmp_5 = value.isSend() ? 1 : 0;
        stmt.bindLong(15, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isDiscarded() ? 1 : 0;
        stmt.bindLong(16, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isTracked() ? 1 : 0;
        stmt.bindLong(17, _tmp_7);
        final String _tmp_8;
        _tmp_8 = __draftConverters.trackerBuilderToString(value.getTrackerBuilder());
        if (_tmp_8 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_8);
        }
        final String _tmp_9;
        // send_and_label_as is the only column encoded by the Converters field, and it must be
        // decoded with stringToLabelIds from that same object.
        _tmp_9 = __converters.labelIdsToString(value.getSendAndLabelAs());
        if (_tmp_9 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_9);
        }
        final String _tmp_10;
        // Schedule time and follow-up time share one encoder, so columns 20 and 21 hold strings in
        // the same format.
        _tmp_10 = __draftConverters.timePickedToString(value.getScheduleTime());
        if (_tmp_10 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_10);
        }
        final String _tmp_11;
        _tmp_11 = __draftConverters.timePickedToString(value.getFollowUpTime());
        if (_tmp_11 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_11);
        }
        if (value.getTemplateId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getTemplateId());
        }
        if (value.getSequenceId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getSequenceId());
        }
        final String _tmp_12;
        // This is the last placeholder. Index 24 must equal the number of `?` in createQuery,
        // because binding past the placeholder count throws.
        _tmp_12 = __draftConverters.variablesFilledToString(value.getVariableFilledInSequence());
        if (_tmp_12 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_12);
        }
      }
    };
    // Shared delete statement whose SQL text is built once and reused across delete calls.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both conditions must match, so a uuid stored under another user_id is left untouched. In
        // SQL, `= NULL` is never true, so a null userId or uuid deletes nothing.
        final String _query = "DELETE FROM draft WHERE user_id = ? AND uuid = ?";
        return _query;
      }
    };
  }

  // Saves one draft. The Object return type and the Continuation parameter are how a Kotlin
  // suspend function appears from Java. CoroutinesRoom.execute runs the callable and resumes the
  // coroutine with its result, and the `true` flag marks the work as a write transaction.
  @Override
  public Object insert(final Draft draft, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the insert atomic. setTransactionSuccessful is reached
        // only if insert returns normally. endTransaction in finally commits in that case, or
        // rolls back when insert threw, and the exception then propagates to the coroutine.
        __db.beginTransaction();
        try {
          // Binds the draft through the adapter's bind method and executes the INSERT OR REPLACE;
          // the adapter acquires and releases its own statement.
          __insertionAdapterOfDraft.insert(draft);
          __db.setTransactionSuccessful();
          // Unit is the Kotlin result of a suspend function that returns no value.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the draft identified by both the user and the uuid, in a transaction on the same
  // coroutine path as insert.
  @Override
  public Object delete(final String userId, final String uuid,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquire hands out the shared statement, or a new one if the shared statement is already
        // in use. Each acquire must be paired with the release in the finally below.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        // Placeholder 1 is user_id and placeholder 2 is uuid, in the order they appear in the
        // DELETE text.
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        _argIndex = 2;
        if (uuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, uuid);
        }
        // Binding happens before the transaction starts; only the execution of the delete runs
        // inside it.
        __db.beginTransaction();
        try {
          // The count of deleted rows is not used, and zero rows (no match) is not treated as an
          // error.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Release runs after the transaction ends, even when the delete throws, so the statement
          // goes back for reuse on every path.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns LiveData for the draft with this uuid across all users, since no user_id condition is
  // applied. The query is bound once here. Each time Room's invalidation tracker reports a write
  // to the `draft` table while the LiveData is active, the callable re-runs that query.
  @Override
  public LiveData<Draft> getByUuidObservable(final String uuid) {
    final String _sql = "SELECT * FROM draft WHERE uuid = ?";
    // Acquires a pooled query object with room for one argument. It lives as long as the LiveData,
    // not just for a single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uuid binds NULL, and `uuid = NULL` never matches, so the LiveData then receives null.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // Observes only the `draft` table, so writes to other tables never trigger a re-query. The
    // false flag means each run is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"draft"}, false, new Callable<Draft>() {
      @Override
      public Draft call() throws Exception {
        // Runs on every invalidation with the same bound statement, opening a fresh cursor and
        // closing it each time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so their position in `SELECT *` does not matter. A
          // renamed or missing column, however, throws here before any row is read.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "to");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfBcc = CursorUtil.getColumnIndexOrThrow(_cursor, "bcc");
          final int _cursorIndexOfMessageHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "message_html");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfDraftId = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_id");
          final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          final int _cursorIndexOfInReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "in_reply_to");
          final int _cursorIndexOfReferences = CursorUtil.getColumnIndexOrThrow(_cursor, "references");
          final int _cursorIndexOfIsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "is_send");
          final int _cursorIndexOfIsDiscarded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_discarded");
          final int _cursorIndexOfIsTracked = CursorUtil.getColumnIndexOrThrow(_cursor, "is_tracked");
          final int _cursorIndexOfTrackerBuilder = CursorUtil.getColumnIndexOrThrow(_cursor, "tracker_builder");
          final int _cursorIndexOfSendAndLabelAs = CursorUtil.getColumnIndexOrThrow(_cursor, "send_and_label_as");
          final int _cursorIndexOfScheduleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_time");
          final int _cursorIndexOfFollowUpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "follow_up_time");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfVariableFilledInSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "variable_filled_in_sequence");
          final Draft _result;
          // Only the first row is used. If several drafts share a uuid the rest are ignored, and
          // when none match the result is null.
          if(_cursor.moveToFirst()) {
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final Person _tmpFrom;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFrom)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFrom);
            }
            // stringToPerson receives null when the column is NULL; what it returns for null is
            // decided by DraftConverters.
            _tmpFrom = __draftConverters.stringToPerson(_tmp);
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final List<Person> _tmpTo;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTo)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTo);
            }
            _tmpTo = __draftConverters.stringToPersons(_tmp_1);
            final List<Person> _tmpCc;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCc);
            }
            _tmpCc = __draftConverters.stringToPersons(_tmp_2);
            final List<Person> _tmpBcc;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfBcc)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfBcc);
            }
            _tmpBcc = __draftConverters.stringToPersons(_tmp_3);
            final String _tmpMessageHtml;
            if (_cursor.isNull(_cursorIndexOfMessageHtml)) {
              _tmpMessageHtml = null;
            } else {
              _tmpMessageHtml = _cursor.getString(_cursorIndexOfMessageHtml);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            // The first eight columns go through the Draft constructor in this order: user_id,
            // from, subject, to, cc, bcc, message_html, uuid. All remaining columns are applied
            // afterwards through setters, so reordering the constructor's parameters requires
            // changing this call.
            _result = new Draft(_tmpUserId,_tmpFrom,_tmpSubject,_tmpTo,_tmpCc,_tmpBcc,_tmpMessageHtml,_tmpUuid);
            final String _tmpDraftId;
            if (_cursor.isNull(_cursorIndexOfDraftId)) {
              _tmpDraftId = null;
            } else {
              _tmpDraftId = _cursor.getString(_cursorIndexOfDraftId);
            }
            _result.setDraftId(_tmpDraftId);
            final String _tmpThreadId;
            if (_cursor.isNull(_cursorIndexOfThreadId)) {
              _tmpThreadId = null;
            } else {
              _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            }
            _result.setThreadId(_tmpThreadId);
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            _result.setMessageId(_tmpMessageId);
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfAttachments);
            }
            // Decodes with MessageConverters, mirroring the attachmentsToString call used when
            // binding column 12.
            _result.setAttachments(__messageConverters.stringToAttachments(_tmp_4));
            final String _tmpInReplyTo;
            if (_cursor.isNull(_cursorIndexOfInReplyTo)) {
              _tmpInReplyTo = null;
            } else {
              _tmpInReplyTo = _cursor.getString(_cursorIndexOfInReplyTo);
            }
            _result.setInReplyTo(_tmpInReplyTo);
            final String _tmpReferences;
            if (_cursor.isNull(_cursorIndexOfReferences)) {
              _tmpReferences = null;
            } else {
              _tmpReferences = _cursor.getString(_cursorIndexOfReferences);
            }
            _result.setReferences(_tmpReferences);
            final boolean _tmpIsSend;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsSend);
            // Any nonzero integer becomes true, so a stored 1 reads as true and 0 reads as false,
            // mirroring the 1/0 written at bind time.
            _tmpIsSend = _tmp_5 != 0;
            _result.setSend(_tmpIsSend);
            final boolean _tmpIsDiscarded;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsDiscarded);
            _tmpIsDiscarded = _tmp_6 != 0;
            _result.setDiscarded(_tmpIsDiscarded);
            final boolean _tmpIsTracked;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsTracked);
            _tmpIsTracked = _tmp_7 != 0;
            _result.setTracked(_tmpIsTracked);
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfTrackerBuilder)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfTrackerBuilder);
            }
            // Each remaining encoded column is decoded by the inverse of its bind-time encoder.
            // The tracker builder is decoded here, the label ids come from Converters, and both
            // time values and the sequence variables come from DraftConverters.
            _result.setTrackerBuilder(__draftConverters.stringToTrackerBuilder(_tmp_8));
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfSendAndLabelAs)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfSendAndLabelAs);
            }
            _result.setSendAndLabelAs(__converters.stringToLabelIds(_tmp_9));
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfScheduleTime)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfScheduleTime);
            }
            _result.setScheduleTime(__draftConverters.stringToTimePicked(_tmp_10));
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfFollowUpTime)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfFollowUpTime);
            }
            _result.setFollowUpTime(__draftConverters.stringToTimePicked(_tmp_11));
            final String _tmpTemplateId;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplateId = null;
            } else {
              _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            }
            _result.setTemplateId(_tmpTemplateId);
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            _result.setSequenceId(_tmpSequenceId);
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfVariableFilledInSequence)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfVariableFilledInSequence);
            }
            _result.setVariableFilledInSequence(__draftConverters.stringToVariablesFilled(_tmp_12));
          } else {
            // With no matching row the callable returns null, and that null becomes the LiveData's
            // value.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed on every run, including when a column lookup or converter throws.
          // The bound statement stays usable for the next run.
          _cursor.close();
        }
      }

      // Releases the pooled query only when this callable is garbage-collected, because the
      // LiveData may re-run it any number of times before then. Releasing after one run would
      // return the query to the pool while later runs still use it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot suspend lookup by uuid with the same row mapping as getByUuidObservable, also without
  // any user filter; it returns null when no row matches.
  @Override
  public Object getByUuid(final String uuid, final Continuation<? super Draft> $completion) {
    // Same SQL as the observable lookup, but here the query object is released after one run
    // instead of on finalization.
    final String _sql = "SELECT * FROM draft WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // A new signal is created for each call and passed to CoroutinesRoom.execute with the
    // callable, tying this read to the coroutine's cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means the read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Draft>() {
      @Override
      public Draft call() throws Exception {
        // Opens the cursor synchronously inside the callable; at most one row is read from it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "to");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfBcc = CursorUtil.getColumnIndexOrThrow(_cursor, "bcc");
          final int _cursorIndexOfMessageHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "message_html");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfDraftId = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_id");
          final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          final int _cursorIndexOfInReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "in_reply_to");
          final int _cursorIndexOfReferences = CursorUtil.getColumnIndexOrThrow(_cursor, "references");
          final int _cursorIndexOfIsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "is_send");
          final int _cursorIndexOfIsDiscarded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_discarded");
          final int _cursorIndexOfIsTracked = CursorUtil.getColumnIndexOrThrow(_cursor, "is_tracked");
          final int _cursorIndexOfTrackerBuilder = CursorUtil.getColumnIndexOrThrow(_cursor, "tracker_builder");
          final int _cursorIndexOfSendAndLabelAs = CursorUtil.getColumnIndexOrThrow(_cursor, "send_and_label_as");
          final int _cursorIndexOfScheduleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_time");
          final int _cursorIndexOfFollowUpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "follow_up_time");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfVariableFilledInSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "variable_filled_in_sequence");
          final Draft _result;
          // Only the first matching row is mapped, and an empty result yields null.
          if(_cursor.moveToFirst()) {
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final Person _tmpFrom;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFrom)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFrom);
            }
            _tmpFrom = __draftConverters.stringToPerson(_tmp);
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final List<Person> _tmpTo;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTo)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTo);
            }
            _tmpTo = __draftConverters.stringToPersons(_tmp_1);
            final List<Person> _tmpCc;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCc);
            }
            _tmpCc = __draftConverters.stringToPersons(_tmp_2);
            final List<Person> _tmpBcc;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfBcc)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfBcc);
            }
            _tmpBcc = __draftConverters.stringToPersons(_tmp_3);
            final String _tmpMessageHtml;
            if (_cursor.isNull(_cursorIndexOfMessageHtml)) {
              _tmpMessageHtml = null;
            } else {
              _tmpMessageHtml = _cursor.getString(_cursorIndexOfMessageHtml);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            // Uses the same constructor order as the observable path: eight columns go in here and
            // the other sixteen through the setters below.
            _result = new Draft(_tmpUserId,_tmpFrom,_tmpSubject,_tmpTo,_tmpCc,_tmpBcc,_tmpMessageHtml,_tmpUuid);
            final String _tmpDraftId;
            if (_cursor.isNull(_cursorIndexOfDraftId)) {
              _tmpDraftId = null;
            } else {
              _tmpDraftId = _cursor.getString(_cursorIndexOfDraftId);
            }
            _result.setDraftId(_tmpDraftId);
            final String _tmpThreadId;
            if (_cursor.isNull(_cursorIndexOfThreadId)) {
              _tmpThreadId = null;
            } else {
              _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            }
            _result.setThreadId(_tmpThreadId);
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            _result.setMessageId(_tmpMessageId);
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfAttachments);
            }
            _result.setAttachments(__messageConverters.stringToAttachments(_tmp_4));
            final String _tmpInReplyTo;
            if (_cursor.isNull(_cursorIndexOfInReplyTo)) {
              _tmpInReplyTo = null;
            } else {
              _tmpInReplyTo = _cursor.getString(_cursorIndexOfInReplyTo);
            }
            _result.setInReplyTo(_tmpInReplyTo);
            final String _tmpReferences;
            if (_cursor.isNull(_cursorIndexOfReferences)) {
              _tmpReferences = null;
            } else {
              _tmpReferences = _cursor.getString(_cursorIndexOfReferences);
            }
            _result.setReferences(_tmpReferences);
            final boolean _tmpIsSend;
            final int _tmp_5;
            // A nonzero is_send reads as true, mirroring the 1/0 written in bind.
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsSend);
            _tmpIsSend = _tmp_5 != 0;
            _result.setSend(_tmpIsSend);
            final boolean _tmpIsDiscarded;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsDiscarded);
            _tmpIsDiscarded = _tmp_6 != 0;
            _result.setDiscarded(_tmpIsDiscarded);
            final boolean _tmpIsTracked;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsTracked);
            _tmpIsTracked = _tmp_7 != 0;
            _result.setTracked(_tmpIsTracked);
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfTrackerBuilder)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfTrackerBuilder);
            }
            _result.setTrackerBuilder(__draftConverters.stringToTrackerBuilder(_tmp_8));
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfSendAndLabelAs)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfSendAndLabelAs);
            }
            _result.setSendAndLabelAs(__converters.stringToLabelIds(_tmp_9));
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfScheduleTime)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfScheduleTime);
            }
            _result.setScheduleTime(__draftConverters.stringToTimePicked(_tmp_10));
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfFollowUpTime)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfFollowUpTime);
            }
            _result.setFollowUpTime(__draftConverters.stringToTimePicked(_tmp_11));
            final String _tmpTemplateId;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplateId = null;
            } else {
              _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            }
            _result.setTemplateId(_tmpTemplateId);
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            _result.setSequenceId(_tmpSequenceId);
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfVariableFilledInSequence)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfVariableFilledInSequence);
            }
            // Column 24 is decoded last, with the counterpart of variablesFilledToString.
            _result.setVariableFilledInSequence(__draftConverters.stringToVariablesFilled(_tmp_12));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both the cursor and the pooled statement are released after this single run, even when
          // mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a draft by its draft_id, limited to drafts whose user_id equals an email in
  // current_user. A draft stored under any other user, or under a null user_id, is not found, and
  // the call then returns null.
  @Override
  public Object getByDraftId(final String draftId, final Continuation<? super Draft> $completion) {
    // `d.*` limits the result to draft columns, so the names looked up below match those of the
    // uuid queries and none come from current_user. If current_user holds more than one row with
    // the matching email, the draft appears once per such row, and only the first is mapped.
    final String _sql = "SELECT d.* FROM draft d JOIN current_user c on c.email = d.user_id WHERE d.draft_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null draftId binds NULL, which `=` never matches, so the call resolves to null.
    if (draftId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, draftId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Draft>() {
      @Override
      public Draft call() throws Exception {
        // Uses the same mapping as getByUuid; only the SQL and the bound argument differ.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "to");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfBcc = CursorUtil.getColumnIndexOrThrow(_cursor, "bcc");
          final int _cursorIndexOfMessageHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "message_html");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfDraftId = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_id");
          final int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          final int _cursorIndexOfInReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "in_reply_to");
          final int _cursorIndexOfReferences = CursorUtil.getColumnIndexOrThrow(_cursor, "references");
          final int _cursorIndexOfIsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "is_send");
          final int _cursorIndexOfIsDiscarded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_discarded");
          final int _cursorIndexOfIsTracked = CursorUtil.getColumnIndexOrThrow(_cursor, "is_tracked");
          final int _cursorIndexOfTrackerBuilder = CursorUtil.getColumnIndexOrThrow(_cursor, "tracker_builder");
          final int _cursorIndexOfSendAndLabelAs = CursorUtil.getColumnIndexOrThrow(_cursor, "send_and_label_as");
          final int _cursorIndexOfScheduleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_time");
          final int _cursorIndexOfFollowUpTime = CursorUtil.getColumnIndexOrThrow(_cursor, "follow_up_time");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfVariableFilledInSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "variable_filled_in_sequence");
          final Draft _result;
          // Only the first row is used. Having no matching draft, or no current_user email
          // matching its user_id, gives null.
          if(_cursor.moveToFirst()) {
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final Person _tmpFrom;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFrom)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFrom);
            }
            _tmpFrom = __draftConverters.stringToPerson(_tmp);
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final List<Person> _tmpTo;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTo)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTo);
            }
            _tmpTo = __draftConverters.stringToPersons(_tmp_1);
            final List<Person> _tmpCc;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCc);
            }
            _tmpCc = __draftConverters.stringToPersons(_tmp_2);
            final List<Person> _tmpBcc;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfBcc)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfBcc);
            }
            _tmpBcc = __draftConverters.stringToPersons(_tmp_3);
            final String _tmpMessageHtml;
            if (_cursor.isNull(_cursorIndexOfMessageHtml)) {
              _tmpMessageHtml = null;
            } else {
              _tmpMessageHtml = _cursor.getString(_cursorIndexOfMessageHtml);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            // Construction uses the same eight-column order as the other two read paths, so all
            // three must change together when Draft's constructor changes.
            _result = new Draft(_tmpUserId,_tmpFrom,_tmpSubject,_tmpTo,_tmpCc,_tmpBcc,_tmpMessageHtml,_tmpUuid);
            final String _tmpDraftId;
            if (_cursor.isNull(_cursorIndexOfDraftId)) {
              _tmpDraftId = null;
            } else {
              _tmpDraftId = _cursor.getString(_cursorIndexOfDraftId);
            }
            _result.setDraftId(_tmpDraftId);
            final String _tmpThreadId;
            if (_cursor.isNull(_cursorIndexOfThreadId)) {
              _tmpThreadId = null;
            } else {
              _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            }
            _result.setThreadId(_tmpThreadId);
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            _result.setMessageId(_tmpMessageId);
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfAttachments);
            }
            _result.setAttachments(__messageConverters.stringToAttachments(_tmp_4));
            final String _tmpInReplyTo;
            if (_cursor.isNull(_cursorIndexOfInReplyTo)) {
              _tmpInReplyTo = null;
            } else {
              _tmpInReplyTo = _cursor.getString(_cursorIndexOfInReplyTo);
            }
            _result.setInReplyTo(_tmpInReplyTo);
            final String _tmpReferences;
            if (_cursor.isNull(_cursorIndexOfReferences)) {
              _tmpReferences = null;
            } else {
              _tmpReferences = _cursor.getString(_cursorIndexOfReferences);
            }
            _result.setReferences(_tmpReferences);
            final boolean _tmpIsSend;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsSend);
            _tmpIsSend = _tmp_5 != 0;
            _result.setSend(_tmpIsSend);
            final boolean _tmpIsDiscarded;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsDiscarded);
            _tmpIsDiscarded = _tmp_6 != 0;
            _result.setDiscarded(_tmpIsDiscarded);
            final boolean _tmpIsTracked;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsTracked);
            _tmpIsTracked = _tmp_7 != 0;
            // Same boolean rule as the other paths: a stored 0 reads as false and any other value
            // as true.
            _result.setTracked(_tmpIsTracked);
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfTrackerBuilder)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfTrackerBuilder);
            }
            _result.setTrackerBuilder(__draftConverters.stringToTrackerBuilder(_tmp_8));
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfSendAndLabelAs)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfSendAndLabelAs);
            }
            _result.setSendAndLabelAs(__converters.stringToLabelIds(_tmp_9));
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfScheduleTime)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfScheduleTime);
            }
            // schedule_time and follow_up_time both decode through stringToTimePicked, the inverse
            // of the timePickedToString used at bind.
            _result.setScheduleTime(__draftConverters.stringToTimePicked(_tmp_10));
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfFollowUpTime)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfFollowUpTime);
            }
            _result.setFollowUpTime(__draftConverters.stringToTimePicked(_tmp_11));
            final String _tmpTemplateId;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplateId = null;
            } else {
              _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            }
            _result.setTemplateId(_tmpTemplateId);
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            _result.setSequenceId(_tmpSequenceId);
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfVariableFilledInSequence)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfVariableFilledInSequence);
            }
            _result.setVariableFilledInSequence(__draftConverters.stringToVariablesFilled(_tmp_12));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled statement released after this single run, even if
          // mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, so the database supplies no converter instances to this DAO. The three
  // converters it uses are created as its own fields.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
