package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.renvotro.midnightmessenger.R
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.EmptyScreen
import com.renvotro.midnightmessenger.ui.rememberAppHaptic

/**
 * TextAlign.Center only takes effect once the label wraps onto more lines; a single line is placed
 * by the row.
 */
private val emptyStartButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.chatlist_empty_start),
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
    )
}

/*
 * Shows the Messages tab's empty state: a sample conversation card that can be dismissed, above an
 * empty-screen block that holds a start-chat button. MessagesEmptyState reads the stored hidden
 * flag once into Compose state and asks ExampleChat.shows whether to draw ExampleChatCard. When
 * the card is dismissed, it saves the hide and flips the local flag, so the card and the
 * illustration swap in the same recomposition. ExampleChatCard keeps reactions only in remembered
 * memory, so they are lost whenever the card leaves composition.
 */
@Composable
fun ExampleChatCard(
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = CherAmi.colors
    val haptic = rememberAppHaptic()
    // The count depends only on the font scale passed here. The take below keeps that many leading
    // messages, so any count of four or more keeps all four.
    val messageCount = ExampleChat.messageCount(LocalDensity.current.fontScale)
    // Reactions by message index; a long press toggles 👍 on a bubble.
    val reactions = remember { mutableStateMapOf<Int, String>() }
    // List order matters because reactions are keyed by index. Reordering or inserting messages
    // would move existing reactions onto other bubbles.
    val messages = listOf(
        Side.THEM to stringResource(R.string.exc_msg_hi),
        Side.THEM to stringResource(R.string.exc_msg_hold),
        Side.YOU to stringResource(R.string.exc_msg_like_this),
        Side.THEM to stringResource(R.string.exc_msg_camera),
    ).take(messageCount)
    // These strings are resolved here, in composable scope, because the semantics and
    // accessibility-action lambdas below are not composable and cannot call stringResource.
    val cardA11y = stringResource(R.string.exc_card_a11y)
    val reactLabel = stringResource(R.string.exc_react)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(colors.surface, RoundedCornerShape(20.dp))
            .border(1.dp, colors.hairline, RoundedCornerShape(20.dp))
            .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 16.dp),
    ) {
        // Title + dismiss ×.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column all the row width left after the fixed 48dp close
            // button. Merging descendants and marking a heading makes screen readers treat the
            // badge and line as one heading node labelled cardA11y.
            Column(
                Modifier
                    .weight(1f)
                    .padding(top = 8.dp)
                    .semantics(mergeDescendants = true) {
                        heading()
                        contentDescription = cardA11y
                    },
            ) {
                // RoundedCornerShape(50) is a percentage, so the badge background is a pill
                // whatever the text length.
                Text(
                    text = stringResource(R.string.exc_badge),
                    modifier = Modifier
                        .background(colors.primary, RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = colors.onPrimary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.size(4.dp))
                Text(
                    text = stringResource(R.string.exc_badge_line),
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The haptic runs before onHide, because in MessagesEmptyState onHide removes this
            // card from composition. The 48dp size keeps the standard minimum touch target.
            IconButton(
                onClick = { haptic(AppHaptic.SELECT); onHide() },
                modifier = Modifier.size(48.dp),
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.exc_hide_a11y),
                    tint = colors.muted,
                )
            }
        }
        Spacer(Modifier.size(8.dp))
        Column(
            Modifier.padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each item is a Pair of Side and text, so it can be destructured here, and the index
            // is the key into reactions.
            messages.forEachIndexed { index, (side, text) ->
                val outgoing = side == Side.YOU
                // The lambda below captures this value as read during composition. Because the map
                // is snapshot state, every change recomposes the list with a fresh lambda. For
                // example, the first long press on index 3 stores 👍, and the next one removes it.
                val reaction = reactions[index]
                val toggle = {
                    if (reaction == null) reactions[index] = "👍" else reactions.remove(index)
                    haptic(AppHaptic.LONG_PRESS)
                }
                Box(
                    Modifier.fillMaxWidth(),
                    contentAlignment = if (outgoing) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    Column(horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start) {
                        // Modifier order decides the layout. Background comes before padding, so
                        // the coloured shape includes the inner padding. The click handler also
                        // comes before padding, so the whole bubble responds to a long press. The
                        // 280dp cap makes long text wrap.
                        Text(
                            text = text,
                            modifier = Modifier
                                .widthIn(max = 280.dp)
                                .background(
                                    if (outgoing) colors.primary else colors.raised,
                                    RoundedCornerShape(16.dp),
                                )
                                .combinedClickable(
                                    onLongClickLabel = reactLabel,
                                    onLongClick = toggle,
                                    // a plain tap does nothing
                                    onClick = {},
                                )
                                // exposes the reaction toggle as an accessibility action
                                .semantics { customActions = listOf(CustomAccessibilityAction(reactLabel) { toggle(); true }) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = if (outgoing) colors.onPrimary else colors.text,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The reaction sits under its bubble, on the same side, because the
                        // enclosing column aligns it to End or Start.
                        if (reaction != null) {
                            Text(reaction, Modifier.padding(horizontal = 6.dp))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.size(10.dp))
        // Tips on how to use the example chat.
        Text(
            text = stringResource(R.string.exc_tips),
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 12.dp),
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The Messages tab's empty state: the example chat until it is hidden, then the
 * empty-screen illustration, with a button that starts a chat.
 */
@Composable
fun MessagesEmptyState(onStartChat: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember reads the stored flag only on first composition. After that, the flag changes only
    // through the onHide callback below.
    var hidden by remember { mutableStateOf(ExampleChat.hidden(context)) }
    val colors = CherAmi.colors
    Column(modifier.fillMaxWidth()) {
        // The hide is saved through ExampleChat first, then the local flag is set so the card
        // disappears at once without reading the stored value again.
        if (ExampleChat.shows(true, hidden)) ExampleChatCard(onHide = {
            ExampleChat.hide(context); hidden = true
        })
        // The illustration is passed only once hidden is true, so it takes the card's place rather
        // than appearing beside it. The start-chat button is supplied as trailing content, while
        // action stays null.
        EmptyScreen(
            if (hidden) R.drawable.empty_messages else null,
            title = stringResource(R.string.chatlist_empty_title),
            line = stringResource(R.string.exc_empty_line),
            action = null,
            onAction = {},
        ) {
            Spacer(Modifier.size(24.dp))
            // A 28dp corner radius is half of the 56dp minimum height, so at that height the
            // button has fully rounded ends.
            Button(
                onClick = onStartChat,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                ),
            ) { Text(stringResource(R.string.newchat_search)) }
        }
    }
}
