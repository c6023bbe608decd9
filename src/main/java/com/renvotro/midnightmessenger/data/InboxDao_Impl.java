/*
 * Stores and reads the inbox's conversations, messages, SMS part statuses, MMS transactions and
 * MMS attachments in five SQLite tables through Room. Each method binds its arguments to
 * positional parameters, steps one statement and either returns Unit, a changed-row count, or
 * entities rebuilt column by column from the result. Single-statement writes run on a writable
 * connection inside a transaction, one-shot reads run on a read-only connection without one, and
 * every observe method returns a Flow that Room re-queries when a listed table changes. Multi-step
 * operations delegate to InboxDao's default bodies, each wrapped in one transaction here. Several
 * UPDATEs match on an expected state, attempt or still-NULL column, so the returned count tells
 * the caller whether its change applied.
 */
package com.renvotro.midnightmessenger.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements InboxDao on top of one RoomDatabase. Its only state is the final database handle and
 * the insert adapters built in the constructor. Every call borrows a connection from Room for the
 * length of its block and closes its prepared statement before returning, so no statement or
 * cursor outlives a call.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class InboxDao_Impl implements InboxDao {
  // Source of every connection used below; createFlow also watches this database's table
  // invalidations to decide when an observed query must run again.
  private final RoomDatabase __db;

  // Upsert adapter for conversations. INSERT OR REPLACE removes any row that conflicts on a key
  // and writes the new row in full, so every column takes the entity's value. A caller that passes
  // an entity with some fields left at defaults overwrites the stored values of those fields too.
  private final EntityInsertAdapter<ConversationEntity> __insertAdapterOfConversationEntity;

  // Upsert adapter for messages with the same replace-on-conflict rule: the stored deliveryState,
  // carrierMessageId and blobs are all replaced by whatever the passed entity holds.
  private final EntityInsertAdapter<MessageEntity> __insertAdapterOfMessageEntity;

  // Upsert adapter for SMS part status rows; a second write for the same key keeps only the values
  // of the latest write.
  private final EntityInsertAdapter<SmsPartStatusEntity> __insertAdapterOfSmsPartStatusEntity;

  // Replace-on-conflict adapter for mms_transactions, used by upsertMmsTransaction; it overwrites
  // state, attempt and providerMessageId along with every other column.
  private final EntityInsertAdapter<MmsTransactionEntity> __insertAdapterOfMmsTransactionEntity;

  // Second adapter for the same table, differing only in INSERT OR IGNORE: when a row with the
  // same key already exists, the statement writes nothing and the existing row, including its
  // state and attempt, stays as it was. insertIncomingMms is its only user.
  private final EntityInsertAdapter<MmsTransactionEntity> __insertAdapterOfMmsTransactionEntity_1;

  // Replace-on-conflict adapter for mms_attachments covering all 22 columns, including the
  // processing fields that updateMmsAttachmentProcessing also writes one by one.
  private final EntityInsertAdapter<MmsAttachmentEntity> __insertAdapterOfMmsAttachmentEntity;

  // Builds each adapter once and keeps it for the life of the DAO. For every adapter, createQuery
  // and bind must stay in step: bind writes parameter n into the nth column named in the INSERT,
  // so adding, removing or reordering a column means changing both.
  public InboxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfConversationEntity = new EntityInsertAdapter<ConversationEntity>() {
      @Override
      protected String createQuery() {
        // Eleven column names and eleven placeholders; parameters 1 to 11 in bind below follow
        // this order exactly.
        return "INSERT OR REPLACE INTO `conversations` (`id`,`channel`,`displayNameEncrypted`,`addressEncrypted`,`previewEncrypted`,`draftEncrypted`,`updatedAtMillis`,`unreadCount`,`participantCount`,`archived`,`carrierThreadId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        // A null reference field is bound with bindNull so the column stores SQL NULL; the readers
        // below turn NULL back into null for the same field.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getChannel() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getChannel());
        }
        if (entity.getDisplayNameEncrypted() == null) {
          statement.bindNull(3);
        } else {
          // Encrypted fields are written as BLOBs exactly as the entity holds them; this layer
          // neither decrypts nor inspects the bytes.
          statement.bindBlob(3, entity.getDisplayNameEncrypted());
        }
        if (entity.getAddressEncrypted() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getAddressEncrypted());
        }
        if (entity.getPreviewEncrypted() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getPreviewEncrypted());
        }
        if (entity.getDraftEncrypted() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getDraftEncrypted());
        }
        // These three fields are primitives on the entity, so they are always bound as integers
        // and can never be NULL in a row written here.
        statement.bindLong(7, entity.getUpdatedAtMillis());
        statement.bindLong(8, entity.getUnreadCount());
        statement.bindLong(9, entity.getParticipantCount());
        // SQLite has no boolean column type, so archived is stored as 1 or 0. The readers map any
        // non-zero value back to true, and observeInbox keeps only rows whose value is exactly 0.
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(10, _tmp);
        // carrierThreadId is a boxed Long. A null is stored as NULL, and
        // conversationForCarrierThread can never return such a row, because carrierThreadId = ? is
        // never true against NULL.
        if (entity.getCarrierThreadId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCarrierThreadId());
        }
      }
    };
    this.__insertAdapterOfMessageEntity = new EntityInsertAdapter<MessageEntity>() {
      @Override
      protected String createQuery() {
        // Eight columns in the order bind follows. Replacing a message row also replaces its
        // deliveryState, so an upsert can move a row out of DELETING or DELETED, which
        // updateDeliveryState never does.
        return "INSERT OR REPLACE INTO `messages` (`id`,`conversationId`,`senderEncrypted`,`bodyEncrypted`,`sentAtMillis`,`direction`,`deliveryState`,`carrierMessageId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MessageEntity entity) {
        // The id text is what carrierMessages and the two page queries filter on by prefix, such
        // as 'local-sms:' or 'carrier-mms:', so the id a caller chooses decides which of those
        // queries can see the row.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversationId());
        }
        if (entity.getSenderEncrypted() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getSenderEncrypted());
        }
        if (entity.getBodyEncrypted() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getBodyEncrypted());
        }
        // sentAtMillis is a primitive and always bound. It orders observeMessages,
        // observeMessageWindow and the removal pages, and bounds the range in expiringMessages.
        statement.bindLong(5, entity.getSentAtMillis());
        if (entity.getDirection() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getDirection());
        }
        // deliveryState is stored as text. Rows whose state is NULL drop out of every query that
        // uses NOT IN ('DELETING','DELETED'), because NULL NOT IN (...) is not true in SQL.
        if (entity.getDeliveryState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getDeliveryState());
        }
        // A null carrierMessageId is stored as NULL, which keeps the row out of carrierMessages
        // (IS NOT NULL) and out of both page queries, since IN never matches NULL.
        if (entity.getCarrierMessageId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCarrierMessageId());
        }
      }
    };
    this.__insertAdapterOfSmsPartStatusEntity = new EntityInsertAdapter<SmsPartStatusEntity>() {
      @Override
      protected String createQuery() {
        // Four columns. Writing the same part again replaces the earlier row, so a part that first
        // failed and later succeeded ends up recorded once as succeeded.
        return "INSERT OR REPLACE INTO `sms_part_status` (`messageId`,`partIndex`,`phase`,`succeeded`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SmsPartStatusEntity entity) {
        if (entity.getMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMessageId());
        }
        // partIndex is a primitive int bound as a long; it is never NULL.
        statement.bindLong(2, entity.getPartIndex());
        if (entity.getPhase() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPhase());
        }
        // succeeded is stored as 1 or 0. successfulPartCount counts only rows where it is exactly
        // 1 for the given message and phase.
        final int _tmp = entity.getSucceeded() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
    this.__insertAdapterOfMmsTransactionEntity = new EntityInsertAdapter<MmsTransactionEntity>() {
      @Override
      protected String createQuery() {
        // Fourteen columns; parameters 1 to 14 in bind follow this order, and the INSERT OR IGNORE
        // adapter below binds the same positions.
        return "INSERT OR REPLACE INTO `mms_transactions` (`id`,`conversationId`,`direction`,`recipientsEncrypted`,`subjectEncrypted`,`textEncrypted`,`stagedPayloadId`,`subscriptionId`,`state`,`attempt`,`nextAttemptAtMillis`,`createdAtMillis`,`attachmentIdsEncrypted`,`providerMessageId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MmsTransactionEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversationId());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDirection());
        }
        if (entity.getRecipientsEncrypted() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getRecipientsEncrypted());
        }
        if (entity.getSubjectEncrypted() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getSubjectEncrypted());
        }
        if (entity.getTextEncrypted() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getTextEncrypted());
        }
        if (entity.getStagedPayloadId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getStagedPayloadId());
        }
        // subscriptionId is a boxed Integer written as a long; readers narrow it back with an int
        // cast, and null stays NULL.
        if (entity.getSubscriptionId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getSubscriptionId());
        }
        if (entity.getState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getState());
        }
        // attempt is always bound. advanceIncomingMms, beginIncomingMms and
        // bindReceivedMmsAttachments all require the stored attempt to equal the caller's value,
        // so an upsert that changes it decides which of those guarded updates can still match.
        statement.bindLong(10, entity.getAttempt());
        // A null nextAttemptAtMillis clears any scheduled retry time stored before, because the
        // whole row is replaced.
        if (entity.getNextAttemptAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getNextAttemptAtMillis());
        }
        // createdAtMillis is a primitive and always bound. pendingMmsTransactions and
        // observeMmsTransactions sort on it, and expirePlatformMms and hasActivePlatformMms
        // compare it against a cutoff.
        statement.bindLong(12, entity.getCreatedAtMillis());
        if (entity.getAttachmentIdsEncrypted() == null) {
          statement.bindNull(13);
        } else {
          statement.bindBlob(13, entity.getAttachmentIdsEncrypted());
        }
        // attachMmsProviderMessage fills providerMessageId only while it is NULL, but this upsert
        // writes whatever the entity holds, NULL included, so it can clear a value set earlier.
        if (entity.getProviderMessageId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getProviderMessageId());
        }
      }
    };
    this.__insertAdapterOfMmsTransactionEntity_1 = new EntityInsertAdapter<MmsTransactionEntity>() {
      @Override
      protected String createQuery() {
        // Same columns as the upsert adapter, but with OR IGNORE a key conflict skips the insert
        // and leaves the existing row as it is.
        return "INSERT OR IGNORE INTO `mms_transactions` (`id`,`conversationId`,`direction`,`recipientsEncrypted`,`subjectEncrypted`,`textEncrypted`,`stagedPayloadId`,`subscriptionId`,`state`,`attempt`,`nextAttemptAtMillis`,`createdAtMillis`,`attachmentIdsEncrypted`,`providerMessageId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // The bind body mirrors the upsert adapter field for field; if the table gains or loses a
      // column, both adapters have to change together or one of them will bind the wrong
      // positions.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MmsTransactionEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversationId());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDirection());
        }
        if (entity.getRecipientsEncrypted() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getRecipientsEncrypted());
        }
        if (entity.getSubjectEncrypted() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getSubjectEncrypted());
        }
        if (entity.getTextEncrypted() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getTextEncrypted());
        }
        if (entity.getStagedPayloadId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getStagedPayloadId());
        }
        if (entity.getSubscriptionId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getSubscriptionId());
        }
        if (entity.getState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getState());
        }
        statement.bindLong(10, entity.getAttempt());
        if (entity.getNextAttemptAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getNextAttemptAtMillis());
        }
        statement.bindLong(12, entity.getCreatedAtMillis());
        if (entity.getAttachmentIdsEncrypted() == null) {
          statement.bindNull(13);
        } else {
          statement.bindBlob(13, entity.getAttachmentIdsEncrypted());
        }
        if (entity.getProviderMessageId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getProviderMessageId());
        }
      }
    };
    this.__insertAdapterOfMmsAttachmentEntity = new EntityInsertAdapter<MmsAttachmentEntity>() {
      @Override
      protected String createQuery() {
        // Twenty-two columns. The processing fields (processedPayloadId through
        // processingProgress) are written here in full and also changed one by one through
        // updateMmsAttachmentProcessing and updateMmsAttachmentProgress.
        return "INSERT OR REPLACE INTO `mms_attachments` (`id`,`conversationId`,`mimeTypeEncrypted`,`originalNameEncrypted`,`plaintextBytes`,`quality`,`state`,`createdAtMillis`,`previewPayloadId`,`width`,`height`,`durationMillis`,`estimatedOutputBytes`,`processedPayloadId`,`actualOutputBytes`,`processingState`,`processingErrorEncrypted`,`processingProgress`,`subscriptionId`,`carrierMaximumBytes`,`usableMediaBytes`,`budgetSource`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MmsAttachmentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversationId());
        }
        if (entity.getMimeTypeEncrypted() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getMimeTypeEncrypted());
        }
        if (entity.getOriginalNameEncrypted() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getOriginalNameEncrypted());
        }
        // plaintextBytes is a primitive long and always bound.
        statement.bindLong(5, entity.getPlaintextBytes());
        if (entity.getQuality() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getQuality());
        }
        if (entity.getState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getState());
        }
        statement.bindLong(8, entity.getCreatedAtMillis());
        if (entity.getPreviewPayloadId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPreviewPayloadId());
        }
        // width, height, durationMillis and estimatedOutputBytes are boxed; null stays NULL, and
        // readers give null back rather than 0.
        if (entity.getWidth() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getHeight());
        }
        if (entity.getDurationMillis() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getDurationMillis());
        }
        if (entity.getEstimatedOutputBytes() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getEstimatedOutputBytes());
        }
        if (entity.getProcessedPayloadId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getProcessedPayloadId());
        }
        if (entity.getActualOutputBytes() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getActualOutputBytes());
        }
        if (entity.getProcessingState() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getProcessingState());
        }
        if (entity.getProcessingErrorEncrypted() == null) {
          statement.bindNull(17);
        } else {
          statement.bindBlob(17, entity.getProcessingErrorEncrypted());
        }
        // processingProgress is a primitive int and always bound; updateMmsAttachmentProgress
        // changes it later only while processingState is 'PROCESSING'.
        statement.bindLong(18, entity.getProcessingProgress());
        if (entity.getSubscriptionId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getSubscriptionId());
        }
        // The carrier size budget is stored as two primitive ints, so a row written here always
        // has both byte limits set, possibly to 0.
        statement.bindLong(20, entity.getCarrierMaximumBytes());
        statement.bindLong(21, entity.getUsableMediaBytes());
        if (entity.getBudgetSource() == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.getBudgetSource());
        }
      }
    };
  }

  // Writes the whole list in one write transaction (read-only false, transactional true). If any
  // insert throws, none of the rows commit. An empty list opens and commits a transaction that
  // writes nothing.
  @Override
  public Object upsertConversations(final List<ConversationEntity> items,
      final Continuation<? super Unit> $completion) {
    // A null list fails at once with a bare NullPointerException, before any connection is taken.
    if (items == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter prepares its INSERT once and binds and steps it for each item in list order.
      // If the list holds two conversations with the same id, the later one is what remains
      // stored.
      __insertAdapterOfConversationEntity.insert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Batch message upsert with the same all-or-nothing transaction as upsertConversations; each
  // message replaces any stored row with the same key, whatever deliveryState that row held.
  @Override
  public Object upsertMessages(final List<MessageEntity> items,
      final Continuation<? super Unit> $completion) {
    // Null list rejected before the database is touched.
    if (items == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Items are written in list order. For example, two entities with id 'm1', the first with
      // body A and the second with body B, leave one row holding B.
      __insertAdapterOfMessageEntity.insert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Upserts one part status row in its own write transaction and returns Unit once it commits.
  @Override
  public Object upsertPartStatus(final SmsPartStatusEntity status,
      final Continuation<? super Unit> $completion) {
    // A null entity throws before any connection is taken.
    if (status == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfSmsPartStatusEntity.insert(_connection, status);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Replaces the full transaction row. Unlike the guarded UPDATEs further down, it overwrites
  // state, attempt and providerMessageId without checking what is stored.
  @Override
  public Object upsertMmsTransaction(final MmsTransactionEntity transaction,
      final Continuation<? super Unit> $completion) {
    // Null input throws before any connection is taken.
    if (transaction == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMmsTransactionEntity.insert(_connection, transaction);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Inserts an incoming MMS transaction only if no row with the same key exists, and hands the
  // adapter's row-id result back to the caller as a Long.
  @Override
  public Object insertIncomingMms(final MmsTransactionEntity transaction,
      final Continuation<? super Long> $completion) {
    // Null input throws here, before any transaction is opened.
    if (transaction == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // insertAndReturnId reports the result of this one statement. When OR IGNORE skips the
      // insert because the key is already present, no row is created and the stored row keeps its
      // state and attempt.
      return __insertAdapterOfMmsTransactionEntity_1.insertAndReturnId(_connection, transaction);
    }, $completion);
  }

  // Upserts one attachment, replacing every stored column of a row with the same key, including
  // processing progress and error text.
  @Override
  public Object upsertMmsAttachment(final MmsAttachmentEntity attachment,
      final Continuation<? super Unit> $completion) {
    // Null input throws before any connection is taken.
    if (attachment == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMmsAttachmentEntity.insert(_connection, attachment);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits the conversation ids that have at least one attachment in state 'STAGED'. Room re-runs
  // the query after any change to mms_attachments, even one that touches no staged row, so the
  // Flow can emit the same list again.
  @Override
  public Flow<List<String>> observeAttachmentDraftIds() {
    // DISTINCT reports each conversation once. For example, three staged attachments in
    // conversation c1 and one in c2 give [c1, c2], in an order SQLite chooses, since there is no
    // ORDER BY.
    final String _sql = "SELECT DISTINCT conversationId FROM mms_attachments WHERE state = 'STAGED'";
    // Only mms_attachments is watched, so writes to messages or conversations never trigger a
    // re-query of this Flow.
    return FlowUtil.createFlow(__db, false, new String[] {"mms_attachments"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          // A staged attachment whose conversationId is NULL adds a null entry; DISTINCT folds all
          // such rows into one null.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement on every emission, including when stepping
        // throws.
        _stmt.close();
      }
    });
  }

  // Observes the current rows for a fixed set of message ids and drops any row in DELETING or
  // DELETED, so a message vanishes from the emitted list as soon as its removal starts.
  @Override
  public Flow<List<MessageEntity>> observeSavedMessageRows(final List<String> ids) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM messages WHERE id IN (");
    // The placeholder count is fixed here from ids.size(), when the Flow is built, while the
    // binding loop iterates ids again on every re-query. The list must keep the same length for as
    // long as the Flow is collected, or the parameter numbers no longer line up with the
    // placeholders.
    final int _inputSize = ids.size();
    // With three ids the SQL reads "... WHERE id IN (?,?,?) AND deliveryState NOT IN (...)". An
    // empty list gives IN (), which SQLite accepts as matching nothing, so the Flow emits empty
    // lists. A list longer than SQLite's host-parameter limit makes prepare throw.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deliveryState NOT IN ('DELETING','DELETED')");
    final String _sql = _stringBuilder.toString();
    // Re-queried whenever the messages table changes, including changes to rows not in ids.
    return FlowUtil.createFlow(__db, false, new String[] {"messages"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Parameters are numbered from 1 in list order. A null id is bound as NULL, and id IN
        // (NULL) never matches, so null entries add no rows.
        int _argIndex = 1;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // Column positions are resolved by name on each run. getColumnIndexOrThrow throws if the
        // SELECT * result has no column with that name, which turns a schema mismatch into an
        // immediate failure rather than a wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          // sentAtMillis is read without a null check, so a NULL stored there would come back as
          // 0.
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          // Arguments follow the entity constructor's order. Rows keep whatever order SQLite
          // returns, since the query has no ORDER BY, so callers cannot rely on the order of ids.
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Emits the stored conversations whose ids are in the given list, archived ones included, since
  // there is no state or archived filter.
  @Override
  public Flow<List<ConversationEntity>> observeSavedConversations(final List<String> ids) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM conversations WHERE id IN (");
    // As with observeSavedMessageRows, the number of '?' marks comes from this one read of
    // ids.size(), while the list is re-bound on every emission, so its length must not change
    // after the call.
    final int _inputSize = ids.size();
    // For example, ids [a, b] yields "SELECT * FROM conversations WHERE id IN (?,?)"; an empty
    // list yields IN () and an empty result.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Watches only conversations; message inserts that change nothing in conversations do not
    // re-run this query.
    return FlowUtil.createFlow(__db, false, new String[] {"conversations"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Each id is bound in list order from parameter 1; a duplicate id in the list matches the
        // same row once, since IN tests membership.
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel");
        final int _columnIndexOfDisplayNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNameEncrypted");
        final int _columnIndexOfAddressEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressEncrypted");
        final int _columnIndexOfPreviewEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewEncrypted");
        final int _columnIndexOfDraftEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftEncrypted");
        final int _columnIndexOfUpdatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMillis");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfParticipantCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "participantCount");
        final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
        final int _columnIndexOfCarrierThreadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierThreadId");
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannel;
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null;
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel);
          }
          final byte[] _tmpDisplayNameEncrypted;
          if (_stmt.isNull(_columnIndexOfDisplayNameEncrypted)) {
            _tmpDisplayNameEncrypted = null;
          } else {
            _tmpDisplayNameEncrypted = _stmt.getBlob(_columnIndexOfDisplayNameEncrypted);
          }
          final byte[] _tmpAddressEncrypted;
          if (_stmt.isNull(_columnIndexOfAddressEncrypted)) {
            _tmpAddressEncrypted = null;
          } else {
            _tmpAddressEncrypted = _stmt.getBlob(_columnIndexOfAddressEncrypted);
          }
          final byte[] _tmpPreviewEncrypted;
          if (_stmt.isNull(_columnIndexOfPreviewEncrypted)) {
            _tmpPreviewEncrypted = null;
          } else {
            _tmpPreviewEncrypted = _stmt.getBlob(_columnIndexOfPreviewEncrypted);
          }
          final byte[] _tmpDraftEncrypted;
          if (_stmt.isNull(_columnIndexOfDraftEncrypted)) {
            _tmpDraftEncrypted = null;
          } else {
            _tmpDraftEncrypted = _stmt.getBlob(_columnIndexOfDraftEncrypted);
          }
          final long _tmpUpdatedAtMillis;
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis);
          final int _tmpUnreadCount;
          // unreadCount and participantCount are read as longs and narrowed to int; a stored value
          // outside int range would wrap under the cast.
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final int _tmpParticipantCount;
          _tmpParticipantCount = (int) (_stmt.getLong(_columnIndexOfParticipantCount));
          final boolean _tmpArchived;
          final int _tmp;
          // archived is read as a number and any non-zero value counts as archived, matching the 1
          // that the insert adapter writes.
          _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
          _tmpArchived = _tmp != 0;
          final Long _tmpCarrierThreadId;
          if (_stmt.isNull(_columnIndexOfCarrierThreadId)) {
            _tmpCarrierThreadId = null;
          } else {
            _tmpCarrierThreadId = _stmt.getLong(_columnIndexOfCarrierThreadId);
          }
          // Row order is SQLite's choice, since no ORDER BY is given.
          _result.add(new ConversationEntity(_tmpId,_tmpChannel,_tmpDisplayNameEncrypted,_tmpAddressEncrypted,_tmpPreviewEncrypted,_tmpDraftEncrypted,_tmpUpdatedAtMillis,_tmpUnreadCount,_tmpParticipantCount,_tmpArchived,_tmpCarrierThreadId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs InboxDao's default mergeImportedConversations inside one Room transaction. __cont is the
  // continuation Room passes to the transactional block, and the DAO calls made from that body
  // share the transaction, so if the body throws, its writes roll back together.
  @Override
  public Object mergeImportedConversations(final List<ConversationEntity> items,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.mergeImportedConversations(items, __cont), $completion);
  }

  // Wraps the default ensureCarrierConversation in a transaction so that its lookup and any write
  // it makes happen as one unit; the ConversationEntity it produces reaches the caller through
  // $completion.
  @Override
  public Object ensureCarrierConversation(final ConversationEntity candidate,
      final Continuation<? super ConversationEntity> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.ensureCarrierConversation(candidate, __cont), $completion);
  }

  // Executes the default mergeCarrierSmsMessages for one conversation in a single transaction, so
  // a failure part-way leaves neither the messages nor anything else that body writes half
  // applied.
  @Override
  public Object mergeCarrierSmsMessages(final String conversationId,
      final List<MessageEntity> incoming, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.mergeCarrierSmsMessages(conversationId, incoming, __cont), $completion);
  }

  // Transaction wrapper for the default mergeCarrierHistoryPage, which receives both the SMS and
  // the MMS lists of one page; all writes it makes for that page commit or roll back together.
  @Override
  public Object mergeCarrierHistoryPage(final String conversationId,
      final List<MessageEntity> sms, final List<MessageEntity> mms,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.mergeCarrierHistoryPage(conversationId, sms, mms, __cont), $completion);
  }

  // Transactional form of linking a provider id to a message. The plain single-statement setter is
  // updateSmsProviderId; this one runs the interface's default body and whatever other reads or
  // writes it makes under one transaction.
  @Override
  public Object linkSmsProviderId(final String messageId, final long providerId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.linkSmsProviderId(messageId, providerId, __cont), $completion);
  }

  // Runs the default recordPartStatus in a transaction so that the part write and any counts read
  // from sms_part_status, such as successfulPartCount, see one consistent state; the
  // SmsPartStatusUpdate it builds is returned through $completion.
  @Override
  public Object recordPartStatus(final String messageId, final int partIndex, final int partCount,
      final String phase, final boolean succeeded,
      final Continuation<? super SmsPartStatusUpdate> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.recordPartStatus(messageId, partIndex, partCount, phase, succeeded, __cont), $completion);
  }

  // Wraps the default persistReceivedMms, which receives the transaction id, attempt,
  // conversation, message, attachments and encrypted attachment id list, in one transaction; its
  // Boolean result is passed back unchanged.
  @Override
  public Object persistReceivedMms(final String id, final int attempt,
      final ConversationEntity conversation, final MessageEntity message,
      final List<MmsAttachmentEntity> attachments, final byte[] attachmentIdsEncrypted,
      final Continuation<? super Boolean> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.persistReceivedMms(id, attempt, conversation, message, attachments, attachmentIdsEncrypted, __cont), $completion);
  }

  // Transaction wrapper for the default persistDecodedMms, so the conversation, the message and
  // every attachment it stores commit together or not at all.
  @Override
  public Object persistDecodedMms(final ConversationEntity conversation, final MessageEntity message,
      final List<MmsAttachmentEntity> attachments, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.persistDecodedMms(conversation, message, attachments, __cont), $completion);
  }

  // Runs the default archiveBatch for a set of conversation ids inside one transaction and hands
  // its ArchiveBatchResult back; undoArchiveBatch takes that same object.
  @Override
  public Object archiveBatch(final Set<String> ids, final boolean archived,
      final Continuation<? super ArchiveBatchResult> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.archiveBatch(ids, archived, __cont), $completion);
  }

  // Runs the default undoArchiveBatch for an ArchiveBatchResult inside one transaction and returns
  // its Integer result.
  @Override
  public Object undoArchiveBatch(final ArchiveBatchResult result,
      final Continuation<? super Integer> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.undoArchiveBatch(result, __cont), $completion);
  }

  // Transaction wrapper for the default beginMessageRemoval, which receives the message row and a
  // byte array and yields a Boolean.
  @Override
  public Object beginMessageRemoval(final MessageEntity review, final byte[] empty,
      final Continuation<? super Boolean> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.beginMessageRemoval(review, empty, __cont), $completion);
  }

  // Batch form of beginMessageRemoval: the default body processes the whole list inside one
  // transaction, so either every row it changes commits or none does.
  @Override
  public Object beginMessageRemovalBatch(final List<MessageEntity> reviews, final byte[] empty,
      final Continuation<? super Boolean> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> InboxDao.super.beginMessageRemovalBatch(reviews, empty, __cont), $completion);
  }

  // Emits the unarchived conversations, most recently updated first, and emits again after every
  // change to the conversations table.
  @Override
  public Flow<List<ConversationEntity>> observeInbox() {
    // archived = 0 keeps only rows written with false; rows with the same updatedAtMillis come in
    // an order SQLite chooses, since there is no second sort key.
    final String _sql = "SELECT * FROM conversations WHERE archived = 0 ORDER BY updatedAtMillis DESC";
    // The only watched table is conversations, so a new message shows up here only once something
    // also writes that message's conversation row, for example through updateConversationPreview.
    return FlowUtil.createFlow(__db, false, new String[] {"conversations"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes are looked up once per emission, before stepping, and reused for every row of
        // that emission.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel");
        final int _columnIndexOfDisplayNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNameEncrypted");
        final int _columnIndexOfAddressEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressEncrypted");
        final int _columnIndexOfPreviewEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewEncrypted");
        final int _columnIndexOfDraftEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftEncrypted");
        final int _columnIndexOfUpdatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMillis");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfParticipantCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "participantCount");
        final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
        final int _columnIndexOfCarrierThreadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierThreadId");
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        // Each step advances to the next row; the loop ends when step returns false, so an empty
        // inbox emits an empty list, not null.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannel;
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null;
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel);
          }
          final byte[] _tmpDisplayNameEncrypted;
          if (_stmt.isNull(_columnIndexOfDisplayNameEncrypted)) {
            _tmpDisplayNameEncrypted = null;
          } else {
            _tmpDisplayNameEncrypted = _stmt.getBlob(_columnIndexOfDisplayNameEncrypted);
          }
          final byte[] _tmpAddressEncrypted;
          if (_stmt.isNull(_columnIndexOfAddressEncrypted)) {
            _tmpAddressEncrypted = null;
          } else {
            _tmpAddressEncrypted = _stmt.getBlob(_columnIndexOfAddressEncrypted);
          }
          final byte[] _tmpPreviewEncrypted;
          if (_stmt.isNull(_columnIndexOfPreviewEncrypted)) {
            _tmpPreviewEncrypted = null;
          } else {
            _tmpPreviewEncrypted = _stmt.getBlob(_columnIndexOfPreviewEncrypted);
          }
          final byte[] _tmpDraftEncrypted;
          if (_stmt.isNull(_columnIndexOfDraftEncrypted)) {
            _tmpDraftEncrypted = null;
          } else {
            _tmpDraftEncrypted = _stmt.getBlob(_columnIndexOfDraftEncrypted);
          }
          final long _tmpUpdatedAtMillis;
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final int _tmpParticipantCount;
          _tmpParticipantCount = (int) (_stmt.getLong(_columnIndexOfParticipantCount));
          final boolean _tmpArchived;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
          _tmpArchived = _tmp != 0;
          final Long _tmpCarrierThreadId;
          if (_stmt.isNull(_columnIndexOfCarrierThreadId)) {
            _tmpCarrierThreadId = null;
          } else {
            _tmpCarrierThreadId = _stmt.getLong(_columnIndexOfCarrierThreadId);
          }
          _result.add(new ConversationEntity(_tmpId,_tmpChannel,_tmpDisplayNameEncrypted,_tmpAddressEncrypted,_tmpPreviewEncrypted,_tmpDraftEncrypted,_tmpUpdatedAtMillis,_tmpUnreadCount,_tmpParticipantCount,_tmpArchived,_tmpCarrierThreadId));
        }
        // The list is built fresh on each run, so earlier emissions are never changed after they
        // are sent.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Like observeInbox but without the archived filter: every conversation, newest updatedAtMillis
  // first.
  @Override
  public Flow<List<ConversationEntity>> observeAllConversations() {
    // Same ordering as observeInbox; archived and unarchived rows are interleaved by time.
    final String _sql = "SELECT * FROM conversations ORDER BY updatedAtMillis DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"conversations"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel");
        final int _columnIndexOfDisplayNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNameEncrypted");
        final int _columnIndexOfAddressEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressEncrypted");
        final int _columnIndexOfPreviewEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewEncrypted");
        final int _columnIndexOfDraftEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftEncrypted");
        final int _columnIndexOfUpdatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMillis");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfParticipantCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "participantCount");
        final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
        final int _columnIndexOfCarrierThreadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierThreadId");
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        // One ConversationEntity per row, archived flag included, so consumers can split the list
        // themselves.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannel;
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null;
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel);
          }
          final byte[] _tmpDisplayNameEncrypted;
          if (_stmt.isNull(_columnIndexOfDisplayNameEncrypted)) {
            _tmpDisplayNameEncrypted = null;
          } else {
            _tmpDisplayNameEncrypted = _stmt.getBlob(_columnIndexOfDisplayNameEncrypted);
          }
          final byte[] _tmpAddressEncrypted;
          if (_stmt.isNull(_columnIndexOfAddressEncrypted)) {
            _tmpAddressEncrypted = null;
          } else {
            _tmpAddressEncrypted = _stmt.getBlob(_columnIndexOfAddressEncrypted);
          }
          final byte[] _tmpPreviewEncrypted;
          if (_stmt.isNull(_columnIndexOfPreviewEncrypted)) {
            _tmpPreviewEncrypted = null;
          } else {
            _tmpPreviewEncrypted = _stmt.getBlob(_columnIndexOfPreviewEncrypted);
          }
          final byte[] _tmpDraftEncrypted;
          if (_stmt.isNull(_columnIndexOfDraftEncrypted)) {
            _tmpDraftEncrypted = null;
          } else {
            _tmpDraftEncrypted = _stmt.getBlob(_columnIndexOfDraftEncrypted);
          }
          final long _tmpUpdatedAtMillis;
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final int _tmpParticipantCount;
          _tmpParticipantCount = (int) (_stmt.getLong(_columnIndexOfParticipantCount));
          final boolean _tmpArchived;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
          _tmpArchived = _tmp != 0;
          final Long _tmpCarrierThreadId;
          if (_stmt.isNull(_columnIndexOfCarrierThreadId)) {
            _tmpCarrierThreadId = null;
          } else {
            _tmpCarrierThreadId = _stmt.getLong(_columnIndexOfCarrierThreadId);
          }
          _result.add(new ConversationEntity(_tmpId,_tmpChannel,_tmpDisplayNameEncrypted,_tmpAddressEncrypted,_tmpPreviewEncrypted,_tmpDraftEncrypted,_tmpUpdatedAtMillis,_tmpUnreadCount,_tmpParticipantCount,_tmpArchived,_tmpCarrierThreadId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Fetches one conversation by id on a read-only connection without a transaction, returning null
  // when no row matches.
  @Override
  public Object conversationById(final String conversationId,
      final Continuation<? super ConversationEntity> $completion) {
    // LIMIT 1 stops after the first match, and only one row is read below in any case.
    final String _sql = "SELECT * FROM conversations WHERE id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null conversationId binds NULL, and id = NULL is never true, so the call then returns
        // null.
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel");
        final int _columnIndexOfDisplayNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNameEncrypted");
        final int _columnIndexOfAddressEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressEncrypted");
        final int _columnIndexOfPreviewEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewEncrypted");
        final int _columnIndexOfDraftEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftEncrypted");
        final int _columnIndexOfUpdatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMillis");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfParticipantCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "participantCount");
        final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
        final int _columnIndexOfCarrierThreadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierThreadId");
        final ConversationEntity _result;
        // Only the first row is examined; if step finds no row, the else branch sets the result to
        // null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannel;
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null;
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel);
          }
          final byte[] _tmpDisplayNameEncrypted;
          if (_stmt.isNull(_columnIndexOfDisplayNameEncrypted)) {
            _tmpDisplayNameEncrypted = null;
          } else {
            _tmpDisplayNameEncrypted = _stmt.getBlob(_columnIndexOfDisplayNameEncrypted);
          }
          final byte[] _tmpAddressEncrypted;
          if (_stmt.isNull(_columnIndexOfAddressEncrypted)) {
            _tmpAddressEncrypted = null;
          } else {
            _tmpAddressEncrypted = _stmt.getBlob(_columnIndexOfAddressEncrypted);
          }
          final byte[] _tmpPreviewEncrypted;
          if (_stmt.isNull(_columnIndexOfPreviewEncrypted)) {
            _tmpPreviewEncrypted = null;
          } else {
            _tmpPreviewEncrypted = _stmt.getBlob(_columnIndexOfPreviewEncrypted);
          }
          final byte[] _tmpDraftEncrypted;
          if (_stmt.isNull(_columnIndexOfDraftEncrypted)) {
            _tmpDraftEncrypted = null;
          } else {
            _tmpDraftEncrypted = _stmt.getBlob(_columnIndexOfDraftEncrypted);
          }
          final long _tmpUpdatedAtMillis;
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final int _tmpParticipantCount;
          _tmpParticipantCount = (int) (_stmt.getLong(_columnIndexOfParticipantCount));
          final boolean _tmpArchived;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
          _tmpArchived = _tmp != 0;
          final Long _tmpCarrierThreadId;
          if (_stmt.isNull(_columnIndexOfCarrierThreadId)) {
            _tmpCarrierThreadId = null;
          } else {
            _tmpCarrierThreadId = _stmt.getLong(_columnIndexOfCarrierThreadId);
          }
          _result = new ConversationEntity(_tmpId,_tmpChannel,_tmpDisplayNameEncrypted,_tmpAddressEncrypted,_tmpPreviewEncrypted,_tmpDraftEncrypted,_tmpUpdatedAtMillis,_tmpUnreadCount,_tmpParticipantCount,_tmpArchived,_tmpCarrierThreadId);
        } else {
          // No matching row: the caller gets null, not an exception.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot read of the same query observeAllConversations watches, returned once without
  // subscribing to changes.
  @Override
  public Object allConversations(final Continuation<? super List<ConversationEntity>> $completion) {
    final String _sql = "SELECT * FROM conversations ORDER BY updatedAtMillis DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel");
        final int _columnIndexOfDisplayNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNameEncrypted");
        final int _columnIndexOfAddressEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressEncrypted");
        final int _columnIndexOfPreviewEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewEncrypted");
        final int _columnIndexOfDraftEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftEncrypted");
        final int _columnIndexOfUpdatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMillis");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfParticipantCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "participantCount");
        final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
        final int _columnIndexOfCarrierThreadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierThreadId");
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        // Rows arrive newest updatedAtMillis first; an empty table gives an empty list.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannel;
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null;
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel);
          }
          final byte[] _tmpDisplayNameEncrypted;
          if (_stmt.isNull(_columnIndexOfDisplayNameEncrypted)) {
            _tmpDisplayNameEncrypted = null;
          } else {
            _tmpDisplayNameEncrypted = _stmt.getBlob(_columnIndexOfDisplayNameEncrypted);
          }
          final byte[] _tmpAddressEncrypted;
          if (_stmt.isNull(_columnIndexOfAddressEncrypted)) {
            _tmpAddressEncrypted = null;
          } else {
            _tmpAddressEncrypted = _stmt.getBlob(_columnIndexOfAddressEncrypted);
          }
          final byte[] _tmpPreviewEncrypted;
          if (_stmt.isNull(_columnIndexOfPreviewEncrypted)) {
            _tmpPreviewEncrypted = null;
          } else {
            _tmpPreviewEncrypted = _stmt.getBlob(_columnIndexOfPreviewEncrypted);
          }
          final byte[] _tmpDraftEncrypted;
          if (_stmt.isNull(_columnIndexOfDraftEncrypted)) {
            _tmpDraftEncrypted = null;
          } else {
            _tmpDraftEncrypted = _stmt.getBlob(_columnIndexOfDraftEncrypted);
          }
          final long _tmpUpdatedAtMillis;
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final int _tmpParticipantCount;
          _tmpParticipantCount = (int) (_stmt.getLong(_columnIndexOfParticipantCount));
          final boolean _tmpArchived;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
          _tmpArchived = _tmp != 0;
          final Long _tmpCarrierThreadId;
          if (_stmt.isNull(_columnIndexOfCarrierThreadId)) {
            _tmpCarrierThreadId = null;
          } else {
            _tmpCarrierThreadId = _stmt.getLong(_columnIndexOfCarrierThreadId);
          }
          _result.add(new ConversationEntity(_tmpId,_tmpChannel,_tmpDisplayNameEncrypted,_tmpAddressEncrypted,_tmpPreviewEncrypted,_tmpDraftEncrypted,_tmpUpdatedAtMillis,_tmpUnreadCount,_tmpParticipantCount,_tmpArchived,_tmpCarrierThreadId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds the conversation whose carrierThreadId equals threadId, or null if there is none.
  @Override
  public Object conversationForCarrierThread(final long threadId,
      final Continuation<? super ConversationEntity> $completion) {
    // With LIMIT 1 and no ORDER BY, if several conversations share the same carrierThreadId,
    // SQLite decides which one is returned.
    final String _sql = "SELECT * FROM conversations WHERE carrierThreadId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // threadId is a primitive long and always bound; conversations with NULL carrierThreadId
        // can never match it.
        _stmt.bindLong(_argIndex, threadId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel");
        final int _columnIndexOfDisplayNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNameEncrypted");
        final int _columnIndexOfAddressEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressEncrypted");
        final int _columnIndexOfPreviewEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewEncrypted");
        final int _columnIndexOfDraftEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftEncrypted");
        final int _columnIndexOfUpdatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMillis");
        final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unreadCount");
        final int _columnIndexOfParticipantCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "participantCount");
        final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
        final int _columnIndexOfCarrierThreadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierThreadId");
        final ConversationEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannel;
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null;
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel);
          }
          final byte[] _tmpDisplayNameEncrypted;
          if (_stmt.isNull(_columnIndexOfDisplayNameEncrypted)) {
            _tmpDisplayNameEncrypted = null;
          } else {
            _tmpDisplayNameEncrypted = _stmt.getBlob(_columnIndexOfDisplayNameEncrypted);
          }
          final byte[] _tmpAddressEncrypted;
          if (_stmt.isNull(_columnIndexOfAddressEncrypted)) {
            _tmpAddressEncrypted = null;
          } else {
            _tmpAddressEncrypted = _stmt.getBlob(_columnIndexOfAddressEncrypted);
          }
          final byte[] _tmpPreviewEncrypted;
          if (_stmt.isNull(_columnIndexOfPreviewEncrypted)) {
            _tmpPreviewEncrypted = null;
          } else {
            _tmpPreviewEncrypted = _stmt.getBlob(_columnIndexOfPreviewEncrypted);
          }
          final byte[] _tmpDraftEncrypted;
          if (_stmt.isNull(_columnIndexOfDraftEncrypted)) {
            _tmpDraftEncrypted = null;
          } else {
            _tmpDraftEncrypted = _stmt.getBlob(_columnIndexOfDraftEncrypted);
          }
          final long _tmpUpdatedAtMillis;
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis);
          final int _tmpUnreadCount;
          _tmpUnreadCount = (int) (_stmt.getLong(_columnIndexOfUnreadCount));
          final int _tmpParticipantCount;
          _tmpParticipantCount = (int) (_stmt.getLong(_columnIndexOfParticipantCount));
          final boolean _tmpArchived;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
          _tmpArchived = _tmp != 0;
          final Long _tmpCarrierThreadId;
          if (_stmt.isNull(_columnIndexOfCarrierThreadId)) {
            _tmpCarrierThreadId = null;
          } else {
            _tmpCarrierThreadId = _stmt.getLong(_columnIndexOfCarrierThreadId);
          }
          _result = new ConversationEntity(_tmpId,_tmpChannel,_tmpDisplayNameEncrypted,_tmpAddressEncrypted,_tmpPreviewEncrypted,_tmpDraftEncrypted,_tmpUpdatedAtMillis,_tmpUnreadCount,_tmpParticipantCount,_tmpArchived,_tmpCarrierThreadId);
        } else {
          // No conversation is linked to that thread id, so the caller gets null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the messages of one conversation that carry a carrier id and whose id starts with
  // 'local-sms:' or 'carrier-sms:'.
  @Override
  public Object carrierMessages(final String conversationId,
      final Continuation<? super List<MessageEntity>> $completion) {
    // LIKE with a trailing % is a prefix test. SQLite's LIKE ignores ASCII case by default, so an
    // id beginning 'LOCAL-SMS:' matches too. No ORDER BY is given, so row order is SQLite's
    // choice.
    final String _sql = "SELECT * FROM messages WHERE conversationId = ? AND carrierMessageId IS NOT NULL AND (id LIKE 'local-sms:%' OR id LIKE 'carrier-sms:%')";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null conversationId matches no rows, giving an empty list.
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        // Every row is read into the list; there is no LIMIT, so a long conversation returns every
        // matching message at once.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up the SMS rows of one conversation whose carrierMessageId is in providerIds, limited to
  // the 'local-sms:' and 'carrier-sms:' id prefixes.
  @Override
  public Object carrierMessagesForPage(final String conversationId, final List<Long> providerIds,
      final Continuation<? super List<MessageEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM messages WHERE conversationId = ? AND carrierMessageId IN (");
    // The placeholder count comes from providerIds.size(). Two ids give "... carrierMessageId IN
    // (?,?) AND (...)", and an empty list gives IN (), so the call returns an empty list.
    final int _inputSize = providerIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND (id LIKE 'local-sms:%' OR id LIKE 'carrier-sms:%')");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        // Parameter 1 holds conversationId, so the provider ids start at 2. For providerIds [10,
        // 11], 10 goes to parameter 2 and 11 to parameter 3.
        _argIndex = 2;
        for (Long _item : providerIds) {
          // A null provider id binds NULL, which IN never matches, so it adds no rows.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        // The result can hold fewer rows than providerIds had entries: ids with no stored message,
        // or stored under another prefix, are left out.
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // MMS counterpart of carrierMessagesForPage: same conversation and provider-id filter, but only
  // ids starting 'carrier-mms:' or 'received-mms:'.
  @Override
  public Object carrierMmsMessagesForPage(final String conversationId, final List<Long> providerIds,
      final Continuation<? super List<MessageEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM messages WHERE conversationId = ? AND carrierMessageId IN (");
    final int _inputSize = providerIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The prefix list is the only difference from the SMS page query, so an SMS and an MMS row
    // that share a carrierMessageId are returned by different methods.
    _stringBuilder.append(") AND (id LIKE 'carrier-mms:%' OR id LIKE 'received-mms:%')");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        // Binding starts at parameter 2 for the provider ids, because parameter 1 is
        // conversationId.
        _argIndex = 2;
        for (Long _item : providerIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits one conversation's visible messages, oldest first, re-querying after any change to
  // messages.
  @Override
  public Flow<List<MessageEntity>> observeMessages(final String conversationId) {
    // Rows in DELETING or DELETED, and rows whose deliveryState is NULL, are left out. Messages
    // with equal sentAtMillis come in an order SQLite chooses.
    final String _sql = "SELECT * FROM messages WHERE conversationId = ? AND deliveryState NOT IN ('DELETING','DELETED') ORDER BY sentAtMillis ASC";
    // Any write to messages, in any conversation, makes this Flow re-run its query.
    return FlowUtil.createFlow(__db, false, new String[] {"messages"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null conversationId binds NULL and the Flow emits empty lists.
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Emits up to limit visible messages of one conversation, newest first. The id DESC tiebreak
  // gives rows with equal times a fixed order from one emission to the next.
  @Override
  public Flow<List<MessageEntity>> observeMessageWindow(final String conversationId, final int limit) {
    // For example, with limit 2 and messages at times 100 (id a), 200 (id b) and 200 (id c), the
    // window is [c, b]. A caller wanting oldest first has to reverse the list.
    final String _sql = "SELECT * FROM messages WHERE conversationId = ? AND deliveryState NOT IN ('DELETING','DELETED') ORDER BY sentAtMillis DESC, id DESC LIMIT ?";
    return FlowUtil.createFlow(__db, false, new String[] {"messages"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 2;
        // limit is bound as the LIMIT value. 0 yields an empty list, and SQLite treats a negative
        // LIMIT as no limit, returning every visible message.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        // The list is newest first, the reverse of observeMessages.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads just the deliveryState of one message, in any state, DELETING and DELETED included.
  @Override
  public Object deliveryState(final String messageId,
      final Continuation<? super String> $completion) {
    final String _sql = "SELECT deliveryState FROM messages WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, messageId);
        }
        final String _result;
        // Both a missing message and a stored NULL state come back as null, so the caller cannot
        // tell those two cases apart from the result.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts the parts of one message that succeeded in the given phase.
  @Override
  public Object successfulPartCount(final String messageId, final String phase,
      final Continuation<? super Integer> $completion) {
    // For example, if parts 0 and 2 succeeded and part 1 failed in phase p, the count for p is 2.
    // A message with no rows gives 0, not null.
    final String _sql = "SELECT COUNT(*) FROM sms_part_status WHERE messageId = ? AND phase = ? AND succeeded = 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, messageId);
        }
        _argIndex = 2;
        // A null phase binds NULL, and phase = NULL never matches, so the count is 0.
        if (phase == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, phase);
        }
        final Integer _result;
        // COUNT(*) always yields exactly one non-null row, so the null branches are not reached
        // for this query.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = (int) (_stmt.getLong(0));
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists MMS transactions in 'STAGED', 'WAITING_FOR_NETWORK' or 'RETRY_SCHEDULED', oldest
  // createdAtMillis first, with no LIMIT, so every matching row is returned.
  @Override
  public Object pendingMmsTransactions(
      final Continuation<? super List<MmsTransactionEntity>> $completion) {
    // A transaction in any other state, 'SENDING' included, is not returned. The ascending order
    // hands the oldest work to the caller first.
    final String _sql = "SELECT * FROM mms_transactions WHERE state IN ('STAGED','WAITING_FOR_NETWORK','RETRY_SCHEDULED') ORDER BY createdAtMillis ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfRecipientsEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recipientsEncrypted");
        final int _columnIndexOfSubjectEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectEncrypted");
        final int _columnIndexOfTextEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "textEncrypted");
        final int _columnIndexOfStagedPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stagedPayloadId");
        final int _columnIndexOfSubscriptionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscriptionId");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempt");
        final int _columnIndexOfNextAttemptAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfAttachmentIdsEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentIdsEncrypted");
        final int _columnIndexOfProviderMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "providerMessageId");
        final List<MmsTransactionEntity> _result = new ArrayList<MmsTransactionEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final byte[] _tmpRecipientsEncrypted;
          if (_stmt.isNull(_columnIndexOfRecipientsEncrypted)) {
            _tmpRecipientsEncrypted = null;
          } else {
            _tmpRecipientsEncrypted = _stmt.getBlob(_columnIndexOfRecipientsEncrypted);
          }
          final byte[] _tmpSubjectEncrypted;
          if (_stmt.isNull(_columnIndexOfSubjectEncrypted)) {
            _tmpSubjectEncrypted = null;
          } else {
            _tmpSubjectEncrypted = _stmt.getBlob(_columnIndexOfSubjectEncrypted);
          }
          final byte[] _tmpTextEncrypted;
          if (_stmt.isNull(_columnIndexOfTextEncrypted)) {
            _tmpTextEncrypted = null;
          } else {
            _tmpTextEncrypted = _stmt.getBlob(_columnIndexOfTextEncrypted);
          }
          final String _tmpStagedPayloadId;
          if (_stmt.isNull(_columnIndexOfStagedPayloadId)) {
            _tmpStagedPayloadId = null;
          } else {
            _tmpStagedPayloadId = _stmt.getText(_columnIndexOfStagedPayloadId);
          }
          // subscriptionId is read as a long and narrowed to Integer, keeping null for NULL.
          final Integer _tmpSubscriptionId;
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null;
          } else {
            _tmpSubscriptionId = (int) (_stmt.getLong(_columnIndexOfSubscriptionId));
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempt;
          // attempt is read without a null check, so a NULL would read as 0.
          _tmpAttempt = (int) (_stmt.getLong(_columnIndexOfAttempt));
          final Long _tmpNextAttemptAtMillis;
          if (_stmt.isNull(_columnIndexOfNextAttemptAtMillis)) {
            _tmpNextAttemptAtMillis = null;
          } else {
            _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final byte[] _tmpAttachmentIdsEncrypted;
          if (_stmt.isNull(_columnIndexOfAttachmentIdsEncrypted)) {
            _tmpAttachmentIdsEncrypted = null;
          } else {
            _tmpAttachmentIdsEncrypted = _stmt.getBlob(_columnIndexOfAttachmentIdsEncrypted);
          }
          final Long _tmpProviderMessageId;
          if (_stmt.isNull(_columnIndexOfProviderMessageId)) {
            _tmpProviderMessageId = null;
          } else {
            _tmpProviderMessageId = _stmt.getLong(_columnIndexOfProviderMessageId);
          }
          // One MmsTransactionEntity per row; constructor arguments follow the 14 columns in table
          // order.
          _result.add(new MmsTransactionEntity(_tmpId,_tmpConversationId,_tmpDirection,_tmpRecipientsEncrypted,_tmpSubjectEncrypted,_tmpTextEncrypted,_tmpStagedPayloadId,_tmpSubscriptionId,_tmpState,_tmpAttempt,_tmpNextAttemptAtMillis,_tmpCreatedAtMillis,_tmpAttachmentIdsEncrypted,_tmpProviderMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits one conversation's MMS transactions, newest first, re-running after any change to
  // mms_transactions.
  @Override
  public Flow<List<MmsTransactionEntity>> observeMmsTransactions(final String conversationId) {
    // state != 'DELETED' also drops rows whose state is NULL, since a comparison with NULL is not
    // true.
    final String _sql = "SELECT * FROM mms_transactions WHERE conversationId = ? AND state != 'DELETED' ORDER BY createdAtMillis DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"mms_transactions"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null conversationId binds NULL and the Flow emits empty lists.
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfRecipientsEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recipientsEncrypted");
        final int _columnIndexOfSubjectEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectEncrypted");
        final int _columnIndexOfTextEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "textEncrypted");
        final int _columnIndexOfStagedPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stagedPayloadId");
        final int _columnIndexOfSubscriptionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscriptionId");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempt");
        final int _columnIndexOfNextAttemptAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfAttachmentIdsEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentIdsEncrypted");
        final int _columnIndexOfProviderMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "providerMessageId");
        final List<MmsTransactionEntity> _result = new ArrayList<MmsTransactionEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final byte[] _tmpRecipientsEncrypted;
          if (_stmt.isNull(_columnIndexOfRecipientsEncrypted)) {
            _tmpRecipientsEncrypted = null;
          } else {
            _tmpRecipientsEncrypted = _stmt.getBlob(_columnIndexOfRecipientsEncrypted);
          }
          final byte[] _tmpSubjectEncrypted;
          if (_stmt.isNull(_columnIndexOfSubjectEncrypted)) {
            _tmpSubjectEncrypted = null;
          } else {
            _tmpSubjectEncrypted = _stmt.getBlob(_columnIndexOfSubjectEncrypted);
          }
          final byte[] _tmpTextEncrypted;
          if (_stmt.isNull(_columnIndexOfTextEncrypted)) {
            _tmpTextEncrypted = null;
          } else {
            _tmpTextEncrypted = _stmt.getBlob(_columnIndexOfTextEncrypted);
          }
          final String _tmpStagedPayloadId;
          if (_stmt.isNull(_columnIndexOfStagedPayloadId)) {
            _tmpStagedPayloadId = null;
          } else {
            _tmpStagedPayloadId = _stmt.getText(_columnIndexOfStagedPayloadId);
          }
          final Integer _tmpSubscriptionId;
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null;
          } else {
            _tmpSubscriptionId = (int) (_stmt.getLong(_columnIndexOfSubscriptionId));
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempt;
          _tmpAttempt = (int) (_stmt.getLong(_columnIndexOfAttempt));
          final Long _tmpNextAttemptAtMillis;
          if (_stmt.isNull(_columnIndexOfNextAttemptAtMillis)) {
            _tmpNextAttemptAtMillis = null;
          } else {
            _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final byte[] _tmpAttachmentIdsEncrypted;
          if (_stmt.isNull(_columnIndexOfAttachmentIdsEncrypted)) {
            _tmpAttachmentIdsEncrypted = null;
          } else {
            _tmpAttachmentIdsEncrypted = _stmt.getBlob(_columnIndexOfAttachmentIdsEncrypted);
          }
          final Long _tmpProviderMessageId;
          if (_stmt.isNull(_columnIndexOfProviderMessageId)) {
            _tmpProviderMessageId = null;
          } else {
            _tmpProviderMessageId = _stmt.getLong(_columnIndexOfProviderMessageId);
          }
          _result.add(new MmsTransactionEntity(_tmpId,_tmpConversationId,_tmpDirection,_tmpRecipientsEncrypted,_tmpSubjectEncrypted,_tmpTextEncrypted,_tmpStagedPayloadId,_tmpSubscriptionId,_tmpState,_tmpAttempt,_tmpNextAttemptAtMillis,_tmpCreatedAtMillis,_tmpAttachmentIdsEncrypted,_tmpProviderMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads one MMS transaction by id, or null when none exists.
  @Override
  public Object mmsTransaction(final String id,
      final Continuation<? super MmsTransactionEntity> $completion) {
    // There is no LIMIT, but only the first row is read below, so at most one entity is returned.
    final String _sql = "SELECT * FROM mms_transactions WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfRecipientsEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recipientsEncrypted");
        final int _columnIndexOfSubjectEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectEncrypted");
        final int _columnIndexOfTextEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "textEncrypted");
        final int _columnIndexOfStagedPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stagedPayloadId");
        final int _columnIndexOfSubscriptionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscriptionId");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempt");
        final int _columnIndexOfNextAttemptAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfAttachmentIdsEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentIdsEncrypted");
        final int _columnIndexOfProviderMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "providerMessageId");
        final MmsTransactionEntity _result;
        // A single step: one row builds the entity; no row leaves _result null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final byte[] _tmpRecipientsEncrypted;
          if (_stmt.isNull(_columnIndexOfRecipientsEncrypted)) {
            _tmpRecipientsEncrypted = null;
          } else {
            _tmpRecipientsEncrypted = _stmt.getBlob(_columnIndexOfRecipientsEncrypted);
          }
          final byte[] _tmpSubjectEncrypted;
          if (_stmt.isNull(_columnIndexOfSubjectEncrypted)) {
            _tmpSubjectEncrypted = null;
          } else {
            _tmpSubjectEncrypted = _stmt.getBlob(_columnIndexOfSubjectEncrypted);
          }
          final byte[] _tmpTextEncrypted;
          if (_stmt.isNull(_columnIndexOfTextEncrypted)) {
            _tmpTextEncrypted = null;
          } else {
            _tmpTextEncrypted = _stmt.getBlob(_columnIndexOfTextEncrypted);
          }
          final String _tmpStagedPayloadId;
          if (_stmt.isNull(_columnIndexOfStagedPayloadId)) {
            _tmpStagedPayloadId = null;
          } else {
            _tmpStagedPayloadId = _stmt.getText(_columnIndexOfStagedPayloadId);
          }
          final Integer _tmpSubscriptionId;
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null;
          } else {
            _tmpSubscriptionId = (int) (_stmt.getLong(_columnIndexOfSubscriptionId));
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempt;
          _tmpAttempt = (int) (_stmt.getLong(_columnIndexOfAttempt));
          final Long _tmpNextAttemptAtMillis;
          if (_stmt.isNull(_columnIndexOfNextAttemptAtMillis)) {
            _tmpNextAttemptAtMillis = null;
          } else {
            _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final byte[] _tmpAttachmentIdsEncrypted;
          if (_stmt.isNull(_columnIndexOfAttachmentIdsEncrypted)) {
            _tmpAttachmentIdsEncrypted = null;
          } else {
            _tmpAttachmentIdsEncrypted = _stmt.getBlob(_columnIndexOfAttachmentIdsEncrypted);
          }
          final Long _tmpProviderMessageId;
          if (_stmt.isNull(_columnIndexOfProviderMessageId)) {
            _tmpProviderMessageId = null;
          } else {
            _tmpProviderMessageId = _stmt.getLong(_columnIndexOfProviderMessageId);
          }
          _result = new MmsTransactionEntity(_tmpId,_tmpConversationId,_tmpDirection,_tmpRecipientsEncrypted,_tmpSubjectEncrypted,_tmpTextEncrypted,_tmpStagedPayloadId,_tmpSubscriptionId,_tmpState,_tmpAttempt,_tmpNextAttemptAtMillis,_tmpCreatedAtMillis,_tmpAttachmentIdsEncrypted,_tmpProviderMessageId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Tells whether the conversation has a 'PLATFORM_OUTGOING' transaction in 'SENDING' created at
  // or after since.
  @Override
  public Object hasActivePlatformMms(final String conversationId, final long since,
      final Continuation<? super Boolean> $completion) {
    // The comparison is inclusive. For example, with since 1000, a row created at 1000 counts and
    // one created at 999 does not. Such older rows are what expirePlatformMms moves to
    // 'SEND_UNCONFIRMED' when given the same cutoff.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM mms_transactions WHERE conversationId = ? AND direction = 'PLATFORM_OUTGOING' AND state = 'SENDING' AND createdAtMillis >= ?)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 2;
        // since is a primitive and always bound.
        _stmt.bindLong(_argIndex, since);
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          // EXISTS yields 0 or 1, so in practice the result is true or false; the null paths only
          // cover a missing or NULL result.
          if (_tmp == null) {
            _result = null;
          } else {
            _result = _tmp != 0;
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits one conversation's attachments, oldest first, leaving out rows in 'DELETING' and rows
  // whose state is NULL.
  @Override
  public Flow<List<MmsAttachmentEntity>> observeMmsAttachments(final String conversationId) {
    // Rows that hideReceivedAttachment moves to 'DELETING' disappear from the next emission, while
    // deleteMmsAttachment removes rows outright.
    final String _sql = "SELECT * FROM mms_attachments WHERE conversationId = ? AND state != 'DELETING' ORDER BY createdAtMillis ASC";
    // Watches mms_attachments only; progress updates through updateMmsAttachmentProgress also
    // trigger a new emission.
    return FlowUtil.createFlow(__db, false, new String[] {"mms_attachments"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfMimeTypeEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeTypeEncrypted");
        final int _columnIndexOfOriginalNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalNameEncrypted");
        final int _columnIndexOfPlaintextBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plaintextBytes");
        final int _columnIndexOfQuality = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quality");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfPreviewPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewPayloadId");
        final int _columnIndexOfWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "width");
        final int _columnIndexOfHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "height");
        final int _columnIndexOfDurationMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "durationMillis");
        final int _columnIndexOfEstimatedOutputBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedOutputBytes");
        final int _columnIndexOfProcessedPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processedPayloadId");
        final int _columnIndexOfActualOutputBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualOutputBytes");
        final int _columnIndexOfProcessingState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingState");
        final int _columnIndexOfProcessingErrorEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingErrorEncrypted");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfSubscriptionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscriptionId");
        final int _columnIndexOfCarrierMaximumBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMaximumBytes");
        final int _columnIndexOfUsableMediaBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "usableMediaBytes");
        final int _columnIndexOfBudgetSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "budgetSource");
        final List<MmsAttachmentEntity> _result = new ArrayList<MmsAttachmentEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpMimeTypeEncrypted;
          if (_stmt.isNull(_columnIndexOfMimeTypeEncrypted)) {
            _tmpMimeTypeEncrypted = null;
          } else {
            _tmpMimeTypeEncrypted = _stmt.getBlob(_columnIndexOfMimeTypeEncrypted);
          }
          final byte[] _tmpOriginalNameEncrypted;
          if (_stmt.isNull(_columnIndexOfOriginalNameEncrypted)) {
            _tmpOriginalNameEncrypted = null;
          } else {
            _tmpOriginalNameEncrypted = _stmt.getBlob(_columnIndexOfOriginalNameEncrypted);
          }
          final long _tmpPlaintextBytes;
          _tmpPlaintextBytes = _stmt.getLong(_columnIndexOfPlaintextBytes);
          final String _tmpQuality;
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null;
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpPreviewPayloadId;
          if (_stmt.isNull(_columnIndexOfPreviewPayloadId)) {
            _tmpPreviewPayloadId = null;
          } else {
            _tmpPreviewPayloadId = _stmt.getText(_columnIndexOfPreviewPayloadId);
          }
          final Integer _tmpWidth;
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null;
          } else {
            _tmpWidth = (int) (_stmt.getLong(_columnIndexOfWidth));
          }
          final Integer _tmpHeight;
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null;
          } else {
            _tmpHeight = (int) (_stmt.getLong(_columnIndexOfHeight));
          }
          final Long _tmpDurationMillis;
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null;
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis);
          }
          final Long _tmpEstimatedOutputBytes;
          if (_stmt.isNull(_columnIndexOfEstimatedOutputBytes)) {
            _tmpEstimatedOutputBytes = null;
          } else {
            _tmpEstimatedOutputBytes = _stmt.getLong(_columnIndexOfEstimatedOutputBytes);
          }
          final String _tmpProcessedPayloadId;
          if (_stmt.isNull(_columnIndexOfProcessedPayloadId)) {
            _tmpProcessedPayloadId = null;
          } else {
            _tmpProcessedPayloadId = _stmt.getText(_columnIndexOfProcessedPayloadId);
          }
          final Long _tmpActualOutputBytes;
          if (_stmt.isNull(_columnIndexOfActualOutputBytes)) {
            _tmpActualOutputBytes = null;
          } else {
            _tmpActualOutputBytes = _stmt.getLong(_columnIndexOfActualOutputBytes);
          }
          final String _tmpProcessingState;
          if (_stmt.isNull(_columnIndexOfProcessingState)) {
            _tmpProcessingState = null;
          } else {
            _tmpProcessingState = _stmt.getText(_columnIndexOfProcessingState);
          }
          final byte[] _tmpProcessingErrorEncrypted;
          if (_stmt.isNull(_columnIndexOfProcessingErrorEncrypted)) {
            _tmpProcessingErrorEncrypted = null;
          } else {
            _tmpProcessingErrorEncrypted = _stmt.getBlob(_columnIndexOfProcessingErrorEncrypted);
          }
          final int _tmpProcessingProgress;
          // processingProgress is read without a null check and narrowed to int.
          _tmpProcessingProgress = (int) (_stmt.getLong(_columnIndexOfProcessingProgress));
          final Integer _tmpSubscriptionId;
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null;
          } else {
            _tmpSubscriptionId = (int) (_stmt.getLong(_columnIndexOfSubscriptionId));
          }
          final int _tmpCarrierMaximumBytes;
          // Both byte budgets are read as longs and narrowed to int, so a stored value beyond int
          // range would wrap.
          _tmpCarrierMaximumBytes = (int) (_stmt.getLong(_columnIndexOfCarrierMaximumBytes));
          final int _tmpUsableMediaBytes;
          _tmpUsableMediaBytes = (int) (_stmt.getLong(_columnIndexOfUsableMediaBytes));
          final String _tmpBudgetSource;
          if (_stmt.isNull(_columnIndexOfBudgetSource)) {
            _tmpBudgetSource = null;
          } else {
            _tmpBudgetSource = _stmt.getText(_columnIndexOfBudgetSource);
          }
          // Arguments follow the 22-column order used by the insert adapter.
          _result.add(new MmsAttachmentEntity(_tmpId,_tmpConversationId,_tmpMimeTypeEncrypted,_tmpOriginalNameEncrypted,_tmpPlaintextBytes,_tmpQuality,_tmpState,_tmpCreatedAtMillis,_tmpPreviewPayloadId,_tmpWidth,_tmpHeight,_tmpDurationMillis,_tmpEstimatedOutputBytes,_tmpProcessedPayloadId,_tmpActualOutputBytes,_tmpProcessingState,_tmpProcessingErrorEncrypted,_tmpProcessingProgress,_tmpSubscriptionId,_tmpCarrierMaximumBytes,_tmpUsableMediaBytes,_tmpBudgetSource));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads one attachment by id in any state, 'DELETING' included, or null when none exists.
  @Override
  public Object mmsAttachment(final String id,
      final Continuation<? super MmsAttachmentEntity> $completion) {
    final String _sql = "SELECT * FROM mms_attachments WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfMimeTypeEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeTypeEncrypted");
        final int _columnIndexOfOriginalNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalNameEncrypted");
        final int _columnIndexOfPlaintextBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plaintextBytes");
        final int _columnIndexOfQuality = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quality");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfPreviewPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewPayloadId");
        final int _columnIndexOfWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "width");
        final int _columnIndexOfHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "height");
        final int _columnIndexOfDurationMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "durationMillis");
        final int _columnIndexOfEstimatedOutputBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedOutputBytes");
        final int _columnIndexOfProcessedPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processedPayloadId");
        final int _columnIndexOfActualOutputBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualOutputBytes");
        final int _columnIndexOfProcessingState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingState");
        final int _columnIndexOfProcessingErrorEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingErrorEncrypted");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfSubscriptionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscriptionId");
        final int _columnIndexOfCarrierMaximumBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMaximumBytes");
        final int _columnIndexOfUsableMediaBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "usableMediaBytes");
        final int _columnIndexOfBudgetSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "budgetSource");
        final MmsAttachmentEntity _result;
        // Only the first row is read; no row gives null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpMimeTypeEncrypted;
          if (_stmt.isNull(_columnIndexOfMimeTypeEncrypted)) {
            _tmpMimeTypeEncrypted = null;
          } else {
            _tmpMimeTypeEncrypted = _stmt.getBlob(_columnIndexOfMimeTypeEncrypted);
          }
          final byte[] _tmpOriginalNameEncrypted;
          if (_stmt.isNull(_columnIndexOfOriginalNameEncrypted)) {
            _tmpOriginalNameEncrypted = null;
          } else {
            _tmpOriginalNameEncrypted = _stmt.getBlob(_columnIndexOfOriginalNameEncrypted);
          }
          final long _tmpPlaintextBytes;
          _tmpPlaintextBytes = _stmt.getLong(_columnIndexOfPlaintextBytes);
          final String _tmpQuality;
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null;
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpPreviewPayloadId;
          if (_stmt.isNull(_columnIndexOfPreviewPayloadId)) {
            _tmpPreviewPayloadId = null;
          } else {
            _tmpPreviewPayloadId = _stmt.getText(_columnIndexOfPreviewPayloadId);
          }
          final Integer _tmpWidth;
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null;
          } else {
            _tmpWidth = (int) (_stmt.getLong(_columnIndexOfWidth));
          }
          final Integer _tmpHeight;
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null;
          } else {
            _tmpHeight = (int) (_stmt.getLong(_columnIndexOfHeight));
          }
          final Long _tmpDurationMillis;
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null;
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis);
          }
          final Long _tmpEstimatedOutputBytes;
          if (_stmt.isNull(_columnIndexOfEstimatedOutputBytes)) {
            _tmpEstimatedOutputBytes = null;
          } else {
            _tmpEstimatedOutputBytes = _stmt.getLong(_columnIndexOfEstimatedOutputBytes);
          }
          final String _tmpProcessedPayloadId;
          if (_stmt.isNull(_columnIndexOfProcessedPayloadId)) {
            _tmpProcessedPayloadId = null;
          } else {
            _tmpProcessedPayloadId = _stmt.getText(_columnIndexOfProcessedPayloadId);
          }
          final Long _tmpActualOutputBytes;
          if (_stmt.isNull(_columnIndexOfActualOutputBytes)) {
            _tmpActualOutputBytes = null;
          } else {
            _tmpActualOutputBytes = _stmt.getLong(_columnIndexOfActualOutputBytes);
          }
          final String _tmpProcessingState;
          if (_stmt.isNull(_columnIndexOfProcessingState)) {
            _tmpProcessingState = null;
          } else {
            _tmpProcessingState = _stmt.getText(_columnIndexOfProcessingState);
          }
          final byte[] _tmpProcessingErrorEncrypted;
          if (_stmt.isNull(_columnIndexOfProcessingErrorEncrypted)) {
            _tmpProcessingErrorEncrypted = null;
          } else {
            _tmpProcessingErrorEncrypted = _stmt.getBlob(_columnIndexOfProcessingErrorEncrypted);
          }
          final int _tmpProcessingProgress;
          _tmpProcessingProgress = (int) (_stmt.getLong(_columnIndexOfProcessingProgress));
          final Integer _tmpSubscriptionId;
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null;
          } else {
            _tmpSubscriptionId = (int) (_stmt.getLong(_columnIndexOfSubscriptionId));
          }
          final int _tmpCarrierMaximumBytes;
          _tmpCarrierMaximumBytes = (int) (_stmt.getLong(_columnIndexOfCarrierMaximumBytes));
          final int _tmpUsableMediaBytes;
          _tmpUsableMediaBytes = (int) (_stmt.getLong(_columnIndexOfUsableMediaBytes));
          final String _tmpBudgetSource;
          if (_stmt.isNull(_columnIndexOfBudgetSource)) {
            _tmpBudgetSource = null;
          } else {
            _tmpBudgetSource = _stmt.getText(_columnIndexOfBudgetSource);
          }
          _result = new MmsAttachmentEntity(_tmpId,_tmpConversationId,_tmpMimeTypeEncrypted,_tmpOriginalNameEncrypted,_tmpPlaintextBytes,_tmpQuality,_tmpState,_tmpCreatedAtMillis,_tmpPreviewPayloadId,_tmpWidth,_tmpHeight,_tmpDurationMillis,_tmpEstimatedOutputBytes,_tmpProcessedPayloadId,_tmpActualOutputBytes,_tmpProcessingState,_tmpProcessingErrorEncrypted,_tmpProcessingProgress,_tmpSubscriptionId,_tmpCarrierMaximumBytes,_tmpUsableMediaBytes,_tmpBudgetSource);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists every attachment whose processingState is 'QUEUED' or 'PROCESSING', across all
  // conversations and in an order SQLite chooses, since there is no ORDER BY.
  @Override
  public Object processingMmsAttachments(
      final Continuation<? super List<MmsAttachmentEntity>> $completion) {
    // Rows whose processingState is NULL or has any other value are left out.
    final String _sql = "SELECT * FROM mms_attachments WHERE processingState IN ('QUEUED','PROCESSING')";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfMimeTypeEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeTypeEncrypted");
        final int _columnIndexOfOriginalNameEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalNameEncrypted");
        final int _columnIndexOfPlaintextBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plaintextBytes");
        final int _columnIndexOfQuality = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quality");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfPreviewPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previewPayloadId");
        final int _columnIndexOfWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "width");
        final int _columnIndexOfHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "height");
        final int _columnIndexOfDurationMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "durationMillis");
        final int _columnIndexOfEstimatedOutputBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedOutputBytes");
        final int _columnIndexOfProcessedPayloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processedPayloadId");
        final int _columnIndexOfActualOutputBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualOutputBytes");
        final int _columnIndexOfProcessingState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingState");
        final int _columnIndexOfProcessingErrorEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingErrorEncrypted");
        final int _columnIndexOfProcessingProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "processingProgress");
        final int _columnIndexOfSubscriptionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscriptionId");
        final int _columnIndexOfCarrierMaximumBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMaximumBytes");
        final int _columnIndexOfUsableMediaBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "usableMediaBytes");
        final int _columnIndexOfBudgetSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "budgetSource");
        final List<MmsAttachmentEntity> _result = new ArrayList<MmsAttachmentEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpMimeTypeEncrypted;
          if (_stmt.isNull(_columnIndexOfMimeTypeEncrypted)) {
            _tmpMimeTypeEncrypted = null;
          } else {
            _tmpMimeTypeEncrypted = _stmt.getBlob(_columnIndexOfMimeTypeEncrypted);
          }
          final byte[] _tmpOriginalNameEncrypted;
          if (_stmt.isNull(_columnIndexOfOriginalNameEncrypted)) {
            _tmpOriginalNameEncrypted = null;
          } else {
            _tmpOriginalNameEncrypted = _stmt.getBlob(_columnIndexOfOriginalNameEncrypted);
          }
          final long _tmpPlaintextBytes;
          _tmpPlaintextBytes = _stmt.getLong(_columnIndexOfPlaintextBytes);
          final String _tmpQuality;
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null;
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpPreviewPayloadId;
          if (_stmt.isNull(_columnIndexOfPreviewPayloadId)) {
            _tmpPreviewPayloadId = null;
          } else {
            _tmpPreviewPayloadId = _stmt.getText(_columnIndexOfPreviewPayloadId);
          }
          final Integer _tmpWidth;
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null;
          } else {
            _tmpWidth = (int) (_stmt.getLong(_columnIndexOfWidth));
          }
          final Integer _tmpHeight;
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null;
          } else {
            _tmpHeight = (int) (_stmt.getLong(_columnIndexOfHeight));
          }
          final Long _tmpDurationMillis;
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null;
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis);
          }
          final Long _tmpEstimatedOutputBytes;
          if (_stmt.isNull(_columnIndexOfEstimatedOutputBytes)) {
            _tmpEstimatedOutputBytes = null;
          } else {
            _tmpEstimatedOutputBytes = _stmt.getLong(_columnIndexOfEstimatedOutputBytes);
          }
          final String _tmpProcessedPayloadId;
          if (_stmt.isNull(_columnIndexOfProcessedPayloadId)) {
            _tmpProcessedPayloadId = null;
          } else {
            _tmpProcessedPayloadId = _stmt.getText(_columnIndexOfProcessedPayloadId);
          }
          final Long _tmpActualOutputBytes;
          if (_stmt.isNull(_columnIndexOfActualOutputBytes)) {
            _tmpActualOutputBytes = null;
          } else {
            _tmpActualOutputBytes = _stmt.getLong(_columnIndexOfActualOutputBytes);
          }
          final String _tmpProcessingState;
          if (_stmt.isNull(_columnIndexOfProcessingState)) {
            _tmpProcessingState = null;
          } else {
            _tmpProcessingState = _stmt.getText(_columnIndexOfProcessingState);
          }
          final byte[] _tmpProcessingErrorEncrypted;
          if (_stmt.isNull(_columnIndexOfProcessingErrorEncrypted)) {
            _tmpProcessingErrorEncrypted = null;
          } else {
            _tmpProcessingErrorEncrypted = _stmt.getBlob(_columnIndexOfProcessingErrorEncrypted);
          }
          final int _tmpProcessingProgress;
          _tmpProcessingProgress = (int) (_stmt.getLong(_columnIndexOfProcessingProgress));
          final Integer _tmpSubscriptionId;
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null;
          } else {
            _tmpSubscriptionId = (int) (_stmt.getLong(_columnIndexOfSubscriptionId));
          }
          final int _tmpCarrierMaximumBytes;
          _tmpCarrierMaximumBytes = (int) (_stmt.getLong(_columnIndexOfCarrierMaximumBytes));
          final int _tmpUsableMediaBytes;
          _tmpUsableMediaBytes = (int) (_stmt.getLong(_columnIndexOfUsableMediaBytes));
          final String _tmpBudgetSource;
          if (_stmt.isNull(_columnIndexOfBudgetSource)) {
            _tmpBudgetSource = null;
          } else {
            _tmpBudgetSource = _stmt.getText(_columnIndexOfBudgetSource);
          }
          _result.add(new MmsAttachmentEntity(_tmpId,_tmpConversationId,_tmpMimeTypeEncrypted,_tmpOriginalNameEncrypted,_tmpPlaintextBytes,_tmpQuality,_tmpState,_tmpCreatedAtMillis,_tmpPreviewPayloadId,_tmpWidth,_tmpHeight,_tmpDurationMillis,_tmpEstimatedOutputBytes,_tmpProcessedPayloadId,_tmpActualOutputBytes,_tmpProcessingState,_tmpProcessingErrorEncrypted,_tmpProcessingProgress,_tmpSubscriptionId,_tmpCarrierMaximumBytes,_tmpUsableMediaBytes,_tmpBudgetSource));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reads one message by id with no state filter, so it also returns rows in DELETING and DELETED.
  @Override
  public Object messageById(final String id,
      final Continuation<? super MessageEntity> $completion) {
    final String _sql = "SELECT * FROM messages WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final MessageEntity _result;
        // Only the first row is read; a missing id gives null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result = new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the latest sentAtMillis among one conversation's messages in DELETING or DELETED. The
  // parameter named id is matched against conversationId.
  @Override
  public Object latestRemovedTime(final String id, final Continuation<? super Long> $completion) {
    // MAX over no rows yields a single NULL row, which becomes null below. For example, removed
    // messages at 100 and 250 give 250.
    final String _sql = "SELECT MAX(sentAtMillis) FROM messages WHERE conversationId = ? AND deliveryState IN ('DELETING','DELETED')";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final Long _result;
        // The aggregate always returns one row, so null here means no removed message exists in
        // that conversation.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getLong(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the newest visible message of one conversation, or null if none is visible. The
  // parameter id is matched against conversationId.
  @Override
  public Object latestVisibleMessage(final String id,
      final Continuation<? super MessageEntity> $completion) {
    // Same filter and order as observeMessageWindow with LIMIT 1, so it equals the first element
    // of that window.
    final String _sql = "SELECT * FROM messages WHERE conversationId = ? AND deliveryState NOT IN ('DELETING','DELETED') ORDER BY sentAtMillis DESC, id DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final MessageEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result = new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Delegates to InboxDao's default messageRemovalAliases with this DAO as the receiver. No
  // transaction or connection is opened here, so whatever that body reads runs through this DAO's
  // own methods.
  @Override
  public Object messageRemovalAliases(final MessageEntity row,
      final Continuation<? super List<MessageEntity>> $completion) {
    return InboxDao.DefaultImpls.messageRemovalAliases(InboxDao_Impl.this, row, $completion);
  }

  // First page of messages in 'DELETING', at most 100, ordered by sentAtMillis only; rows with
  // equal times come in an order SQLite chooses.
  @Override
  public Object pendingMessageRemovals(
      final Continuation<? super List<MessageEntity>> $completion) {
    // LIMIT 100 caps one call. Later pages come from pendingMessageRemovalPage, keyed on the last
    // row seen.
    final String _sql = "SELECT * FROM messages WHERE deliveryState = 'DELETING' ORDER BY sentAtMillis LIMIT 100";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Next page of 'DELETING' messages after a (sentAtMillis, id) position, at most 100, ordered by
  // time and then id.
  @Override
  public Object pendingMessageRemovalPage(final long afterTime, final String afterId,
      final Continuation<? super List<MessageEntity>> $completion) {
    // The WHERE clause is a tuple comparison written out. Given the previous page's last row
    // (5000, 'm7'), rows at 5001 or later qualify, and so do rows at 5000 whose id sorts after
    // 'm7'. Ids compare as text.
    final String _sql = "SELECT * FROM messages WHERE deliveryState = 'DELETING' AND (sentAtMillis > ? OR (sentAtMillis = ? AND id > ?)) ORDER BY sentAtMillis, id LIMIT 100";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // afterTime fills two placeholders, for the strict-later test and the equal-time test, so
        // it is bound at both 1 and 2.
        _stmt.bindLong(_argIndex, afterTime);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, afterTime);
        _argIndex = 3;
        // A null afterId binds NULL, making id > NULL never true, so only rows strictly after
        // afterTime are returned.
        if (afterId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, afterId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits how many messages of one conversation are in 'DELETING', re-counting after any change to
  // messages. The parameter id is matched against conversationId.
  @Override
  public Flow<Integer> observePendingMessageRemovalCount(final String id) {
    final String _sql = "SELECT COUNT(*) FROM messages WHERE conversationId = ? AND deliveryState = 'DELETING'";
    return FlowUtil.createFlow(__db, false, new String[] {"messages"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final Integer _result;
        // COUNT(*) always returns one row, so each emission is a number, 0 when nothing is
        // pending.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = (int) (_stmt.getLong(0));
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns up to 100 of one conversation's messages sent between since and before, both
  // inclusive, in a settled state ('RECEIVED', 'SENT', 'DELIVERED' or 'DELIVERY_UNKNOWN'), oldest
  // first.
  @Override
  public Object expiringMessages(final String id, final long since, final long before,
      final Continuation<? super List<MessageEntity>> $completion) {
    // For example, with since 100 and before 200, messages at 100 and at 200 both qualify. Rows
    // already in DELETING or DELETED, or still in other states, are skipped. With more than 100
    // matches, the oldest 100 are returned.
    final String _sql = "SELECT * FROM messages WHERE conversationId = ? AND sentAtMillis >= ? AND sentAtMillis <= ? AND deliveryState IN ('RECEIVED','SENT','DELIVERED','DELIVERY_UNKNOWN') ORDER BY sentAtMillis LIMIT 100";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
        // since and before are primitives and always bound; if since is greater than before, no
        // row can satisfy both bounds.
        _stmt.bindLong(_argIndex, since);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, before);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEncrypted");
        final int _columnIndexOfBodyEncrypted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyEncrypted");
        final int _columnIndexOfSentAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAtMillis");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfDeliveryState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryState");
        final int _columnIndexOfCarrierMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "carrierMessageId");
        final List<MessageEntity> _result = new ArrayList<MessageEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final byte[] _tmpSenderEncrypted;
          if (_stmt.isNull(_columnIndexOfSenderEncrypted)) {
            _tmpSenderEncrypted = null;
          } else {
            _tmpSenderEncrypted = _stmt.getBlob(_columnIndexOfSenderEncrypted);
          }
          final byte[] _tmpBodyEncrypted;
          if (_stmt.isNull(_columnIndexOfBodyEncrypted)) {
            _tmpBodyEncrypted = null;
          } else {
            _tmpBodyEncrypted = _stmt.getBlob(_columnIndexOfBodyEncrypted);
          }
          final long _tmpSentAtMillis;
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis);
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpDeliveryState;
          if (_stmt.isNull(_columnIndexOfDeliveryState)) {
            _tmpDeliveryState = null;
          } else {
            _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState);
          }
          final Long _tmpCarrierMessageId;
          if (_stmt.isNull(_columnIndexOfCarrierMessageId)) {
            _tmpCarrierMessageId = null;
          } else {
            _tmpCarrierMessageId = _stmt.getLong(_columnIndexOfCarrierMessageId);
          }
          _result.add(new MessageEntity(_tmpId,_tmpConversationId,_tmpSenderEncrypted,_tmpBodyEncrypted,_tmpSentAtMillis,_tmpDirection,_tmpDeliveryState,_tmpCarrierMessageId));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets carrierMessageId on one message in any deliveryState and returns Unit. A missing id
  // changes nothing and is not reported.
  @Override
  public Object updateSmsProviderId(final String messageId, final long providerId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE messages SET carrierMessageId = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The provider id is parameter 1 and the message id parameter 2, the reverse of the
        // method's argument order, matching the SET-before-WHERE order in the SQL.
        _stmt.bindLong(_argIndex, providerId);
        _argIndex = 2;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, messageId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes a message only if both its id and its carrierMessageId match, so a row whose provider
  // id no longer equals providerId is left in place.
  @Override
  public Object deleteDuplicateImportedSms(final String importedId, final long providerId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM messages WHERE id = ? AND carrierMessageId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (importedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, importedId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, providerId);
        // The row count is not read back, so callers get Unit whether or not a row was deleted.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Writes a new encrypted preview and updatedAtMillis for one conversation. A null preview stores
  // NULL. Because updatedAtMillis drives the inbox ordering, this write moves the conversation
  // within observeInbox.
  @Override
  public Object updateConversationPreview(final String conversationId, final byte[] preview,
      final long time, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE conversations SET previewEncrypted = ?, updatedAtMillis = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (preview == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, preview);
        }
        _argIndex = 2;
        // time is always bound, even when preview is null.
        _stmt.bindLong(_argIndex, time);
        _argIndex = 3;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Changes one message's deliveryState unless it is in 'DELETING' or 'DELETED', so a late status
  // report cannot move a message out of removal. A message whose current state is NULL is also
  // left alone, since NULL NOT IN (...) is not true.
  @Override
  public Object updateDeliveryState(final String messageId, final String state,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE messages SET deliveryState = ? WHERE id = ? AND deliveryState NOT IN ('DELETING','DELETED')";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The new state is parameter 1 and the id parameter 2, opposite to the argument order.
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 2;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, messageId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets state, attempt and nextAttemptAtMillis of one MMS transaction with no check of the stored
  // values. A null nextAttemptAtMillis clears the stored retry time.
  @Override
  public Object updateMmsState(final String id, final String state, final int attempt,
      final Long nextAttemptAtMillis, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE mms_transactions SET state = ?, attempt = ?, nextAttemptAtMillis = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, attempt);
        _argIndex = 3;
        if (nextAttemptAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, nextAttemptAtMillis);
        }
        _argIndex = 4;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves a 'PLATFORM_OUTGOING' transaction to the given final state only while it is 'SENDING' or
  // 'SEND_UNCONFIRMED'. The returned count tells the caller whether this call made the change.
  @Override
  public Object finishPlatformMms(final String id, final String state,
      final Continuation<? super Integer> $completion) {
    // For example, the first call for a row in 'SENDING' returns 1; a second call after that finds
    // the new state, matches nothing and returns 0.
    final String _sql = "UPDATE mms_transactions SET state = ? WHERE id = ? AND direction = 'PLATFORM_OUTGOING' AND state IN ('SENDING','SEND_UNCONFIRMED')";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        // After step runs the UPDATE, getTotalChangedRows reads how many rows that statement
        // changed on this connection, and that count is returned as the Integer result.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves every 'PLATFORM_OUTGOING' transaction of one conversation still in 'SENDING' and created
  // strictly before the cutoff to 'SEND_UNCONFIRMED', and returns how many rows moved.
  @Override
  public Object expirePlatformMms(final String conversationId, final long before,
      final Continuation<? super Integer> $completion) {
    // The cutoff is exclusive here and inclusive in hasActivePlatformMms, so with the same value a
    // row created exactly at before counts as active there and is not expired here.
    final String _sql = "UPDATE mms_transactions SET state = 'SEND_UNCONFIRMED' WHERE direction = 'PLATFORM_OUTGOING' AND state = 'SENDING' AND conversationId = ? AND createdAtMillis < ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, before);
        _stmt.step();
        // The count can exceed 1 when several sends are older than the cutoff.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves a 'PLATFORM_INCOMING' transaction from the expected state to next and sets its
  // stagedPayloadId, but only if both state and attempt still equal the caller's values; the
  // changed-row count tells whether the change applied.
  @Override
  public Object advanceIncomingMms(final String id, final String expected, final String next,
      final String payload, final int attempt,
      final Continuation<? super Integer> $completion) {
    // For example, a row in state S with attempt 3: advanceIncomingMms(id, S, T, p, 3) returns 1;
    // the same call with attempt 2 returns 0 and leaves the row alone.
    final String _sql = "UPDATE mms_transactions SET state = ?, stagedPayloadId = ? WHERE id = ? AND direction = 'PLATFORM_INCOMING' AND state = ? AND attempt = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Parameters are bound in SQL order, next, payload, id, expected, attempt, which differs
        // from the method's argument order.
        int _argIndex = 1;
        if (next == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, next);
        }
        _argIndex = 2;
        if (payload == null) {
          // A null payload stores NULL in stagedPayloadId.
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, payload);
        }
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 4;
        if (expected == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, expected);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, attempt);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Starts a new download for a 'PLATFORM_INCOMING' transaction. It sets 'DOWNLOADING', clears
  // stagedPayloadId and adds 1 to attempt, but only when the stored state and attempt equal the
  // caller's values.
  @Override
  public Object beginIncomingMms(final String id, final String expected, final int attempt,
      final Continuation<? super Integer> $completion) {
    // attempt = attempt + 1 runs in the same statement as the check. A row in state S with attempt
    // 2 becomes DOWNLOADING with attempt 3; a second call still passing 2 then matches nothing and
    // gets 0. After this call, advanceIncomingMms has to be given the new attempt value.
    final String _sql = "UPDATE mms_transactions SET state = 'DOWNLOADING', stagedPayloadId = NULL, attempt = attempt + 1 WHERE id = ? AND direction = 'PLATFORM_INCOMING' AND state = ? AND attempt = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
        if (expected == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, expected);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, attempt);
        _stmt.step();
        // Returns how many rows changed: 0 means the transaction was missing, not incoming, or no
        // longer in the expected state and attempt.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Stores the encrypted attachment id list on a received incoming transaction once. The row must
  // match id, attempt and conversationId, be 'PLATFORM_INCOMING' in 'RECEIVED', and still have no
  // list.
  @Override
  public Object bindReceivedMmsAttachments(final String id, final int attempt,
      final String conversationId, final byte[] encrypted,
      final Continuation<? super Integer> $completion) {
    // The IS NULL test makes the write one-time: a second call for the same row returns 0 and
    // keeps the first list.
    final String _sql = "UPDATE mms_transactions SET attachmentIdsEncrypted = ? WHERE id = ? AND attempt = ? AND conversationId = ? AND direction = 'PLATFORM_INCOMING' AND state = 'RECEIVED' AND attachmentIdsEncrypted IS NULL";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null encrypted list binds NULL, so the row still matches IS NULL on a later call.
        if (encrypted == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, encrypted);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, attempt);
        _argIndex = 4;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Records the provider message id on a transaction only while none is stored, and returns 1 if
  // it was set or 0 if the row was missing or already had one.
  @Override
  public Object attachMmsProviderMessage(final String id, final long providerMessageId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE mms_transactions SET providerMessageId = ? WHERE id = ? AND providerMessageId IS NULL";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The provider id is a primitive, so this method can never write NULL; only the upsert
        // adapter can.
        _stmt.bindLong(_argIndex, providerMessageId);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes an attachment row outright, unlike hideReceivedAttachment, which only moves it to
  // 'DELETING'. A missing id changes nothing and is not reported.
  @Override
  public Object deleteMmsAttachment(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM mms_attachments WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Overwrites all five processing columns of one attachment in one statement. Any argument left
  // null clears that column, so callers must pass every value they want kept.
  @Override
  public Object updateMmsAttachmentProcessing(final String id, final String processedPayloadId,
      final Long actualBytes, final String state, final byte[] errorEncrypted, final int progress,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE mms_attachments SET processedPayloadId = ?, actualOutputBytes = ?, processingState = ?, processingErrorEncrypted = ?, processingProgress = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (processedPayloadId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, processedPayloadId);
        }
        _argIndex = 2;
        if (actualBytes == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // actualBytes is a boxed Long; null binds NULL rather than 0.
          _stmt.bindLong(_argIndex, actualBytes);
        }
        _argIndex = 3;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 4;
        if (errorEncrypted == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, errorEncrypted);
        }
        _argIndex = 5;
        // progress is a primitive and always written, whatever the state.
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 6;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Updates processingProgress only while processingState is 'PROCESSING'. A progress report that
  // arrives after the state has moved on matches nothing and is dropped.
  @Override
  public Object updateMmsAttachmentProgress(final String id, final int progress,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE mms_attachments SET processingProgress = ? WHERE id = ? AND processingState = 'PROCESSING'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets or clears the archived flag of one conversation as 1 or 0, which moves it in or out of
  // observeInbox on the next emission.
  @Override
  public Object setArchived(final String conversationId, final boolean archived,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE conversations SET archived = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // true becomes 1 and false becomes 0, the same encoding the insert adapter writes.
        final int _tmp = archived ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every part status row of one message, whatever the part index or phase. The parameter
  // id is matched against messageId.
  @Override
  public Object removePartStatuses(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM sms_part_status WHERE messageId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves one message from 'DELETING' to 'DELETED'. A message in any other state, or a missing id,
  // is left unchanged and no count is returned.
  @Override
  public Object finishMessageRemoval(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE messages SET deliveryState = 'DELETED' WHERE id = ? AND deliveryState = 'DELETING'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Hides a received attachment by moving it from 'RECEIVED' to 'DELETING', but only if it belongs
  // to the given conversation. The count is 1 when it changed and 0 otherwise.
  @Override
  public Object hideReceivedAttachment(final String id, final String conversationId,
      final Continuation<? super Integer> $completion) {
    // Both id and conversationId must match, so an id paired with another conversation changes
    // nothing.
    final String _sql = "UPDATE mms_attachments SET state = 'DELETING' WHERE id = ? AND conversationId = ? AND state = 'RECEIVED'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets unreadCount to 0 for one conversation. A missing or null id changes nothing, and the call
  // still returns Unit.
  @Override
  public Object markRead(final String conversationId, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE conversations SET unreadCount = 0 WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Room asks for the type converters this DAO depends on. The list is empty because every column
  // maps directly to a String, a byte array or a number.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
