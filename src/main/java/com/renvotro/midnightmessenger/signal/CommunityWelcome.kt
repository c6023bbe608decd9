/*
 * Builds the community welcome card: a swipeable walkthrough of four steps, plus optional buttons
 * to join the official community or create one. COMMUNITY_STEPS drives everything. Its size sets
 * the pager's page count and the number of dots, and StepPage indexes both it and STEP_ICONS by
 * page number, so the two lists must stay the same length and order. A single reduced-motion flag
 * is read once in CommunityWelcomeCard and passed into the dots, the pager scrolls and each
 * StepPage, which turns every animation into an instant change. ruleChipLabels, in plain and
 * localized forms, and isOfficialCommunityHandle are standalone helpers that take no part in the
 * card.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.rememberDriftingHeaderBrush
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.launch

/**
 * The current official handle; isOfficialCommunityHandle matches it, and the join button's
 * in-progress label shows it.
 */
const val OFFICIAL_COMMUNITY_HANDLE = "carriermsg"

// The community's previous @handle, still recognized as official.
const val PREVIOUS_OFFICIAL_COMMUNITY_HANDLE = "midnightselect"

/**
 * The list order is the page order, and STEP_ICONS must keep one entry per step; the card reads
 * only each step's titleRes and textRes, so the English strings here do not reach the screen.
 */
val COMMUNITY_STEPS: List<CommunityStep> = listOf(
    CommunityStep(
        "1 · Find",
        "Search Discover, or type an exact @handle and tap Find.",
        R.string.comm_step_find_title,
        R.string.comm_step_find_text,
    ),
    CommunityStep(
        "2 · Join",
        "Tap Join. Some communities are open; some ask a question or " +
            "need the owner to approve you. The owner lets you in; this " +
            "can take a moment.",
        R.string.comm_step_join_title,
        R.string.comm_step_join_text,
    ),
    CommunityStep(
        "3 · Chat",
        "Communities you've joined live in Messages, marked Community. " +
            "Messages are end-to-end encrypted.",
        R.string.comm_step_chat_title,
        R.string.comm_step_chat_text,
    ),
    CommunityStep(
        "4 · Start your own",
        "Tap Create, pick a name, an @handle and a description, and " +
            "choose join rules: open, approval or invite code. List it in " +
            "Discover if you like. You can add moderators and turn on broadcast.",
        R.string.comm_step_create_title,
        R.string.comm_step_create_text,
    ),
)

// One icon per entry of COMMUNITY_STEPS, in the same order.
private val STEP_ICONS: List<ImageVector> = listOf(
    Icons.Default.Search,
    Icons.Default.GroupAdd,
    Icons.Default.Forum,
    Icons.Default.AddCircle,
)

/**
 * Matches either handle, ignoring case, so "CarrierMsg" and "MIDNIGHTSELECT" both return true; a
 * null handle matches neither constant and returns false.
 */
fun isOfficialCommunityHandle(handle: String?): Boolean =
    handle.equals(OFFICIAL_COMMUNITY_HANDLE, ignoreCase = true) ||
        handle.equals(PREVIOUS_OFFICIAL_COMMUNITY_HANDLE, ignoreCase = true)

/**
 * Plain labels for the join rule and whatever gates a rule set carries.
 * A join value other than "open" or "invite" is labelled as approval.
 */
fun ruleChipLabels(rules: CommunityRules): List<String> {
    // Any join value other than the two listed, including an unknown one, falls through to
    // "Approval".
    val joinLabel = when (rules.join) {
        "open" -> "Open"
        "invite" -> "Invite code"
        else -> "Approval"
    }
    // Null entries drop out, so the first label is always the join label and the rest follow in a
    // fixed order; for example, join "open", minAge 18 and no area or question give ["Open",
    // "18+"].
    return listOfNotNull(
        joinLabel,
        rules.minAge?.let { "$it+" },
        rules.area?.let { "\uD83D\uDCCD ${it.name}" },
        if (rules.question != null) "Asks a question" else null,
    )
}

