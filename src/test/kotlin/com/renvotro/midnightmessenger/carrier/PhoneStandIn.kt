package com.renvotro.midnightmessenger.carrier

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The phone around the default-SMS app in the tests: the telephony providers (sms, mms, mms-sms)
 * as an in-memory SQLite store with the columns the app reads, the SMS role and permissions, and
 * GSM SMS-DELIVER PDUs as a carrier would hand them to the app.
 */
class TelephonyStandIn : ContentProvider() {
    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        last?.close()
        db = SQLiteDatabase.create(null).also { last = it }
        db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER, status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE mms(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER DEFAULT 0, m_type INTEGER DEFAULT 132, ct_t TEXT, m_id TEXT, tr_id TEXT, exp INTEGER, m_size INTEGER, ct_l TEXT, st INTEGER, sub_id INTEGER DEFAULT -1, text_only INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, resp_st INTEGER, retr_st INTEGER, d_rpt INTEGER, rr INTEGER, pri INTEGER, v INTEGER, creator TEXT)")
        db.execSQL("CREATE TABLE part(_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cid TEXT, cl TEXT, fn TEXT, text TEXT, data BLOB)")
        db.execSQL("CREATE TABLE addr(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER DEFAULT 106, contact_id INTEGER)")
        db.execSQL("CREATE TABLE canonical_addresses(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)")
        db.execSQL("CREATE TABLE threads(_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)")
        // The app's inbox outlives a test in this JVM, so each phone numbers its rows afresh.
        base += 1000
        for (table in listOf("sms", "mms", "part", "addr", "canonical_addresses", "threads")) {
            db.execSQL("INSERT INTO sqlite_sequence(name, seq) VALUES('$table', $base)")
        }
        return true
    }

    private fun threadFor(recipients: List<String>): Long {
        val ids = recipients.map { address ->
            db.insertWithOnConflict("canonical_addresses", null, ContentValues().apply { put("address", address) }, SQLiteDatabase.CONFLICT_IGNORE)
            db.rawQuery("SELECT _id FROM canonical_addresses WHERE address = ?", arrayOf(address)).use { it.moveToFirst(); it.getLong(0) }
        }.sorted().joinToString(" ")
        db.insertWithOnConflict("threads", null, ContentValues().apply { put("recipient_ids", ids) }, SQLiteDatabase.CONFLICT_IGNORE)
        return db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", arrayOf(ids)).use { it.moveToFirst(); it.getLong(0) }
    }

    private val conversations = """(SELECT t._id AS _id, t.recipient_ids AS recipient_ids,
        MAX(COALESCE((SELECT MAX(date) FROM sms WHERE thread_id = t._id), 0), COALESCE((SELECT MAX(date) * 1000 FROM mms WHERE thread_id = t._id), 0)) AS date,
        COALESCE((SELECT body FROM sms WHERE thread_id = t._id ORDER BY date DESC LIMIT 1), '') AS snippet,
        CASE WHEN EXISTS(SELECT 1 FROM sms WHERE thread_id = t._id AND read = 0) OR EXISTS(SELECT 1 FROM mms WHERE thread_id = t._id AND read = 0) THEN 0 ELSE 1 END AS read
        FROM threads t)"""

    private fun where(column: String, value: Any, selection: String?) =
        "$column = $value" + (selection?.let { " AND ($it)" } ?: "")

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
        val segments = uri.pathSegments
        val columns = projection?.joinToString(", ") ?: "*"
        fun select(table: String, where: String?) =
            db.rawQuery("SELECT $columns FROM $table" + (where?.let { " WHERE $it" } ?: "") + (order?.let { " ORDER BY $it" } ?: ""), args)
        return when (uri.authority) {
            "mms-sms" -> when (segments.firstOrNull()) {
                "threadID" -> android.database.MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadFor(uri.getQueryParameters("recipient")))) }
                "conversations" -> select(conversations, selection)
                "canonical-addresses" -> select("canonical_addresses", selection)
                else -> null
            }
            "sms" -> when {
                segments.isEmpty() || segments[0] in BOXES -> select("sms", boxed("sms", "type", segments, selection))
                else -> select("sms", where("_id", segments[0].toLong(), selection))
            }
            "mms" -> when {
                segments.isEmpty() || segments[0] in BOXES -> select("mms", boxed("mms", "msg_box", segments, selection))
                segments[0] == "part" -> select("part", where("_id", segments[1].toLong(), selection))
                segments.size == 2 && segments[1] == "part" -> select("part", where("mid", segments[0].toLong(), selection))
                segments.size == 2 && segments[1] == "addr" -> select("addr", where("msg_id", segments[0].toLong(), selection))
                else -> select("mms", where("_id", segments[0].toLong(), selection))
            }
            else -> null
        }
    }

    private fun boxed(table: String, column: String, segments: List<String>, selection: String?): String? =
        segments.firstOrNull()?.let { where(column, BOXES.getValue(it), selection) } ?: selection

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        val segments = uri.pathSegments
        val table = when (uri.authority) {
            "sms" -> "sms".also { segments.firstOrNull()?.let { box -> row.put("type", BOXES.getValue(box)) } }
            "mms" -> when {
                segments.size == 2 && segments[1] == "part" -> "part".also { row.put("mid", segments[0].toLong()) }
                segments.size == 2 && segments[1] == "addr" -> "addr".also { row.put("msg_id", segments[0].toLong()) }
                else -> "mms".also { segments.firstOrNull()?.let { box -> row.put("msg_box", BOXES.getValue(box)) } }
            }
            else -> return null
        }
        if (table == "sms" && !row.containsKey("thread_id")) row.put("thread_id", threadFor(listOf(row.getAsString("address"))))
        val id = db.insert(table, null, row)
        return if (id < 0) null else ContentUris.withAppendedId(Uri.parse("content://${uri.authority}" + if (table == "part") "/part" else ""), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (table, where) = rowsOf(uri, selection)
        return db.update(table, values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (table, where) = rowsOf(uri, selection)
        return db.delete(table, where, args)
    }

    private fun rowsOf(uri: Uri, selection: String?): Pair<String, String?> {
        val segments = uri.pathSegments
        val table = if (uri.authority == "sms") "sms" else if (segments.firstOrNull() == "part") "part" else "mms"
        val id = segments.lastOrNull()?.toLongOrNull()
        return table to (id?.let { where("_id", it, selection) } ?: selection)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val id = uri.lastPathSegment!!.toLong()
        val bytes = db.rawQuery("SELECT data FROM part WHERE _id = ?", arrayOf(id.toString())).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: return null
        val file = File.createTempFile("part", ".bin").apply { writeBytes(bytes); deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        private var base = 0L
        private var last: SQLiteDatabase? = null
        val BOXES = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)
    }
}

