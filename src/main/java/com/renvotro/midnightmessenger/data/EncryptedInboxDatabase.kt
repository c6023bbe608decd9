/*
 * Declares a Room database over seven entity tables and hands out one shared instance per process
 * through get. The companion builds it lazily under a lock and registers a chain of single-step
 * migrations, which Room runs in order to lift an older file to version 10. Every migration only
 * creates tables and indexes or adds columns, so existing rows survive each upgrade.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the last migration's end version; raising it without a matching Migration
 * makes Room throw when an existing database is opened, since no destructive fallback is
 * configured.
 */
@Database(
    entities = [
        ConversationEntity::class,
        MessageEntity::class,
        ReactionEntity::class,
        SmsSendRecordEntity::class,
        SmsPartStatusEntity::class,
        MmsTransactionEntity::class,
        MmsAttachmentEntity::class
    ],
    version = 10,
    exportSchema = true
)
/**
 * The converters in EnumConverters apply to every entity and DAO in this database.
 */
@TypeConverters(EnumConverters::class)
abstract class EncryptedInboxDatabase : RoomDatabase() {
    abstract fun inboxDao(): InboxDao

    companion object {
        @Volatile private var instance: EncryptedInboxDatabase? = null

        /**
         * Each migration's SQL must match exactly the columns, nullability, keys and indexes Room
         * expects for the entity at the target version, or Room's schema check fails after
         * migrating.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `sms_part_status` (`messageId` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, `phase` TEXT NOT NULL, `succeeded` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `partIndex`, `phase`))")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `mms_transactions` (`id` TEXT NOT NULL, `conversationId` TEXT, `direction` TEXT NOT NULL, `recipientsEncrypted` BLOB NOT NULL, `subjectEncrypted` BLOB, `textEncrypted` BLOB, `stagedPayloadId` TEXT, `subscriptionId` INTEGER, `state` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // Room names entity indexes index_<table>_<column> by default, so these names must
                // keep that form.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_mms_transactions_state` ON `mms_transactions` (`state`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_mms_transactions_nextAttemptAtMillis` ON `mms_transactions` (`nextAttemptAtMillis`)")
            }
        }


        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `mms_attachments` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `mimeTypeEncrypted` BLOB NOT NULL, `originalNameEncrypted` BLOB NOT NULL, `plaintextBytes` INTEGER NOT NULL, `quality` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_mms_attachments_conversationId` ON `mms_attachments` (`conversationId`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_mms_attachments_createdAtMillis` ON `mms_attachments` (`createdAtMillis`)")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // All five columns are nullable, so SQLite can add them to a populated table
                // without defaults, and existing rows read null.
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `previewPayloadId` TEXT")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `width` INTEGER")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `height` INTEGER")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `durationMillis` INTEGER")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `estimatedOutputBytes` INTEGER")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `processedPayloadId` TEXT")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `actualOutputBytes` INTEGER")
                // SQLite rejects adding a NOT NULL column without a default, so existing
                // attachments are backfilled as STAGED.
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `processingState` TEXT NOT NULL DEFAULT 'STAGED'")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `processingErrorEncrypted` BLOB")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing attachments start at progress 0.
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `processingProgress` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `subscriptionId` INTEGER")
                // Rows that existed before version 8 all receive these same fixed values.
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `carrierMaximumBytes` INTEGER NOT NULL DEFAULT 600000")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `usableMediaBytes` INTEGER NOT NULL DEFAULT 581000")
                database.execSQL("ALTER TABLE `mms_attachments` ADD COLUMN `budgetSource` TEXT NOT NULL DEFAULT 'Safe default'")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Added as nullable, so transactions created before version 9 hold null here.
                database.execSQL("ALTER TABLE `mms_transactions` ADD COLUMN `attachmentIdsEncrypted` BLOB")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `mms_transactions` ADD COLUMN `providerMessageId` INTEGER")
            }
        }

        /**
         * Double-checked locking: the first read avoids locking once built, and the second, inside
         * synchronized, keeps two threads that both saw null from building two databases.
         */
        fun get(context: Context): EncryptedInboxDatabase = instance ?: synchronized(this) {
            // The application context keeps the singleton from holding an Activity. Every step
            // from 1 to 10 is registered; dropping one leaves no path for files at that version.
            instance ?: Room.databaseBuilder(context.applicationContext, EncryptedInboxDatabase::class.java, "midnight-inbox.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10).build().also { instance = it }
        }
    }
}
