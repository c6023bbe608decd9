package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import org.json.JSONObject
import android.widget.Toast
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.rememberDriftingHeaderBrush
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * Pure helpers behind the "You're in!" landing after joining a community: which pending joins have
 * arrived, the headline naming them, and the JSON form of the pending map.
 */
object CommunityLanding {

    /**
     * Ten minutes: 10 × 60 × 1000 = 600,000 ms.
     */
    const val QUIET_MS: Long = 10 * 60 * 1000L

    // Pending joins older than this are no longer waited for.
    const val WAIT_MS: Long = 30L * 24 * 60 * 60 * 1000

    /**
     * Volatile so a write from one thread is seen by reads on any other.
     */
    @Volatile
    var lastShownAt: Long = 0L

    const val TITLE = "You're in!"
    const val OPEN = "Open the chat"
    const val WHERE = "Your community chat is in the Community tab, under Your communities. That's where the conversation happens."
    val TIP = listOf(
        "💬" to "Chat with members from the Community tab, under Your communities.",
        "🪪" to "See the community's profile and rules in the Community tab.",
        "🤖" to "AI hosts are labelled AI and reply right in the chat.",
        "✨" to "Want your own? Community tab › Create.",
    )

    /** The localised counterparts of [TIP], with the same icons in the same order. */
    val TIP_RES: List<Pair<String, Int>> = listOf(
        "💬" to R.string.comm_tip_chat,
        "🪪" to R.string.comm_tip_profile,
        "🤖" to R.string.comm_tip_ai_hosts,
        "✨" to R.string.comm_tip_create,
    )

    /**
     * What one check found: the pending keys that are now joined, and the pending keys still worth
     * waiting for.
     */
    data class Check(val arrived: List<String>, val stillWaiting: Map<String, Long>)

    /**
     * Splits [pending] (key to the time it started waiting) into keys found in [joined], oldest first,
     * and keys not yet joined whose wait started no more than [WAIT_MS] before [now].
     */
    fun check(pending: Map<String, Long>, joined: Set<String>, now: Long): Check {
        // sortedBy is stable, so keys with the same since keep the map's iteration order.
        val arrived = pending.filter { (key, _) -> key in joined }
            // Oldest pending first.
            .entries.sortedBy { (_, since) -> since }.map { (key) -> key }
        // A since later than now gives a negative gap and is dropped, as is anything past 30 days
        // (2,592,000,000 ms). Joined keys land only in arrived, so a stale unjoined key ends up in
        // neither list.
        val stillWaiting = pending.filterTo(mutableMapOf()) { (key, since) ->
            key !in joined && now - since in 0..WAIT_MS
        }
        return Check(arrived, stillWaiting)
    }

    /** Localised headline naming the joined communities. */
    fun headline(context: Context, names: List<String>): String = when (names.size) {
        // Three or more names show the first plus a count of the rest. Five names give 4, which
        // both picks the plural form and fills the number.
        0 -> context.getString(R.string.comm_landing_title)
        1 -> context.getString(R.string.comm_landing_in_one, names[0])
        2 -> context.getString(R.string.comm_landing_in_two, names[0], names[1])
        else -> context.resources.getQuantityString(
            R.plurals.comm_landing_in_more, names.size - 1, names[0], names.size - 1,
        )
    }

    /** English headline naming the joined communities. */
    fun headline(names: List<String>): String = when (names.size) {
        // Same cases and wording as the localised version, for when no Context is at hand.
        0 -> "You're in!"
        1 -> "You're in ${names[0]}!"
        2 -> "You're in ${names[0]} and ${names[1]}!"
        else -> "You're in ${names[0]} and ${names.size - 1} more!"
    }

    /** Reads the stored pending map; missing or unreadable input reads as empty. */
    fun decode(raw: String?): Map<String, Long> = try {
        // Null input reads as empty. A single non-numeric value fails getLong and empties the
        // whole map, not just that key.
        raw?.let {
            val o = JSONObject(it)
            o.keys().asSequence().associateWith { k -> o.getLong(k) }
        } ?: emptyMap()
    } catch (_: Throwable) {
        emptyMap()
    }

    /**
     * Produces the object form that decode reads back.
     */
    fun encode(pending: Map<String, Long>): String = JSONObject().apply {
        pending.forEach { (key, since) -> put(key, since) }
    }.toString()
}

