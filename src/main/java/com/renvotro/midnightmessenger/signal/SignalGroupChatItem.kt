/*
 * Renders one row of a group chat's lazy message list, where the list runs newest-first. The class
 * is built once with the timeline, layout, group and shared reply, edit and draft state, and its
 * invoke is called for each lazy row index. Each row gets top spacing and an optional day
 * separator from its chronological position. The row then checks, in order, for a blocked-sender
 * collapse, a hold pending review and adult media screening, and the first that applies replaces
 * the bubble with a placeholder. Otherwise it resolves a sender label and the reply and edit
 * actions, then draws the Bubble.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.ReminderMessageRef
import com.renvotro.midnightmessenger.signalpilot.AdultMediaPolicy
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.ui.CommunityLayout
import com.renvotro.midnightmessenger.ui.CommunityLayoutPolicy
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.material3.Surface
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.renvotro.midnightmessenger.ui.AppType

/**
 * The reply, edit and draft MutableState holders belong to the caller, so the actions built here
 * write directly into that shared input state.
 */
internal class SignalGroupChatItem(
    private val items: List<ChatEntry>,
    private val entries: List<ChatEntry>,
    private val layout: CommunityLayout,
    private val now: Long,
    private val revision: Int,
    private val group: ChatGroup?,
    private val adult: Boolean,
    private val groupId: String,
    private val bubbleEntry: BubbleEntryTracker,
    private val reminderHighlight: ReminderMessageRef?,
    private val context: Context,
    private val replyTo: MutableState<ChatEntry?>,
    private val editing: MutableState<ChatEntry?>,
    private val draftField: MutableState<TextFieldValue>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // With ten entries, row i = 0 maps to chronological index 9, the latest message, and i = 9
        // maps to index 0.
        val entry = items[i]
        // items run newest-first; timeline lookups use the chronological index
        val chronological = entries.lastIndex - i
        // Top padding is the layout-specific size of the gap that ChatTimeline reports before this
        // entry's chronological position.
        Column(
            modifier = Modifier.padding(
                top = CommunityLayoutPolicy.gap(ChatTimeline.gapBefore(entries, chronological), layout).dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The separator is drawn before any placeholder check, so a day boundary stays visible
            // even when the message is hidden.
            ChatTimeline.separatorAt(entries, chronological, now)?.let { DaySeparator(it) }
            // once revealed, none of the placeholders below apply
            var muted by remember(entry.at, entry.fromAccountId) { mutableStateOf(false) }
            // The flag is keyed on timestamp and sender, so a row reused for a different message
            // starts hidden again, and one tap lifts every screen below.
            val collapsed = !muted && remember(revision, entry) {
                // The result is cached per revision and entry, so the check reruns only when the
                // revision changes or the entry differs.
                SignalMessaging.collapsesAsBlocked(entry)
            }
            if (collapsed) {
                // The reveal callback is remembered per value of muted, and returning from the
                // Column skips the bubble entirely.
                BlockedMessagePlaceholder(onReveal = remember(muted) { { muted = true } })
                return@Column
            }
            // withheld pending review; the placeholder is told whether the viewer moderates
            val hidden = !muted && remember(revision, entry) {
                SignalMessaging.hiddenPendingReview(entry)
            }
            if (hidden) {
                // A missing own account id is passed as an empty string, and the viewer counts as
                // a moderator only when the group has a community that answers true.
                val mod = group?.community?.isModerator(SignalMessaging.myAccountId() ?: "") == true
                MutedPendingReviewPlaceholder(mod, onExpand = remember(muted) { { muted = true } })
                return@Column
            }
            // adult media is screened behind a tap-to-reveal placeholder
            if (!muted && AdultMediaPolicy.screens(
                    adult, entry.attachment?.mime, entry.imageJpeg != null,
                )) {
                // Screening is decided from the adult flag, the attachment's mime type and whether
                // the entry carries a JPEG image.
                AdultMediaPlaceholder(onReveal = remember(muted) { { muted = true } })
                return@Column
            }
            // sender label: your alias in communities, otherwise the member's label
            val handle: String? = if (entry.outgoing) {
                // An outgoing message outside a community gets a null label, and so does an
                // incoming one with no sender id.
                if (group?.isCommunity == true) {
                    stringResource(R.string.comm_alias_you, SignalMessaging.myAlias(groupId) ?: "")
                } else null
            } else entry.fromAccountId?.let { id ->
                memberLabel(context, id, groupId)
            }
            // Both actions are remembered without keys, so they keep the state holders captured at
            // first composition.
            val onReply = remember { ReplyToEntryAction(replyTo, editing) }
            val onEdit = remember { EditTargetAction(editing, replyTo, draftField) }
            // The timeline size is passed with the entry so the tracker can decide whether this
            // bubble plays its entry animation.
            val animateEntry = bubbleEntry.shouldAnimate(entry, entries.size)
            // messages from the AI host get the bot treatment on the bubble
            val fromBot = SignalMessaging.isAiHost(entry.fromAccountId)
            // highlight the message a reminder points at
            val highlighted = reminderHighlight?.matches(entry) == true
            // compact is true only for the COMPACT layout.
            Bubble(
                entry, handle, onReply, onEdit,
                animateEntry = animateEntry, fromBot = fromBot, highlighted = highlighted,
                compact = layout == CommunityLayout.COMPACT,
            )
        }
    }
}

/** The name a member goes by in this group: their community alias, else their display name. */
private fun memberLabel(context: Context, accountId: String, groupId: String): String =
    SignalMessaging.communityName(groupId, accountId)
        ?: SignalMessaging.displayNameOf(accountId).ifBlank { context.getString(R.string.upd_contact_fallback) }

/**
 * Stands in for a message held back until a moderator reviews it. A [moderator] may open it at
 * once ([onExpand]); everyone else sees that it waits for review.
 */
@Composable
private fun MutedPendingReviewPlaceholder(moderator: Boolean, onExpand: () -> Unit) {
    // A disabled Surface ignores clicks, so only moderators can expand the held message.
    Surface(
        onClick = onExpand,
        enabled = moderator,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Moderators see the prompt to open the message, and everyone else sees the plain
        // pending-review text.
        Text(
            stringResource(if (moderator) R.string.sigb_pending_review_open else R.string.sigb_pending_review),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
    }
}
