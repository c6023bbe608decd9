/*
 * Shows a full-screen onboarding dialog that cannot be dismissed, and records when it is finished.
 * CommunityOnboardingHost feeds four observed flows into CommunityOnboardingGate and, when the
 * gate allows it, hosts CommunityOnboarding. CommunityOnboarding keeps the step index and the
 * picked interest ids, and switches between InterestsStep and CommunitiesForYouStep. The interests
 * step edits the shared interest set and saves it before moving on. The communities step loads
 * directory defaults, preselects the ones that match those interests and sends join requests one
 * community at a time. Both steps end through the same onFinish callback, which only clears the
 * pending flag in CommunityOnboardingPrefs.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.launch

/**
 * Root host: checks whether onboarding should be displayed.
 */
@Composable
fun CommunityOnboardingHost() {
    val context = LocalContext.current
    val freshCode by SignalMessaging.freshRecoveryCode.collectAsState()
    val signalState by SignalMessaging.state.collectAsState()
    // The pending flow is created once per context, so recomposition does not rebuild it. Only a
    // stored value of exactly true counts as pending; a null or false value keeps the dialog
    // hidden.
    val pending by remember(context) { CommunityOnboardingPrefs.pendingState(context) }.collectAsState()
    val invitePrompt by SignupReferralVisibility.showing.collectAsState()
    // The gate gets the account-ready state plus two flags that report whether the recovery-code
    // screen and the referral prompt are up. Any change in these four flows recomposes this host
    // and asks the gate again.
    val show = CommunityOnboardingGate.show(
        pending = pending == true,
        accountReady = signalState is SignalState.Ready,
        recoveryCodeShowing = freshCode != null,
        referralShowing = invitePrompt,
    )
    // Returning before the Dialog call removes the dialog from composition. Whenever the gate
    // turns false, the dialog and all of its remembered step state are discarded.
    if (!show) return

    // Only writes the flag. Nothing in this function hides the dialog directly; hiding depends on
    // the pending flow reporting the new value back to the gate.
    fun finish() {
        CommunityOnboardingPrefs.setPending(context, false)
    }

    // The app's secure-window policy is read once here and passed to the dialog's own window,
    // because a Dialog gets a separate window from the activity.
    val securePolicy = appSecurePolicy()

    // Not dismissible: the dialog closes once onboarding is marked finished.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            securePolicy = securePolicy,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            CommunityOnboarding(onFinish = ::finish)
        }
    }
}

/**
 * Main onboarding composable. Steps: interests → suggested
 * communities.
 */
@Composable
private fun CommunityOnboarding(
    onFinish: () -> Unit,
) {
    val context = LocalContext.current
    // Step 0 is interests and any other value is suggestions. rememberSaveable keeps the step and
    // the picked set across configuration changes, unlike the per-step state further down.
    var step by rememberSaveable { mutableStateOf(0) }
    // Starts from the interests saved by a previous Continue. The list is turned into a set so
    // toggling cannot create duplicates.
    var interests by rememberSaveable { mutableStateOf(CommunityOnboardingPrefs.interests(context).toSet()) }
    val reducedMotion = rememberReducedMotion()

    // Back from the suggestions step returns to the interests step.
    BackHandler(enabled = step == 1) { step = 0 }

    // Moving forward slides the new step in from the right by a third of its width, and moving
    // back mirrors that. For example, at a width of 900 px the incoming step starts 300 px to the
    // right and the outgoing one leaves 300 px to the left. With reduced motion on, both
    // directions only cross-fade.
    AnimatedContent(
        targetState = step,
        transitionSpec = {
            if (reducedMotion) {
                fadeIn() togetherWith fadeOut()
            } else if (targetState > initialState) {
                (slideInHorizontally(initialOffsetX = { it / 3 }) + fadeIn()) togetherWith
                    (slideOutHorizontally(targetOffsetX = { -it / 3 }) + fadeOut())
            } else {
                (slideInHorizontally(initialOffsetX = { -it / 3 }) + fadeIn()) togetherWith
                    (slideOutHorizontally(targetOffsetX = { it / 3 }) + fadeOut())
            }
        },
        label = "onboarding-step",
    ) { currentStep ->
        when (currentStep) {
            // Continue saves the current picks before switching to step 1, so the suggestions step
            // and later launches see the same set. Skip calls onFinish without saving any picks
            // made since the last Continue.
            0 -> InterestsStep(
                picked = interests,
                onToggle = { id ->
                    interests = if (id in interests) interests - id else interests + id
                },
                onNext = {
                    CommunityOnboardingPrefs.setInterests(context, interests)
                    step = 1
                },
                onSkip = onFinish,
            )

            else -> CommunitiesForYouStep(
                interests = interests.toList(),
                onBack = { step = 0 },
                onDone = onFinish,
            )
        }
    }
}

