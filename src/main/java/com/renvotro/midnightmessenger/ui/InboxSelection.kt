package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.Conversation

/** Rows and per-filter counts produced from one pass. */
data class InboxSelection(
    val rows: List<Conversation>,
    val counts: Map<InboxFilter, Int>,
)
