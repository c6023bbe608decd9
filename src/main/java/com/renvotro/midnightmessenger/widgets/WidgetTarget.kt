package com.renvotro.midnightmessenger.widgets

/**
 * What a widget can ask the app to open, identified by [id].
 */
enum class WidgetTarget(val id: String) {
    MESSAGES("messages"),
    NEW_CHAT("newchat"),
    NOTE_TO_SELF("note"),
    CELL_SCAN("cellscan"),
    NETWORK("network"),
    SKIES("skies"),
    PHONE("phone"),
    CHAT("chat"),
    CALL("call"),
    ;

    companion object {
        fun of(id: String?): WidgetTarget? = entries.firstOrNull { it.id == id }
    }
}
