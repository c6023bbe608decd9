/*
 * Lists the inbox filter choices, each with its display label.
 */
package com.renvotro.midnightmessenger.ui

enum class InboxFilter(val label: String) { ALL("All"), UNREAD("Unread"), DRAFTS("Drafts"), PINNED("Pinned"), MUTED("Muted") }