/** Localized form of [ruleChipLabels]. */
fun ruleChipLabels(context: Context, rules: CommunityRules): List<String> {
    // The same three-way choice as the plain version, but each branch picks a string resource that
    // is resolved through context.
    val joinLabel = context.getString(
        when (rules.join) {
            "open" -> R.string.comm_rule_open
            "invite" -> R.string.comm_rule_invite_code
            else -> R.string.comm_rule_approval
        }
    )
    // Only the join label and the question label are localized; the age and area labels are built
    // the same way as in the plain version.
    return listOfNotNull(
        joinLabel,
        rules.minAge?.let { "$it+" },
        rules.area?.let { "\uD83D\uDCCD ${it.name}" },
        if (rules.question != null) context.getString(R.string.comm_rule_asks_question) else null,
    )
}

/**
 * A guided, swipeable walkthrough of what a community is and how to
 * use one. [onJoinOfficial] / [onCreate] make the "now try it" buttons;
 * when one is null its button is hidden. [onDismiss] is the action of
 * the header button.
 */
@Composable
fun CommunityWelcomeCard(
    onJoinOfficial: (() -> Unit)?,
    joiningOfficial: Boolean,
    onCreate: (() -> Unit)?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here and passed down, so the dots, the pager scrolls and every StepPage follow the
    // same setting.
    val reduced = rememberReducedMotion()
    // The page count comes from COMMUNITY_STEPS, so adding a step adds a page and a dot, but it
    // also needs a matching STEP_ICONS entry.
    val pagerState = rememberPagerState(pageCount = { COMMUNITY_STEPS.size })
    // Needed because scrollToPage and animateScrollToPage are suspend calls, and they are launched
    // from the Next button's click handler.
    val scope = rememberCoroutineScope()
    // The clip comes before the background, so the drifting brush is painted only inside the 22dp
    // rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(rememberDriftingHeaderBrush()),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take all free width, which keeps the dismiss icon at
                // the row's end.
                Text(
                    stringResource(R.string.comm_welcome_title),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = AppType.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                IconButton(onClick = onDismiss, content = ComposableSingletons.CommunityWelcomeLabels.hideIcon)
            }
            Text(
                stringResource(R.string.comm_welcome_intro),
                color = MidnightPalette.ice,
                fontSize = AppType.bodySmall,
            )

            // The minimum height keeps the card from resizing when steps with shorter text are
            // shown.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp),
                pageSpacing = 12.dp,
            ) { page ->
                StepPage(page = page, current = pagerState.currentPage == page, reduced = reduced)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Page dots: the current one stretches wide and turns white.
                repeat(COMMUNITY_STEPS.size) { index ->
                    val selected = pagerState.currentPage == index
                    // The selected dot grows from 8dp to 22dp over 250ms; under reduced motion,
                    // tween(0) makes the change instant.
                    val dotWidth by animateDpAsState(
                        targetValue = if (selected) 22.dp else 8.dp,
                        animationSpec = if (reduced) tween(0) else tween(250),
                        label = "step-dot",
                    )
                    Box(
                        Modifier
                            .padding(horizontal = 3.dp)
                            .height(8.dp)
                            .width(dotWidth)
                            .clip(CircleShape)
                            .background(if (selected) Color.White else MidnightPalette.ice.copy(alpha = 0.4f)),
                    )
                }
                // This spacer takes all the leftover width, so the dots sit at the start and the
                // button at the end, despite the row's Center arrangement.
                Spacer(Modifier.weight(1f))

                // On the last page, the button becomes Start over and wraps back to page 0 instead
                // of advancing.
                val isLast = pagerState.currentPage == COMMUNITY_STEPS.lastIndex
                TextButton(
                    onClick = {
                        if (isLast) {
                            scope.launch {
                                // Under reduced motion, the pager jumps straight to the first page
                                // instead of animating there.
                                if (reduced) pagerState.scrollToPage(0) else pagerState.animateScrollToPage(0)
                            }
                        } else {
                            scope.launch {
                                // Only reached when the current page is not the last, so
                                // currentPage + 1 stays within the page count.
                                if (reduced) pagerState.scrollToPage(pagerState.currentPage + 1)
                                else pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        }
                    },
                ) {
                    Text(
                        if (isLast) stringResource(R.string.comm_start_over) else stringResource(R.string.action_next),
                        color = Color.White,
                    )
                }
            }

            // The join button exists only when a handler is given.
            if (onJoinOfficial != null) {
                // The button is disabled while a join is in progress, which blocks repeated taps
                // until the caller clears joiningOfficial.
                Button(
                    onClick = onJoinOfficial,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !joiningOfficial,
                ) {
                    // While joining, a small spinner precedes the label, and the label names the
                    // handle being looked up.
                    if (joiningOfficial) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        if (joiningOfficial) {
                            stringResource(R.string.comm_finding_handle, OFFICIAL_COMMUNITY_HANDLE)
                        } else {
                            stringResource(R.string.comm_join_official)
                        }
                    )
                }
            }
            // Like the join button, the create button is left out when its handler is null.
            if (onCreate != null) {
                OutlinedButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.comm_create))
                }
            }
        }
    }
}

