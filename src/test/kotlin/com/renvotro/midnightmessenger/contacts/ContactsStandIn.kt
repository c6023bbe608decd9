package com.renvotro.midnightmessenger.contacts

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The phone's contacts provider in the tests (com.android.contacts): contacts and their data rows
 * in an in-memory SQLite store, served on the URIs the app reads (the contact list and its name
 * filter, a contact by id or lookup key with its photo, the data rows, the phone rows and their
 * number filter), with the columns ContactsContract names.
 */
class ContactsStandIn : ContentProvider() {
    lateinit var db: SQLiteDatabase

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
                filter(if (s[1] == "lookup") "lookup = ?" else "contact_id = ?", if (s[1] == "lookup") s[2] else s[1])
                filter("mimetype = ?", CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            }
            s == listOf("data") -> "data_view"
            s == listOf("data", "phones") -> "data_view".also { filter("mimetype = ?", CommonDataKinds.Phone.CONTENT_ITEM_TYPE) }
            s.size == 4 && s[0] == "data" && s[2] == "filter" -> "data_view".also {
                // As the provider matches numbers: by their digits, wherever they stand.
                filter("mimetype = ?", CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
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

    /** A person in the phone's contacts with [phones] (number to type) and [emails]; their contact id. */
    fun add(name: String, phones: List<Pair<String, Int>> = emptyList(), emails: List<String> = emptyList()): Long {
        val id = db.insert("contacts", null, ContentValues().apply {
            put("lookup", "standin-" + name.lowercase().replace(' ', '-'))
            put("display_name", name)
            put("sort_key", name)
            put("contact_last_updated_timestamp", System.currentTimeMillis())
        })
        phones.forEach { (number, type) -> row(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, type) }
        emails.forEach { row(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, it, CommonDataKinds.Email.TYPE_HOME) }
        return id
    }

    private fun row(contact: Long, mime: String, value: String, type: Int) {
        db.insert("data", null, ContentValues().apply {
            put("contact_id", contact); put("mimetype", mime); put("data1", value); put("data2", type.toString())
        })
    }

    companion object {
        /** Registers the provider on this test's Application, with READ_CONTACTS granted as the user would. */
        fun install(): ContactsStandIn {
            val app: Application = ApplicationProvider.getApplicationContext()
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
            return Robolectric.buildContentProvider(ContactsStandIn::class.java)
                .create(ProviderInfo().apply { authority = "com.android.contacts"; name = ContactsStandIn::class.java.name })
                .get()
        }
    }
}