/** The phone's photo picker: documents with a type, a name and a size, as a picker's URI gives them. */
class PickerStandIn : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = files[uri]?.first
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
        val (_, bytes) = files[uri] ?: return null
        val columns = projection ?: arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE)
        return android.database.MatrixCursor(columns).apply {
            addRow(columns.map { if (it == android.provider.OpenableColumns.SIZE) bytes.size.toLong() else uri.lastPathSegment })
        }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        val files = mutableMapOf<Uri, Pair<String, ByteArray>>()
    }
}

object Phone {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Registers the telephony providers; with [defaultSmsApp] the app also holds the SMS role and its permissions. */
    fun install(defaultSmsApp: Boolean = true): TelephonyStandIn {
        val provider = Robolectric.buildContentProvider(TelephonyStandIn::class.java)
            .create(ProviderInfo().apply { authority = "sms;mms;mms-sms"; name = TelephonyStandIn::class.java.name })
            .get()
        if (defaultSmsApp) becomeDefaultSmsApp()
        // Each test has a new Application while the JVM keeps the app's singletons; the send queue
        // holds the Application it was built with (its SmsManager), so it is built afresh here.
        SmsSendCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return provider
    }

    fun becomeDefaultSmsApp() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** One active SIM line, the phone's default for texts, at home (not roaming). */
    fun oneSim(id: Int = 3) {
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(0).setDisplayName("Carrier").buildSubscriptionInfo(),
        )
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(id)
        val radio = app.getSystemService(android.telephony.TelephonyManager::class.java)
        shadowOf(radio).setTelephonyManagerForSubscriptionId(id, radio)
    }

    /** A document the user picks: its picker URI (streams are handed over without a descriptor). */
    fun picked(name: String, mime: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://picker.standin/$name")
        // Registered for each test: the sandbox drops its providers between tests, not the files.
        Robolectric.buildContentProvider(PickerStandIn::class.java).create("picker.standin")
        PickerStandIn.files[uri] = mime to bytes
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    /** A text already in the phone's SMS store ([box] as the provider's URIs name it); its row id. */
    fun sms(address: String, body: String, date: Long, box: String = "inbox", read: Int = 1): Long =
        ContentUris.parseId(app.contentResolver.insert(Uri.parse("content://sms/$box"), ContentValues().apply {
            put("address", address); put("body", body); put("date", date); put("read", read)
        })!!)

    /** A picture message in the phone's MMS store: a SMIL part, [text] and a JPEG part; its row id. */
    fun mms(address: String, seconds: Long, text: String, box: String = "inbox"): Long {
        val resolver = app.contentResolver
        val id = ContentUris.parseId(resolver.insert(Uri.parse("content://mms/$box"), ContentValues().apply {
            put("thread_id", Telephony.Threads.getOrCreateThreadId(app, address)); put("date", seconds); put("read", 1)
            put("m_type", if (box == "inbox") 132 else 128)
        })!!)
        resolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put("seq", -1); put("ct", "application/smil"); put("text", "<smil/>") })
        resolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put("seq", 0); put("ct", "text/plain"); put("chset", 106); put("text", text) })
        resolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put("seq", 1); put("ct", "image/jpeg"); put("fn", "beach.jpg"); put("data", byteArrayOf(-1, -40, -1, -39)) })
        resolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put("address", address); put("type", 137) })
        return id
    }

    /** What an MMSC makes of a sent m-send-req for its recipient: an m-retrieve-conf from [from]. */
    fun retrieved(sendReq: ByteArray, from: String): ByteArray {
        check(sendReq[0] == 0x8C.toByte() && sendReq[1] == 0x80.toByte())
        val insert = (0 until sendReq.size - 2).first { sendReq[it] == 0x89.toByte() && sendReq[it + 1] == 1.toByte() && sendReq[it + 2] == 0x81.toByte() }
        val address = "$from/TYPE=PLMN".toByteArray() + 0
        return byteArrayOf(0x8C.toByte(), 0x84.toByte()) + sendReq.copyOfRange(2, insert) +
            byteArrayOf(0x89.toByte(), (address.size + 1).toByte(), 0x80.toByte()) + address + sendReq.copyOfRange(insert + 3, sendReq.size)
    }

    /** An m-notification-ind: [from] has a message of [size] bytes waiting at [location] for an hour. */
    fun mmsNotice(from: String, location: String, size: Int = 4096): ByteArray {
        val address = "$from/TYPE=PLMN".toByteArray() + 0
        return byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x98.toByte()) + "T1".toByteArray() + 0 + byteArrayOf(0x8D.toByte(), 0x92.toByte()) +
            byteArrayOf(0x89.toByte(), (address.size + 1).toByte(), 0x80.toByte()) + address +
            byteArrayOf(0x8E.toByte(), 2, (size shr 8).toByte(), size.toByte()) +
            byteArrayOf(0x88.toByte(), 4, 0x81.toByte(), 2, 0x0E, 0x10) +
            byteArrayOf(0x83.toByte()) + location.toByteArray() + 0
    }

    /** The SMS_DELIVER broadcast a carrier gives the default SMS app for one GSM text. */
    fun smsDeliver(from: String, text: String, vararg more: String): Intent =
        Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .putExtra("pdus", (listOf(text) + more).map { deliverPdu(from, it) }.toTypedArray<Any>())
            .putExtra("format", "3gpp")

    /** A GSM 03.40 SMS-DELIVER PDU, 7-bit text (plain ASCII letters, digits and spaces). */
    fun deliverPdu(from: String, text: String): ByteArray {
        val digits = from.removePrefix("+")
        val bcd = (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).map { ("" + it[1] + it[0]).toInt(16).toByte() }
        val septets = text.map { it.code }
        val packed = ArrayList<Byte>()
        var acc = 0; var bits = 0
        for (s in septets) { acc = acc or (s shl bits); bits += 7; while (bits >= 8) { packed += (acc and 0xFF).toByte(); acc = acc ushr 8; bits -= 8 } }
        if (bits > 0) packed += (acc and 0xFF).toByte()
        val stamp = byteArrayOf(0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00) // 2026-12-16 10:00:00 UTC, semi-octets
        return byteArrayOf(0x00, 0x04, digits.length.toByte(), if (from.startsWith("+")) 0x91.toByte() else 0x81.toByte()) +
            bcd.toByteArray() + byteArrayOf(0x00, 0x00) + stamp + byteArrayOf(septets.size.toByte()) + packed.toByteArray()
    }

    /** Runs [block] off the main thread, as the activity's IO launches do, while the main looper
     *  (the test thread) keeps running, so the block's switches back to Main go through. */
    fun <T> offMain(seconds: Int = 30, block: suspend () -> T): T {
        val call = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).async { block() }
        await("the call", seconds) { call.takeIf { it.isCompleted } }
        return runBlocking { call.await() }
    }

    /** Waits (on the test thread) until [done] holds, for work the app runs on its IO dispatcher. */
    fun <T> await(what: String, seconds: Int = 10, done: suspend () -> T?): T {
        repeat(seconds * 20) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            runBlocking { done() }?.let { return it }
            Thread.sleep(50)
        }
        error("timed out waiting for $what")
    }
}