// ── Step 1: Interests ──────────────────────────────────────

@Composable
private fun InterestsStep(
    picked: Set<String>,
    onToggle: (String) -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    // The chips start as the built-in list and are replaced only when the directory returns a
    // non-null tag list. A null result leaves the built-ins, and the request runs once each time
    // this step enters composition.
    var chips by remember { mutableStateOf(Interests.ALL) }
    // The picker surfaces the same vocabulary the directory indexes.
    // A failed probe keeps the built-ins.
    LaunchedEffect(Unit) {
        CommunityDirectoryApi.interestTags()?.let { chips = Interests.chips(it) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 22.dp, vertical = 18.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            OnboardingDots(active = 2)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onSkip) {
                Text(stringResource(R.string.action_skip))
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.onb_pick_interests_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.onb_pick_interests_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The cap works like this: with 12 ids picked, every chip that is not picked is
                // disabled, while the 12 picked chips stay enabled so that deselecting one
                // re-enables the rest.
                chips.forEach { interest ->
                    FilterChip(
                        selected = interest.id in picked,
                        onClick = { onToggle(interest.id) },
                        label = {
                            Text(
                                text = "${interest.emoji}  ${Interests.label(LocalContext.current, interest)}",
                                fontSize = AppType.bodyMedium,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        },
                        // At most 12 picks; already-picked chips stay toggleable.
                        enabled = interest.id in picked || picked.size < 12,
                    )
                }
            }
            // The note appears only for picked ids that appear in the chip list currently shown
            // and are flagged adult. A picked id that is missing from a server-supplied list does
            // not trigger it.
            if (chips.any { it.adult && it.id in picked }) {
                Text(
                    text = stringResource(R.string.onb_adult_quick_check),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
            }
        }

        // Label reflects whether anything was picked.
        Button(
            onClick = onNext,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The Continue button is never disabled. An empty selection still advances, and the
            // suggestions step then runs with an empty interest list.
            Text(
                text = stringResource(
                    if (picked.isEmpty()) R.string.onb_continue_without_picking
                    else R.string.action_continue,
                ),
            )
        }
    }
}

// ── Step 2: Communities for you ────────────────────────────

/** True when a community has no age, area or question requirement
 *  and is not invite-only. */
fun joinableWithoutQuestions(rules: CommunityRules): Boolean =
    rules.minAge == null && rules.area == null && rules.question == null && rules.join != "invite"

/**
 * Plain remember is used here rather than rememberSaveable. Going back to step 0 disposes this
 * step, so coming forward again refetches the defaults and recomputes the preselection, which
 * drops any manual ticks. The states model the phases: loading while defaults and unavailable are
 * both null, failure once unavailable is set, listing once defaults is set, and finished once
 * results is set.
 */
@Composable
private fun CommunitiesForYouStep(
    interests: List<String>,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var defaults by remember { mutableStateOf<List<DirectoryCommunity>?>(null) }
    var unavailable by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var joining by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<String>?>(null) }
    val verifiedAdult by VerificationPrefs.verifiedAdultState(context).collectAsState()

    // Load the directory's defaults and preselect the ones matching the picked interests.
    LaunchedEffect(Unit) {
        // On failure, the size passed to the gate is 0. The gate's message, when there is one,
        // takes priority over the list.
        val fetched = CommunityDirectoryApi.defaults()
        val list = fetched.getOrNull()
        val message = CommunityOnboardingGate.unavailableMessage(context, fetched.isFailure, list?.size ?: 0)
        if (message != null) {
            unavailable = message
            return@LaunchedEffect
        }
        // This is a second guard for a missing list when the gate produced no message. In that
        // case the "none yet" text is shown instead of an empty listing.
        if (list == null) {
            unavailable = CommunityOnboardingGate.noneYet(context)
            return@LaunchedEffect
        }
        // Suggestions come from the server when that call succeeds, and otherwise from local
        // matching of the interests against the fetched defaults.
        val suggested = CommunityDirectoryApi.suggest(interests).getOrNull()
            ?: Interests.localSuggest(interests, list)
        // The selection is set before defaults, so the first frame that shows the list already
        // shows the preselected ticks.
        selected = Interests.preselect(list, suggested)
        defaults = list
    }

    // Sends a join request for each ticked, non-age-gated community and
    // collects one result line per community.
    fun joinSelected() {
        // Age-gated communities are filtered out even when they were preselected. This filter is
        // the same as the one behind the button count, so a count of 0 means this path finishes
        // straight away.
        val chosen = (defaults ?: emptyList()).filter { it.handle in selected && !it.ageGated }
        // With nothing to join, onboarding ends at once and no results screen is shown.
        if (chosen.isEmpty()) {
            onDone()
            return
        }
        // While joining, the Back and Skip buttons, the row toggles and the main button are all
        // disabled.
        joining = true
        // The scope belongs to this step's composition. If the step leaves composition, the
        // coroutine is cancelled and no results are shown.
        scope.launch {
            // Communities are looked up in the order of the defaults list, and each one produces
            // exactly one result line. For example, three chosen communities produce three
            // bullets.
            val lines = chosen.map { community ->
                when (val lookup = CommunityDirectoryApi.joinDetails(community.handle)) {
                    is CommunityDirectoryApi.JoinLookup.Found -> {
                        // If a community needs an age, an area or an answer, it is only reported
                        // and no request is sent.
                        if (!joinableWithoutQuestions(lookup.listing.rules)) {
                            context.getString(R.string.onb_cfy_has_question, community.name)
                        } else {
                            // A non-null return is treated as an error text and shown after the
                            // community name. A null return means the request went through.
                            val error = SignalMessaging.requestToJoin(context, lookup.listing, null)
                            // The success wording depends on the join mode: "open" communities get
                            // the joining message, and every other mode gets request-sent.
                            error?.let { "${community.name}: $it" } ?: context.getString(
                                if (lookup.listing.rules.join == "open") R.string.onb_cfy_joining
                                else R.string.onb_cfy_request_sent,
                                community.name,
                            )
                        }
                    }
                    CommunityDirectoryApi.JoinLookup.AgeGate ->
                        context.getString(R.string.onb_cfy_age, community.name)
                    CommunityDirectoryApi.JoinLookup.NotFound ->
                        context.getString(R.string.onb_cfy_not_set_up, community.name)
                    is CommunityDirectoryApi.JoinLookup.Problem -> "${community.name}: ${lookup.message}"
                }
            }
            // Both updates happen after every lookup has finished, so the results screen never
            // shows a partial list.
            joining = false
            results = lines
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 22.dp, vertical = 18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is disabled once results exist, because the join requests have already been
            // sent.
            TextButton(onClick = onBack, enabled = !joining && results == null) {
                Text(stringResource(R.string.action_back))
            }
            Spacer(Modifier.weight(1f))
            OnboardingDots(active = 3)
            Spacer(Modifier.weight(1f))
            // While joining, the Skip/Done button is disabled. It reads Done once results exist,
            // and both labels end onboarding.
            TextButton(onClick = onDone, enabled = !joining) {
                Text(stringResource(if (results == null) R.string.action_skip else R.string.action_done))
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.onb_cfy_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            val list = defaults
            val done = results
            // The branches are checked in priority order: results, then the unavailable message,
            // then the loading spinner, then the list.
            if (done != null) {
                Text(
                    text = stringResource(R.string.onb_cfy_all_set),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                done.forEach { line ->
                    Text(text = "\u2022 $line", fontSize = AppType.bodyMedium)
                }
                // These two explainers are shown only after joining, below the result lines.
                CommunityChatsLiveInMessagesNote(Modifier.padding(top = 8.dp))
                RevealTiersExplainer(Modifier.padding(top = 12.dp))
            } else if (unavailable != null) {
                Text(
                    text = unavailable!!,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else if (list == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(text = stringResource(R.string.onb_finding_communities))
                }
            } else {
                Text(
                    text = stringResource(R.string.onb_cfy_ticked),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                list.forEach { community ->
                    val locked = community.ageGated && !verifiedAdult
                    val isSelected = community.handle in selected
                    Surface(
                        onClick = {
                            if (!locked && !community.ageGated) {
                                // Only rows that are not age-gated can toggle. A preselected
                                // age-gated handle stays in selected, but the join and the count
                                // both skip it.
                                selected = if (isSelected) selected - community.handle
                                else selected + community.handle
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !joining,
                        shape = RoundedCornerShape(16.dp),
                        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(text = community.name, fontWeight = FontWeight.SemiBold)
                                if (community.description.isNotBlank()) {
                                    Text(
                                        text = community.description,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = AppType.bodySmall,
                                        maxLines = 2,
                                    )
                                }
                                // This label shows whether the user's verified-adult status
                                // already meets the age gate.
                                if (community.ageGated) {
                                    Text(
                                        text = stringResource(
                                            if (verifiedAdult) R.string.onb_cfy_adult_verified
                                            else R.string.onb_cfy_requires_age,
                                        ),
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = AppType.labelMedium,
                                    )
                                }
                                if (community.aiHost) {
                                    Text(
                                        text = stringResource(R.string.onb_cfy_ai_host),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = AppType.labelMedium,
                                    )
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            Icon(
                                imageVector = when {
                                    // An age-gated row always shows the lock icon, even when its
                                    // handle is in selected. The content description still follows
                                    // the selection.
                                    community.ageGated -> Icons.Default.Lock
                                    isSelected -> Icons.Default.CheckCircle
                                    else -> Icons.Outlined.Circle
                                },
                                contentDescription = stringResource(
                                    if (isSelected) R.string.onb_state_selected
                                    else R.string.onb_state_not_selected,
                                ),
                                tint = if (isSelected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }

        // The bottom button follows the same phases as the content above: Done after results, the
        // join action once the list is loaded, Continue when the list is unavailable, and Skip
        // while loading.
        if (results != null) {
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_done))
            }
        } else if (defaults != null) {
            Button(
                onClick = ::joinSelected,
                modifier = Modifier.fillMaxWidth(),
                enabled = !joining,
            ) {
                if (joining) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // The count uses the same rule as joinSelected. For example, with three ticked
                // handles of which one is age-gated, the button offers to join 2. A count of 0
                // falls back to Continue.
                val count = (defaults ?: emptyList()).count { it.handle in selected && !it.ageGated }
                Text(
                    text = when {
                        joining -> stringResource(R.string.onb_joining)
                        count != 0 -> pluralStringResource(R.plurals.onb_join_communities, count, count)
                        else -> stringResource(R.string.action_continue)
                    },
                )
            }
        } else if (unavailable != null) {
            // When the list is unavailable there is nothing to join, so the button just finishes
            // onboarding.
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_continue))
            }
        } else {
            // While the defaults are still loading, this button lets the user leave without
            // waiting.
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_skip))
            }
        }
    }
}
