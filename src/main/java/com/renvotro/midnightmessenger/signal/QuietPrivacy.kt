package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * The about-this-chat privacy note: a short line shown in the chat, and the plain
 * points on who can read a direct chat, a group, or a community with an AI host.
 */
object QuietPrivacy {
    /** One line, riding the chat for [NOTE_MS] milliseconds. */
    const val NOTE_TEXT = "Encrypted end to end"
    /**
     * Milliseconds, so the line stays up for six seconds. shouldShow decides only whether it
     * appears, not how long. Kept a Long like the other millisecond values in this package.
     */
    const val NOTE_MS = 6_000L

    /** For a one-to-one chat. */
    val DIRECT_POINTS = listOf(
        "Only you and they can read this.",
        "The network carried it but can't read it.",
        "It can see that a message was sent, and when. Hiding even that (sealed sender) is coming.",
    )

    /** For a group, and the body for any community. */
    val GROUP_POINTS = listOf(
        "Only the members can read this. In a community with an AI host, the host is a member too.",
        "The network carried it but can't read it.",
        "It can see that a message was sent, and when. Hiding even that (sealed sender) is coming.",
    )

    /** For a community with an AI host: it reads, so say so. */
    val AI_HOST_POINTS = listOf(
        "This is an AI, not a person. It only talks inside its own community, never asks for money and can't be paid.",
        "It can read this community's messages, because it's a member.",
        "Its answers come from a sealed, verified (attested) confidential computer, or from our own machine if that check fails.",
        "It welcomes people and flags harmful posts for a human to review. It never bans or removes anyone by itself.",
    )

    /** Title for the AI host points. */
    const val AI_HOST_TITLE = "AI host"

    /**
     * Whether the note shows: no error, not editing, not a note to self, not queued,
     * and not already shown.
     */
    fun shouldShow(
        error: String?,
        editing: Boolean,
        noteToSelf: Boolean,
        queued: Boolean,
        alreadyShown: Boolean,
    ): Boolean = error == null && !editing && !noteToSelf && !queued && !alreadyShown
}

/**
 * Quiet privacy cues: the small sent note shown under an encrypted message and the explainer
 * dialogs that tell the user what it means.
 */

// =============================================================================================
// The sent-indicator. Tapping it opens the explainer.
// =============================================================================================
@Composable
fun QuietSentNote(
    visible: Boolean,
    group: Boolean,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val reduced = rememberReducedMotion()
    var explain by remember { mutableStateOf(false) }
    // The note finishes on its own after six seconds, unless the user opened the explainer.
    LaunchedEffect(visible, explain) {
        if (visible && !explain) {
            kotlinx.coroutines.delay(6_000)
            onFinished()
        }
    }
    // With reduced motion the note appears and disappears instantly; otherwise it fades out (900
    // ms) more slowly than it fades in (500 ms).
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxWidth(),
        enter = if (reduced) androidx.compose.animation.EnterTransition.None else fadeIn(tween(500)),
        exit = if (reduced) androidx.compose.animation.ExitTransition.None else fadeOut(tween(900)),
    ) {
        // The whole line is the confirmation AND the doorway to understanding it: tapping anywhere
        // on it opens "What this means".
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // clickable comes before padding, so the padded area is part of the touch target.
            Row(
                modifier = Modifier
                    .clickable(role = Role.Button, onClickLabel = "What this means") { explain = true }
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description because the icon is decorative; the text and the click
                // label carry the meaning for screen readers.
                Icon(
                    Icons.Default.Shield, null, modifier = Modifier.size(13.dp),
                    tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "Encrypted end to end",
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // Closing the explainer finishes the note at once rather than waiting out a fresh six seconds.
    if (explain) EncryptedExplainerDialog(group) {
        explain = false; onFinished()
    }
}

// =============================================================================================
// The tap-it explainer for encrypted messages, with separate points for groups and direct chats.
// =============================================================================================
@Composable
fun EncryptedExplainerDialog(group: Boolean, onClose: () -> Unit) {
    com.renvotro.midnightmessenger.ui.AppAlertDialog(
        onDismissRequest = onClose,
        icon = { Icon(Icons.Default.Shield, null) },
        title = { Text("Nobody can read this") },
        text = { ExplainerPoints(if (group) QuietPrivacy.GROUP_POINTS else QuietPrivacy.DIRECT_POINTS) },
        confirmButton = { TextButton(onClick = onClose) { Text("Got it") } },
    )
}

// The explainer for what the on-device AI call looks at, in the same register as
// [EncryptedExplainerDialog].
@Composable
fun AiHostExplainerDialog(onClose: () -> Unit) {
    // No icon here, unlike the encrypted explainer; otherwise the layout and close behaviour
    // match.
    com.renvotro.midnightmessenger.ui.AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("What the on-device call looks at") },
        text = { ExplainerPoints(QuietPrivacy.AI_HOST_POINTS) },
        confirmButton = { TextButton(onClick = onClose) { Text("Got it") } },
    )
}

@Composable
internal fun ExplainerPoints(points: List<String>) {
    // Scrolls so a long list of points still fits inside the dialog on small screens.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        points.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                // The bullet is its own Text in a top-aligned Row, so a wrapped point lines up
                // under its own text instead of under the bullet.
                Text(
                    "\u2022  ", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                )
                Text(line, fontSize = AppType.bodyMedium)
            }
        }
    }
}