/**
 * Community dressing for the chat list: the badge chip, the Communities and Chats
 * section headings, the tips card, and the landing dialog that announces newly
 * arrived community chats and opens them.
 */

/**
 * Watches pending community joins on every messaging revision. Communities that have
 * arrived are either announced in the landing dialog or, if one was shown within the
 * last ten minutes and none is open, in a toast.
 */
@Composable
fun CommunityLandingHost() {
    val context = LocalContext.current
    val state by SignalMessaging.state.collectAsState()
    // Returning before the remember calls drops them from composition. If the state leaves Ready,
    // a dialog still waiting is forgotten along with its names.
    val ready = state as? SignalState.Ready ?: return
    // (group id, display name) of the communities waiting to be announced.
    var arrived by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Keyed on the revision, so each new revision cancels a run still in progress and checks
    // again.
    LaunchedEffect(ready.revision) {
        val pending = CommunityJoinWatch.pending(context)
        // Skips loading the group inbox when no join is being watched.
        if (pending.isEmpty()) return@LaunchedEffect
        // Only community groups count as arrivals, and the names below come from this same list.
        val communities = SignalMessaging.groupInbox().map { it.first }.filter { it.isCommunity }
        val check = CommunityLanding.check(
            pending,
            communities.map { it.id }.toSet(),
            System.currentTimeMillis(),
        )
        // Nothing arrived and nothing left the pending set, so the stored watch is unchanged and
        // the save is skipped.
        if (check.arrived.isEmpty() && check.stillWaiting.size == pending.size) return@LaunchedEffect
        // Saved before the arrival handling, so arrivals leave the watch whether they end in a
        // toast or the dialog, and dropped entries are pruned even when nothing arrived.
        CommunityJoinWatch.save(context, check.stillWaiting)
        val names = communities.associate { it.id to it.name }
        if (check.arrived.isEmpty()) return@LaunchedEffect
        val now = System.currentTimeMillis()
        // 600_000 ms is ten minutes. A dialog already open takes the new arrivals below instead of
        // a toast. The toast path leaves lastShownAt alone, so the window counts from the last
        // dialog, not the last toast.
        if (arrived.isEmpty() && now - CommunityLanding.lastShownAt < 600_000L) {
            // Arrivals without a name in the community list fall back to the generic label.
            val landed = check.arrived.map { names[it] ?: context.getString(R.string.comm_your_community) }
            Toast.makeText(
                context,
                context.getString(R.string.comm_landing_toast, CommunityLanding.headline(context, landed)),
                Toast.LENGTH_LONG,
            ).show()
            return@LaunchedEffect
        }
        // Stamped each time the dialog opens or grows, which restarts the ten-minute toast window.
        CommunityLanding.lastShownAt = now
        // Appended, not replaced, so arrivals from a later revision join an open dialog. onOpen
        // opens the first entry, the earliest arrival.
        arrived = arrived + check.arrived.map {
            it to (names[it] ?: context.getString(R.string.comm_your_community))
        }
    }
    if (arrived.isEmpty()) return
    // Read once while the dialog stays in composition. A later dialog reads it again, so the tips
    // show until the first dialog is closed either way.
    val showTip = remember { !CommunityJoinWatch.tipDone(context) }
    // Both actions empty the list, which hides the dialog on the next composition. The tip is
    // marked done only if it was shown.
    CommunityLandingDialog(
        names = arrived.map { it.second },
        showTip = showTip,
        onOpen = {
            val id = arrived.first().first
            arrived = emptyList()
            if (showTip) CommunityJoinWatch.setTipDone(context)
            SignalOpenRequests.open("group:$id")
        },
        onLater = {
            arrived = emptyList()
            if (showTip) CommunityJoinWatch.setTipDone(context)
        },
    )
}

/** The tiny pill chat rows wear when the group is a community. */
@Composable
fun CommunityPill() {
    // RoundedCornerShape(50) is a percentage, so the ends are fully round.
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Text(
            text = stringResource(R.string.comm_badge),
            fontSize = MaterialTheme.typography.labelSmall.fontSize,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        )
    }
}

/**
 * The heading above the community rows: icon, label and count in the accent colour,
 * with the profiles hint pushed to the end.
 */