/**
 * The phone's contacts provider (com.android.contacts): contacts and their data rows in an
 * in-memory SQLite store, served on the URIs the app reads (the contact list and its name filter,
 * a contact by id or lookup key with its photo, the data rows, the phone rows and their number
 * filter), with the columns ContactsContract names; the photos asked for are noted.
 */
class ContactsStandIn : ContentProvider() {
    lateinit var db: SQLiteDatabase
    /** The lookup keys (or contact ids) whose photo was asked for. */
    val photoAsks = mutableListOf<String>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT UNIQUE, display_name TEXT, sort_key TEXT, photo_thumb_uri TEXT, contact_last_updated_timestamp INTEGER)")
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, " +
            (1..14).joinToString(", ") { "data$it TEXT" } + ", data15 BLOB)")
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, c.lookup, c.display_name, c.sort_key, c.photo_thumb_uri FROM data d JOIN contacts c ON c._id = d.contact_id")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
        val s = uri.pathSegments
        val where = mutableListOf<String>()
        val values = mutableListOf<String>()
        fun filter(clause: String, vararg value: String) { where += clause; values += value }
        val table = when {
            s == listOf("contacts") -> "contacts"
            s.size == 3 && s[0] == "contacts" && s[1] == "filter" ->
                "contacts".also { filter("(display_name LIKE ? || '%' OR display_name LIKE '% ' || ? || '%')", s[2], s[2]) }
            s.size == 2 && s[0] == "contacts" -> "contacts".also { filter("_id = ?", s[1]) }
            s.size in 3..4 && s[0] == "contacts" && s[1] == "lookup" -> "contacts".also {
                filter("lookup = ?", s[2])
                if (s.size == 4) filter("_id = ?", s[3])
            }
            s.lastOrNull() == ContactsContract.Contacts.Photo.CONTENT_DIRECTORY && s[0] == "contacts" -> "data_view".also {
                val byLookup = s[1] == "lookup"
                photoAsks += if (byLookup) s[2] else s[1]
                filter(if (byLookup) "lookup = ?" else "contact_id = ?", if (byLookup) s[2] else s[1])
                filter("mimetype = ?", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            }
            s == listOf("data") -> "data_view"
            s == listOf("data", "phones") -> "data_view".also { filter("mimetype = ?", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) }
            s.size == 4 && s[0] == "data" && s[2] == "filter" -> "data_view".also {
                // As the provider matches numbers: by their digits, wherever they stand.
                filter("mimetype = ?", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                filter("REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '(', ''), ')', '') LIKE '%' || ? || '%'", s[3].filter { it.isDigit() || it == '+' })
            }
            else -> return null
        }
        selection?.let { where += "($it)" }
        args?.let { values += it }
        val sql = "SELECT ${projection?.joinToString(", ") ?: "*"} FROM $table" +
            (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) + (order?.let { " ORDER BY $it" } ?: "")
        return db.rawQuery(sql, values.toTypedArray())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    /** A person in the phone's address book with one mobile number. */
    fun person(name: String, number: String) {
        add(name, listOf(number to ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
    }

    /** A person with [phones] (number to type) and [emails]; their contact id. */
    fun add(name: String, phones: List<Pair<String, Int>>, emails: List<String> = emptyList()): Long {
        val id = db.insert("contacts", null, ContentValues().apply {
            put("lookup", "lk-$name"); put("display_name", name); put("sort_key", name)
            put("contact_last_updated_timestamp", System.currentTimeMillis())
        })
        fun row(mime: String, value: String, type: Int) = db.insert("data", null, ContentValues().apply {
            put("contact_id", id); put("mimetype", mime); put("data1", value); put("data2", type.toString())
        })
        phones.forEach { (number, type) -> row(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, type) }
        emails.forEach { row(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, it, ContactsContract.CommonDataKinds.Email.TYPE_HOME) }
        return id
    }

    companion object {
        /** Registers the provider; the app is allowed to read contacts (as the user would allow it). */
        fun install(): ContactsStandIn {
            shadowOf(Phone.app).grantPermissions(Manifest.permission.READ_CONTACTS)
            return Robolectric.buildContentProvider(ContactsStandIn::class.java)
                .create(ProviderInfo().apply { authority = "com.android.contacts"; name = ContactsStandIn::class.java.name })
                .get()
        }
    }
}
