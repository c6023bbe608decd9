package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renvotro.midnightmessenger.cherami.CherAmiTurn

// Item content for the chat list: briefs render as cards, other turns as bubbles.
class ChatItemsContent(private val items: List<CherAmiTurn>) {
            /**
             * Index must fall within items; "brief" must match exactly, case included.
             */
            val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
                val turn = items[index]
                if (turn.kind == "brief") BriefCard(turn) else Bubble(turn)
            }
        }
