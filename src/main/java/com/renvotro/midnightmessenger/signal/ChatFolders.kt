package com.renvotro.midnightmessenger.signal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat lists: the built-in filter chips plus the user's custom folders.
 *
 * Every mutation returns a new immutable value; persistence is the caller's
 * problem, nothing here does I/O.
 */
data class ChatFolders(val custom: List<ChatFolder> = emptyList()) {

    fun add(id: String, name: String, chats: Set<String>): ChatFolders? {
        val clean = name.trim()
        // The name is checked after trimming, so "  Work  " is stored as "Work". A full list (MAX,
        // 10), a bad name or more than MAX_CHATS chats gives null, not an exception.
        if (custom.size >= MAX || !validName(clean) || chats.size > MAX_CHATS) return null
        // Ids stay unique, which the firstOrNull in filter and the per-id map in unreadCounts rely
        // on.
        if (custom.any { it.id == id }) return null
        return copy(custom = custom + ChatFolder(id, clean, chats))
    }

    fun edit(id: String, name: String, chats: Set<String>): ChatFolders? {
        val clean = name.trim()
        // Edit never creates a folder; an unknown id gives null.
        if (!validName(clean) || chats.size > MAX_CHATS || custom.none { it.id == id }) return null
        return copy(custom = custom.map {
            if (it.id == id) ChatFolder(id, clean, chats) else it
        })
    }

    /** A chip pointing at a deleted folder is read as ALL by [filter]. */
    fun delete(id: String): ChatFolders = copy(custom = custom.filterNot { it.id == id })

    /** Built-in chips. */
    enum class BuiltIn(val label: String) {
        ALL("All"), UNREAD("Unread"), PEOPLE("People"), GROUPS("Groups & communities"),
    }

    data class Row(val id: String, val isGroup: Boolean, val unread: Int)

    /** Rows shown under [chip]: a built-in chip name or a custom folder id;
     *  an unknown id shows all rows. */
    fun filter(chip: String, rows: List<Row>): List<Row> = when (chip) {
        /**
         * Chips match the enum name ("UNREAD"), not its label. A custom id equal to one of these
         * names is shadowed by the built-in.
         */
        BuiltIn.ALL.name -> rows
        BuiltIn.UNREAD.name -> rows.filter { it.unread > 0 }
        BuiltIn.PEOPLE.name -> rows.filterNot { it.isGroup }
        BuiltIn.GROUPS.name -> rows.filter { it.isGroup }
        else -> custom.firstOrNull { it.id == chip }?.let { f -> rows.filter { it.id in f.chats } }
            ?: rows
    }

    /** Unread messages per chip -- sums of unread counts, not row counts. */
    fun unreadCounts(rows: List<Row>): Map<String, Int> =
        (BuiltIn.entries.map { it.name } + custom.map { it.id }).associateWith { id ->
            filter(id, rows).sumOf { it.unread }
        }

    /**
     * Chat ids are sorted, so equal folders always encode to the same string.
     */
    fun encode(): String = JSONObject()
        .put("v", 1)
        .put("folders", JSONArray(custom.map { f ->
            JSONObject()
                .put("id", f.id)
                .put("name", f.name)
                .put("chats", JSONArray(f.chats.sorted()))
        }))
        .toString()

    companion object {
        const val MAX = 10
        const val MAX_NAME = 24

        /** Non-blank, at most [MAX_NAME] characters, no control characters. */
        fun validName(name: String): Boolean =
            name.isNotBlank() && name.length <= MAX_NAME && name.none(Char::isISOControl)

        /**
         * Reads at most [MAX] folders of at most [MAX_CHATS] chats each.
         * Folders with an invalid name are skipped and duplicate ids keep the
         * first; malformed JSON throws.
         */
        fun decode(raw: String): ChatFolders {
            val root = JSONObject(raw)
            val arr = root.getJSONArray("folders")
            // Caps apply before invalid names and duplicates are dropped. With 12 stored folders
            // and the first invalid, only 9 come back.
            val out = (0 until arr.length().coerceAtMost(MAX)).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // The name is not trimmed here, so it is validated exactly as stored.
                val name = o.getString("name")
                val chats = o.getJSONArray("chats")
                // Only the first MAX_CHATS entries are read; repeated ids then collapse in the
                // set.
                val members = (0 until chats.length().coerceAtMost(MAX_CHATS))
                    .map { chats.getString(it) }.toSet()
                ChatFolder(o.getString("id"), name, members)
                    .takeIf { validName(name) }
            }.distinctBy { it.id }
            return ChatFolders(out)
        }

        /** Upper bound on the chats in one folder. */
        const val MAX_CHATS = 500
    }
}