/** One swipeable page: a glowing sigil that bobs (respecting reduced motion) beside
 *  a cross-fading step caption. */
@Composable
private fun StepPage(page: Int, current: Boolean, reduced: Boolean) {
    // page must be a valid index here and in STEP_ICONS, which holds as long as both lists keep
    // the same length.
    val step = COMMUNITY_STEPS[page]
    // Only the current page bobs, and never under reduced motion;
    // 0.5 pins the sigil to its rest pose.
    val bob = if (!reduced && current) {
        // The value runs from 0 to 1 and back every 1.4 seconds, because RepeatMode.Reverse plays
        // it forward and then backward.
        rememberInfiniteTransition(label = "step-bob").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1_400), RepeatMode.Reverse),
            label = "step-bob-value",
        ).value
    } else {
        0.5f
    }
    // Builds one spoken sentence from the step's number and title and text; page 1 reads as step 2
    // of 4.
    val spoken = stringResource(
        R.string.comm_step_spoken,
        page + 1,
        COMMUNITY_STEPS.size,
        stringResource(step.titleRes),
        stringResource(step.textRes),
    )
    // The spoken sentence is set on the whole row, so screen readers announce the step as one
    // item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(64.dp)
                    .graphicsLayer {
                        // Scale goes from 0.85 at bob 0 to 1.0 at bob 1; the rest value of 0.5
                        // gives 0.925.
                        val breathe = 0.85f + 0.15f * bob
                        scaleX = breathe
                        scaleY = breathe
                        // Alpha goes from 0.25 to 0.6, and the rest value of 0.5 gives 0.425.
                        alpha = 0.25f + 0.35f * bob
                    }
                    .clip(CircleShape)
                    .background(MidnightPalette.glow),
            )
            // The icon has no description of its own because the row's description already covers
            // the step.
            Icon(
                imageVector = STEP_ICONS[page],
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .size(30.dp)
                    .graphicsLayer { translationY = (1f - bob * 2f) * 3.dp.toPx() },
            )
        }
        Spacer(Modifier.width(14.dp))
        // The caption fades in over 300ms and out over 150ms; under reduced motion both fades take
        // 0ms.
        AnimatedContent(
            targetState = step,
            transitionSpec = {
                fadeIn(tween(if (reduced) 0 else 300)) togetherWith
                    fadeOut(tween(if (reduced) 0 else 150))
            },
            modifier = Modifier.weight(1f),
            label = "step-text",
        ) { shown ->
            Text(stringResource(shown.textRes), fontSize = AppType.bodySmall, color = MidnightPalette.ice)
        }
    }
}
