/*
 * Opens, creates and checks the SQLite file of the encrypted inbox through Room. TABLES and CREATE
 * drive every step: createAllTables runs CREATE in order, dropAllTables, clearAllTables and the
 * invalidation tracker use TABLES, and onValidateSchema compares each table in the file with a
 * TableInfo that expected rebuilds by parsing the same CREATE text. inboxDao hands out one
 * InboxDao_Impl per database, built on first use.
 */
package com.renvotro.midnightmessenger.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.RoomOpenDelegateMarker;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * The Room database behind EncryptedInboxDatabase, found by Room.databaseBuilder under this
 * name. It creates the version 10 schema that the entities and InboxDao_Impl use, and checks an
 * opened or migrated file against that schema.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class EncryptedInboxDatabase_Impl extends EncryptedInboxDatabase {
  // The order is shared with CREATE: entry i here must be the table that CREATE[i] makes, because
  // onValidateSchema pairs the two arrays by index.
  private static final String[] TABLES = {"conversations", "messages", "reactions", "sms_send_records",
      "sms_part_status", "mms_transactions", "mms_attachments"};

  // One CREATE TABLE per entity, in TABLES order, then the indices of the entities that have some.
  private static final String[] CREATE = {
      "CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `channel` TEXT NOT NULL, `displayNameEncrypted` BLOB NOT NULL, `addressEncrypted` BLOB NOT NULL, `previewEncrypted` BLOB NOT NULL, `draftEncrypted` BLOB, `updatedAtMillis` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `participantCount` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `carrierThreadId` INTEGER, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderEncrypted` BLOB NOT NULL, `bodyEncrypted` BLOB NOT NULL, `sentAtMillis` INTEGER NOT NULL, `direction` TEXT NOT NULL, `deliveryState` TEXT NOT NULL, `carrierMessageId` INTEGER, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `reactions` (`id` TEXT NOT NULL, `messageId` TEXT NOT NULL, `senderEncrypted` BLOB NOT NULL, `emojiEncrypted` BLOB NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `sms_send_records` (`messageId` TEXT NOT NULL, `subscriptionId` INTEGER, `partCount` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`messageId`))",
      "CREATE TABLE IF NOT EXISTS `sms_part_status` (`messageId` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, `phase` TEXT NOT NULL, `succeeded` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `partIndex`, `phase`))",
      "CREATE TABLE IF NOT EXISTS `mms_transactions` (`id` TEXT NOT NULL, `conversationId` TEXT, `direction` TEXT NOT NULL, `recipientsEncrypted` BLOB NOT NULL, `subjectEncrypted` BLOB, `textEncrypted` BLOB, `stagedPayloadId` TEXT, `subscriptionId` INTEGER, `state` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER, `createdAtMillis` INTEGER NOT NULL, `attachmentIdsEncrypted` BLOB, `providerMessageId` INTEGER, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `mms_attachments` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `mimeTypeEncrypted` BLOB NOT NULL, `originalNameEncrypted` BLOB NOT NULL, `plaintextBytes` INTEGER NOT NULL, `quality` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `previewPayloadId` TEXT, `width` INTEGER, `height` INTEGER, `durationMillis` INTEGER, `estimatedOutputBytes` INTEGER, `processedPayloadId` TEXT, `actualOutputBytes` INTEGER, `processingState` TEXT NOT NULL, `processingErrorEncrypted` BLOB, `processingProgress` INTEGER NOT NULL, `subscriptionId` INTEGER, `carrierMaximumBytes` INTEGER NOT NULL, `usableMediaBytes` INTEGER NOT NULL, `budgetSource` TEXT NOT NULL, PRIMARY KEY(`id`))",
      "CREATE INDEX IF NOT EXISTS `index_mms_transactions_state` ON `mms_transactions` (`state`)",
      "CREATE INDEX IF NOT EXISTS `index_mms_transactions_nextAttemptAtMillis` ON `mms_transactions` (`nextAttemptAtMillis`)",
      "CREATE INDEX IF NOT EXISTS `index_mms_attachments_conversationId` ON `mms_attachments` (`conversationId`)",
      "CREATE INDEX IF NOT EXISTS `index_mms_attachments_createdAtMillis` ON `mms_attachments` (`createdAtMillis`)",
  };

  // volatile so the unlocked read in inboxDao sees a fully built object stored by another thread.
  private volatile InboxDao _inboxDao;

  @Override
  @NonNull
  protected RoomOpenDelegateMarker createOpenDelegate() {
    // 10 is the schema version the file is opened at; the two strings are the identity hashes Room
    // keeps in the file and compares on open.
    return new RoomOpenDelegate(10, "6fa884cd39ef1eab26898036c41bbc69", "6fa884cd39ef1eab26898036c41bbc69") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Table statements come before index statements in CREATE, so each index is made after its
        // table; IF NOT EXISTS lets a repeat run leave existing objects alone.
        for (final String sql : CREATE) {
          SQLite.execSQL(connection, sql);
        }
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only tables are dropped; SQLite removes a table's indices with it.
        for (final String table : TABLES) {
          SQLite.execSQL(connection, "DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      // Nothing beyond createAllTables: the schema has no triggers, views or seed rows.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Sets up change tracking on every open, which lets the Flow queries of InboxDao emit
        // again after writes to these tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before migrations; it clears Room's FTS sync triggers, and this schema creates
        // none.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // The migrations leave nothing to restore: no FTS triggers or foreign keys were switched off.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Each table read from the file must equal the one its CREATE statement above makes.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // Only the first TABLES.length entries of CREATE are tables; the four index statements
        // after them are checked through expected, which finds them by table name. The first table
        // that differs ends the check.
        for (int i = 0; i < TABLES.length; i++) {
          final TableInfo expected = expected(TABLES[i], CREATE[i]);
          final TableInfo found = TableInfo.read(connection, TABLES[i]);
          if (!expected.equals(found)) {
            // The message names the table and prints both descriptions, so a failed open shows
            // which column or index differs.
            return new RoomOpenDelegate.ValidationResult(false, TABLES[i] + "(com.renvotro.midnightmessenger.data).\n Expected:\n" + expected + "\n Found:\n" + found);
          }
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  // Reads the columns, primary key and indices back out of this class's own CREATE statements.
  private static TableInfo expected(final String table, final String create) {
    // Everything between the first "(" and the last ", PRIMARY KEY(" is the column list; for
    // sms_send_records that is four definitions from `messageId` TEXT NOT NULL to
    // `createdAtMillis` INTEGER NOT NULL. Each CREATE TABLE must therefore end in a PRIMARY KEY
    // clause, and no column definition may contain ", ".
    final String body = create.substring(create.indexOf('(') + 1, create.lastIndexOf(", PRIMARY KEY("));
    // 12 is the length of "PRIMARY KEY(", and the end stops before the key's own ")"; for
    // sms_part_status this yields messageId, partIndex and phase.
    final List<String> keys = Arrays.asList(create.substring(create.lastIndexOf("PRIMARY KEY(") + 12,
        create.lastIndexOf(')') - 1).replace("`", "").split(", "));
    final Map<String, TableInfo.Column> columns = new LinkedHashMap<>();
    for (final String definition : body.split(", ")) {
      final String[] words = definition.replace("`", "").split(" ");
      // words[0] is the column name and words[1] its type; the key position is 1-based and 0 for a
      // column outside the key, so in sms_part_status partIndex gets 2 and phase gets 3.
      columns.put(words[0], new TableInfo.Column(words[0], words[1], definition.endsWith("NOT NULL"),
          keys.indexOf(words[0]) + 1, null, TableInfo.CREATED_FROM_ENTITY));
    }
    final Set<TableInfo.Index> indices = new HashSet<>();
    for (final String sql : CREATE) {
      if (sql.startsWith("CREATE INDEX") && sql.contains("ON `" + table + "`")) {
        final String[] words = sql.replace("`", "").split(" ");
        // With backticks gone, "CREATE INDEX IF NOT EXISTS name ON table (column)" splits so
        // words[5] is the index name; the column is cut from between "(`" and "`)", so each index
        // read here has one column and none is unique.
        indices.add(new TableInfo.Index(words[5], false,
            Collections.singletonList(sql.substring(sql.lastIndexOf('(') + 2, sql.lastIndexOf(')') - 1))));
      }
    }
    return new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(), indices);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views, so only the seven tables are watched.
    return new InvalidationTracker(this, new HashMap<String, String>(0),
        new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // false because no table declares foreign keys; every table in TABLES is emptied.
    performClear(false, TABLES);
  }

  @Override
  @NonNull
  protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
    final Map<KClass<?>, List<KClass<?>>> _typeConvertersMap = new HashMap<>();
    // InboxDao is listed with an empty list, so no type converter has to be supplied when the
    // database is built.
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(InboxDao.class), Collections.<KClass<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public InboxDao inboxDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check inside the lock keeps two threads from building two instances.
    if (_inboxDao != null) {
      return _inboxDao;
    }
    synchronized (this) {
      if (_inboxDao == null) {
        _inboxDao = new InboxDao_Impl(this);
      }
      return _inboxDao;
    }
  }
}
