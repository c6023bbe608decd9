/*
 * Builds the pieces of the conversation screen: a tappable encryption header line that opens an
 * explainer dialog, an empty-conversation panel with starter chips, a group typing row, a day pill
 * shown over the timeline while scrolling, and a switch for the Carrier Words setting. Each
 * composable keeps its own remembered state and passes results out through callbacks or the
 * setting object. The day pill turns the list's last visible index into an entry index and then
 * into a day label, and shows only while a scroll is in progress.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.Motion
import com.renvotro.midnightmessenger.ui.PreferenceToggle
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/** "End-to-end encrypted" line + a tap-for-explainer transparency dialog. */
@Composable
internal fun EncryptedHeaderLine(group: Boolean, community: Boolean = false) {
    // Held with plain remember, so an open explainer closes again if the composable leaves
    // composition or the configuration changes.
    var showExplainer by remember { mutableStateOf(false) }
    // The community label takes precedence; group does not change the label and only reaches the
    // dialog.
    val label = if (community) {
        stringResource(R.string.chat_header_community_e2e)
    } else {
        stringResource(R.string.label_end_to_end_encrypted)
    }

    // The lock is a small filled dot in the brand wax colour. The whole line is the tap
    // target: it opens the E2EE explainer. The tappable region
    // keeps a 24dp minimum touch height so it does not collapse to the glyph.
    val whatE2e = stringResource(R.string.chat_bubble_what_e2e)
    // The whole row is one click target, and onClickLabel names the accessibility action instead
    // of relying on the visible text.
    Row(
        modifier = Modifier
            .heightIn(min = 24.dp)
            .clickable(onClickLabel = whatE2e, role = Role.Button) { showExplainer = true },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(CherAmi.colors.wax, shape = CircleShape),
        )
        Spacer(Modifier.width(5.dp))
        // A single line with an ellipsis keeps the header one row high even when a translation is
        // long.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    // The dialog's dismiss lambda resets the flag, so this branch stops emitting it on the next
    // recomposition.
    if (showExplainer) {
        EncryptedExplainerDialog(group, { showExplainer = false })
    }
}

/**
 * First-message state: a wave, a title, a short body and starter chips.
 */
@Composable
internal fun FirstMessageState(name: String, modifier: Modifier = Modifier, onPick: (String) -> Unit) {
    val context = LocalContext.current
    // Keyed on name so the personalised chip is rebuilt when the contact changes;
    // context.getString is used because stringResource is composable and cannot run inside the
    // remember lambda.
    val starters = remember(name) {
        listOf(
            context.getString(R.string.chat_first_chip_hi),
            context.getString(R.string.chat_first_chip_hey, name),
            context.getString(R.string.chat_first_chip_how),
        )
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(64.dp).background(CherAmi.colors.raised, shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "\uD83D\uDC4B", fontSize = AppType.headlineMedium)
        }
        Spacer(Modifier.size(12.dp))
        // Heading semantics let screen-reader users jump straight to this title.
        Text(
            text = stringResource(R.string.chat_first_title, name),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.size(4.dp))
        Text(
            text = stringResource(R.string.chat_first_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.size(16.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (starter in starters) {
                // Each chip has a 48dp minimum touch height, and tapping passes that chip's exact
                // text to onPick.
                Surface(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Button) { onPick(starter) },
                    shape = RoundedCornerShape(24.dp),
                    color = CherAmi.colors.raised,
                ) {
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = starter,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Group typing row: animated dots + a "name is typing…" label.
 */
@Composable
internal fun TypingAboveComposer(name: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clearing the semantics hides the animated dots from accessibility services, so only the
        // text label is announced.
        Box(
            modifier = Modifier.clearAndSetSemantics { }.padding(end = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            TypingDots(color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The weight gives the label all the width left after the dots, and the polite live region
        // announces a new typist without interrupting current speech.
        Text(
            text = stringResource(R.string.chat_group_typing_one, name),
            modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Sticky day pill over the timeline. Shows the day of the entry at the last visible
 * item while scrolling, and hides when scrolling stops or the list can't scroll
 * forward. [lead] counts timeline items before entries.
 */
@Composable
internal fun StickyDayPill(
    listState: LazyListState,
    entries: List<ChatEntry>,
    today: String,
    yesterday: String,
    modifier: Modifier = Modifier,
    lead: Int = 0,
) {
    val reduce = rememberReducedMotion()
    // derivedStateOf recomposes only when the last visible index changes rather than on every
    // layout pass; an empty viewport yields index 0.
    val stickyIndex by remember(listState) {
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
    }
    // Reading isScrollInProgress here makes the pill recompose when a scroll starts and stops.
    val scrolling = listState.isScrollInProgress
    // Recomputed only when the index, the entries or lead change, so the current time is read once
    // per change rather than every frame. A null result from entryOf leaves sticky null, and a
    // null sticky keeps the pill hidden.
    val sticky = remember(stickyIndex, entries, lead) {
        val i = ChatScrollPlan.entryOf(stickyIndex, entries.size, lead)
        i?.let {
            ChatTimeline.dayLabel(
                entries[it].at,
                System.currentTimeMillis(),
                today = today,
                yesterday = yesterday,
            )
        }
    }
    // All three conditions must hold. For example, when the list is scrolled to its end,
    // canScrollForward is false, so the pill stays hidden even mid-fling.
    AnimatedVisibility(
        visible = scrolling && sticky != null && listState.canScrollForward,
        modifier = modifier,
        enter = Motion.popIn(reduce),
        exit = Motion.popOut(reduce),
    ) {
        Box(Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
            // AnimatedVisibility keeps drawing this content during the exit animation, when sticky
            // may already be null, so an empty label stands in then.
            DaySeparator(label = sticky ?: "")
        }
    }
}

/**
 * Carrier Words switch, persisted through [CarrierWordsSetting].
 */
@Composable
internal fun CarrierWordsToggle() {
    // The application context is used for both the initial read and each later write of the
    // setting.
    val appContext = LocalContext.current.applicationContext
    // The stored value is read once on first composition; a change made elsewhere shows only after
    // this toggle leaves and re-enters composition.
    var enabled by remember { mutableStateOf(CarrierWordsSetting.isOn(appContext)) }
    PreferenceToggle(
        title = stringResource(R.string.chat_carrier_words),
        detail = stringResource(R.string.chat_carrier_words_body),
        checked = enabled,
        onCheckedChange = { on ->
            enabled = on
            CarrierWordsSetting.set(appContext, on)
        },
    )
}