@Composable
fun CommunitiesHeading(count: Int) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Groups, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.comm_communities),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "$count",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        // The weighted spacer takes the leftover width and pushes the hint to the row's end.
        Spacer(Modifier.weight(1f))
        Text(
            stringResource(R.string.comm_heading_profiles_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}

/**
 * The private-chats section header under the community rows, with the same side
 * padding as [CommunitiesHeading] and a quiet onVariant tone.
 */
@Composable
fun ChatsHeading() {
    Text(
        stringResource(R.string.comm_chats),
        Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The "Chats live in Messages" note on a rounded primaryContainer surface. */
@Composable
fun CommunityChatsLiveInMessagesNote(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Text(
            stringResource(R.string.signal_chats_in_messages_hint),
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/**
 * The "here's how communities work" card: the tip lines on the drifting header
 * brush, with a button to dismiss it.
 */
@Composable
fun CommunityTipCard(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(rememberDriftingHeaderBrush()),
    ) {
        Column(
            Modifier.padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Groups, null, Modifier.size(20.dp), tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.comm_tip_title),
                    Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
                // Closing the card is left to the caller through onDismiss. The icon's description
                // reuses the "not now" string.
                IconButton(onClick = onDismiss) {
                    Icon(
                        Icons.Default.Close, contentDescription = stringResource(R.string.app_not_now),
                        tint = Color.White.copy(alpha = 0.8f),
                    )
                }
            }
            CommunityTipLines(onDark = true)
        }
    }
}

@Composable
private fun CommunityTipLines(onDark: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each entry pairs an emoji string with a string resource for the line beside it.
        for ((emoji, text) in CommunityLanding.TIP_RES) {
            val line = stringResource(text)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(emoji, fontSize = AppType.bodyLarge)
                Spacer(Modifier.width(10.dp))
                // The onDark tone suits the tip card's brush background. Elsewhere it keeps the
                // surface-variant colour.
                Text(
                    line,
                    color = if (onDark) MidnightPalette.ice
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
            }
        }
    }
}

/**
 * Shown after the user joins one or several community chats: a pulsing accent halo
 * behind a party emoji, the headline naming the arrivals, where the chat was added,
 * and a button that opens the first one. The how-it-works tips ride along when
 * [showTip] is set.
 */
@Composable
fun CommunityLandingDialog(
    names: List<String>, showTip: Boolean, onOpen: () -> Unit, onLater: () -> Unit,
) {
    val context = LocalContext.current
    // 0..1 pulse for the glow burst behind the party emoji — one slow breath,
    // frozen at the mid breath under reduced motion.
    val pulse = if (rememberReducedMotion()) {
        0.5f
    } else {
        // tween(1300) with Reverse takes 1.3 s to swell and 1.3 s to fade.
        rememberInfiniteTransition(label = "landing").animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(1300),
                RepeatMode.Reverse,
            ),
            label = "landing-pulse",
        ).value
    }

    // Dismissing outside the dialog acts like "Later": the list is cleared and nothing opens.
    AppAlertDialog(
        onDismissRequest = onLater,
        // The open action sits in the body, so the confirm slot stays empty.
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onLater) {
                Text(
                    stringResource(R.string.comm_landing_later),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        icon = {
            Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(72.dp)
                        .graphicsLayer {
                            // The pulse runs 0..1, giving alpha 0.25..0.60 and scale 0.82..1.0.
                            // Under reduced motion the pulse is 0.5, so alpha is 0.425 and scale
                            // 0.91.
                            alpha = 0.25f + 0.35f * pulse
                            val burst = 0.82f + 0.18f * pulse
                            scaleX = burst
                            scaleY = burst
                        }
                        .clip(CircleShape)
                        .background(MidnightPalette.glow),
                )
                Text("🎉", fontSize = AppType.headlineLarge)
            }
        },
        title = {
            Text(
                CommunityLanding.headline(context, names),
                Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    stringResource(R.string.comm_landing_where),
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = onOpen,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                ) {
                    Icon(Icons.Default.Forum, null, Modifier.size(22.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (names.size > 1) {
                            stringResource(R.string.comm_landing_open_named, names[0])
                        } else {
                            stringResource(R.string.comm_landing_open)
                        },
                        fontSize = AppType.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (showTip) {
                    CommunityTipLines()
                }
            }
        },
    )
}
