/*
 * Renders the community directory's Discover screens in Compose: a card renderer shared by
 * official listings and search hits, the official-listings section, category chips, and a paged
 * server search. The official section fetches once and reports loaded listings and their
 * categories upward through callbacks. Search keeps its whole state in one immutable
 * DirectorySearch value; each debounce, page load, success or failure swaps in a new copy tagged
 * with a generation. The age-gate dialog hands off to openGetVerified. The admin dialog re-fetches
 * its list by bumping a counter after each mark-official or removal.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Opens the profile section so an unverified user can get verified. */
internal fun openGetVerified(context: Context) {
    // Called before the launch and outside runCatching, so it runs even when starting the activity
    // throws.
    VerificationSignals.requestOpen()
    // Any exception from startActivity is swallowed here, so a failed launch leaves no error and
    // no message.
    runCatching {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and drops activities
        // above it, rather than stacking a second copy; the action and the "section" extra carry
        // the destination.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .setAction("com.renvotro.midnightmessenger.OPEN_SECTION")
                .putExtra("section", "you")
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
        )
    }
}

/**
 * Everything a Discover results list says about a community — one renderer for
 * official listings and search hits.
 */
@Composable
fun DirectoryCard(
    community: DirectoryCommunity,
    member: Boolean,
    verified: Boolean,
    onClick: () -> Unit,
) {
    // Held because Interests.categoryLabel takes a plain Context, not a composable lookup.
    val context = LocalContext.current
    // Only age-gated listings get a tag. A verified user sees the adults mark; anyone else sees
    // the requires-verification wording.
    val ageTag = if (community.ageGated) {
        stringResource(
            if (verified) R.string.comm_mark_verified_adults
            else R.string.comm_mark_requires_age_verification,
        )
    } else {
        null
    }
    // Official listings never show their category; others show the localized label, or nothing
    // when category is null.
    val category = community.category
        ?.takeIf { !community.official }
        ?.let { Interests.categoryLabel(context, it) }
    // Non-null parts are joined with " · ". With parts A, B and C the result is "A · B · C". With
    // none it is an empty string, which the next call turns into null so discoverLine gets no
    // meta.
    val meta = listOfNotNull(ageTag, category, languageChip(community.profile.language))
        .joinToString(" · ")
    // A blank slogan falls back to the description.
    val line = CommunityTab.discoverLine(
        meta.ifEmpty { null },
        community.profile.slogan.ifBlank { community.description },
    )
    // Members see the open label; everyone else sees the view label.
    val action = stringResource(if (member) R.string.action_open else R.string.comm_view)
    // The action is locked only when the listing is age-gated, the user is unverified and not
    // already a member. For example, ageGated=true, verified=false and member=true gives false, so
    // existing members are never locked out.
    DiscoverCard(
        handle = community.handle,
        name = community.name,
        avatar = community.profile.avatar,
        official = community.official,
        aiHost = community.aiHost,
        ageGated = community.ageGated,
        line = line,
        actionLabel = action,
        actionLocked = community.ageGated && !verified && !member,
        onClick = onClick,
    )
}

/**
 * The directory's official-listings section: fetches the default listings and
 * renders them as cards, with a note when the list failed or came back empty.
 */
@Composable
fun OfficialCommunitiesSection(
    memberHandles: Set<String>,
    verified: Boolean,
    onPick: (DirectoryCommunity) -> Unit,
    onCategories: (List<String>) -> Unit,
    onLoaded: (List<DirectoryCommunity>) -> Unit = {},
    /** Whether Discover already shows listings; passed on to the note. */
    discoverHasListings: Boolean = false,
) {
    // Null means the fetch has not finished; it drives the skeleton cards and keeps the note from
    // showing early.
    val listings = remember { mutableStateOf<List<DirectoryCommunity>?>(null) }
    // Message text for a failed fetch; null on success.
    val listFailure = remember { mutableStateOf<String?>(null) }
    // Starts true so nothing reads as "not offered" before the first result arrives.
    val offeredAnything = remember { mutableStateOf(true) }
    val context = LocalContext.current

    // Keyed on Unit, so the fetch runs once per entry into composition and is never retried here.
    LaunchedEffect(Unit) {
        val result = CommunityDirectoryApi.defaults()
        val found = result.getOrNull()
        listFailure.value =
            if (result.isFailure) CommunityDirectoryApi.problem(result.exceptionOrNull())
            else null
        // False only for a successful call that returned null. Success(null) gives false, a
        // failure gives true, and success(empty list) gives true. This lets the note tell "not
        // offered" apart from a failure.
        offeredAnything.value = result.isFailure || found != null
        // Set to a list even on failure, so the section always leaves the loading state.
        listings.value = found.orEmpty()
        // Runs with an empty list on failure or null.
        AdultCommunities.remember(context, found.orEmpty())
        // Categories keep first-seen listing order, and null categories are dropped before
        // de-duplication.
        onCategories(found.orEmpty().mapNotNull { it.category }.distinct())
        onLoaded(found.orEmpty())
    }

    val communities = listings.value
    // Computed only once loading is done; a null result from text() means no note line.
    val offline = communities?.let {
        OfficialCommunitiesNote.text(
            context = context,
            failure = listFailure.value,
            offered = offeredAnything.value,
            count = it.size,
            discoverHasListings = discoverHasListings,
        )
    }
    // The header always shows, even while loading.
    Text(
        stringResource(R.string.comm_official),
        modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp),
        fontSize = AppType.bodyLarge,
        fontWeight = FontWeight.SemiBold,
    )

    // Two placeholder cards stand in while the fetch is pending.
    if (communities == null) {
        repeat(2) { CommunityCardSkeleton() }
    } else {
        offline?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
        }
    }

    // Membership is matched by handle against the caller's set.
    communities.orEmpty().forEach { community ->
        DirectoryCard(
            community = community,
            member = community.handle in memberHandles,
            verified = verified,
            onClick = { onPick(community) },
        )
    }
    // The AI-host note appears once under the list if any listing has an AI host.
    if (communities.orEmpty().any { it.aiHost }) {
        Text(
            stringResource(R.string.comm_ai_hosts_note),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}

/**
 * Category filter chips over the official cards — `categories` is device data
 * localized at render time; `selected` null means All. Hidden when no listing
 * carries a category.
 */
@Composable
fun CategoryChips(
    categories: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // Returns before composing anything, so no empty scroll row takes up space.
    if (categories.isEmpty()) return
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tapping the selected chip clears the filter. With "music" selected, tapping music calls
        // onSelect(null) and tapping "art" calls onSelect("art").
        categories.forEach { category ->
            FilterChip(
                selected = selected == category,
                onClick = { onSelect(if (selected == category) null else category) },
                label = { Text(Interests.categoryLabel(context, category)) },
            )
        }
    }
}

/**
 * Server-side directory search with infinite scroll: input is debounced, a
 * response for superseded terms is dropped by its generation, and the next page
 * loads once the end of the list is laid out on screen.
 */
@Composable
fun DirectorySearchResults(
    query: String,
    category: String?,
    memberHandles: Set<String>,
    verified: Boolean,
    onPick: (DirectoryCommunity) -> Unit,
    /** Rendered while no search is active, and under the note when search is unavailable. */
    fallback: @Composable () -> Unit,
) {
    // Every transition replaces this value with a new DirectorySearch instead of mutating it.
    val search = remember { mutableStateOf(DirectorySearch()) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Only the generation is taken from target; each outcome is applied to search.value as it is
    // at completion time, so that state can tell whether the answer belongs to its current terms.
    fun load(target: DirectorySearch, page: Int) {
        val generation = target.generation
        scope.launch {
            val result = CommunityDirectoryApi.search(target.query, target.category, page)
            result.fold(
                onSuccess = { response ->
                    if (response != null) AdultCommunities.remember(context, response.results)
                    search.value = if (response == null) {
                        // A successful call with no body goes through notOffered, not accept.
                        search.value.notOffered(generation)
                    } else {
                        search.value.accept(generation, response)
                    }
                },
                onFailure = { error ->
                    search.value = search.value.failed(generation, CommunityDirectoryApi.problem(error))
                },
            )
        }
    }

    // LaunchedEffect cancels the previous run when query or category change, which also cancels a
    // pending delay.
    LaunchedEffect(query, category) {
        val updated = search.value.withTerms(query, category)
        // Reference comparison: when withTerms returns the same instance, nothing is stored and
        // nothing loads.
        if (updated !== search.value) {
            search.value = updated
            // Debounce: load only if no newer terms arrived while waiting.
            if (updated.active) {
                // Debounce window of 350 ms.
                delay(350)
                // Guards against terms that replaced the state while this coroutine waited.
                if (search.value.generation == updated.generation) {
                    // A new set of terms always starts at page 0; later pages come through
                    // requestMore.
                    load(updated, 0)
                }
            }
        }
    }

    // An inactive search shows only the caller's fallback content.
    if (!search.value.active) {
        fallback()
        return
    }
    // When search is unavailable, the note is shown and the fallback follows it, so the user still
    // has content.
    if (search.value.unavailable) {
        Text(
            stringResource(R.string.comm_search_unavailable),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        fallback()
        return
    }
    // An error appears above any results already held, and those results stay listed.
    search.value.error?.let { problem ->
        Text(
            problem,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = AppType.bodySmall,
        )
    }
    // Shown only when nothing is loading and there is no error. A blank query, such as a
    // category-only search, uses the generic wording; otherwise the query is quoted.
    if (search.value.results.isEmpty() && !search.value.loading && search.value.error == null) {
        Text(
            search.value.query.takeIf { it.isNotBlank() }
                ?.let { stringResource(R.string.comm_search_no_match_query, it) }
                ?: stringResource(R.string.comm_search_no_match),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
    }
    // Results are re-sorted on every recomposition by CommunityOrder.rank, so page order from the
    // server is not kept.
    CommunityOrder.sorted(search.value.results) { CommunityOrder.rank(it.handle, it.official, it.order) }
        .forEach { community ->
            DirectoryCard(
                community = community,
                member = community.handle in memberHandles,
                verified = verified,
                onClick = { onPick(community) },
            )
        }
    when {
        // Skeletons appear only while the first page loads; later pages get the small spinner row
        // under the existing cards.
        search.value.loading && search.value.results.isEmpty() -> repeat(2) { CommunityCardSkeleton() }
        search.value.loading -> Row(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.comm_searching), fontSize = AppType.bodySmall)
        }
        // The sentinel is composed only in the "more" branch. Once a load sets loading, the when
        // picks the spinner instead and the sentinel leaves composition.
        search.value.more -> LoadMoreWhenShown {
            // The new state is stored before load starts, so the loading branch can take over; a
            // null from requestMore starts nothing.
            search.value.requestMore()?.let { requested ->
                search.value = requested
                load(requested, requested.nextPage)
            }
        }
    }
}

/**
 * Fires [onShown] whenever this spot is laid out near the visible area —
 * checked on every layout pass.
 */
@Composable
private fun LoadMoreWhenShown(onShown: () -> Unit) {
    // The host view's height is the bottom edge used for the check.
    val view = LocalView.current
    // Lets the layout callback always call the latest lambda, even though the modifier captured an
    // earlier one.
    val onShownState = rememberUpdatedState(onShown)
    // A 1 dp full-width box acts only as a position probe.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .size(1.dp)
            .onGloballyPositioned { coordinates ->
                // Attached to a window and within 200px of the bottom of the view.
                if (coordinates.isAttached &&
                    coordinates.boundsInWindow().top < view.height + 200
                ) {
                    // Can fire on many layout passes while it stays within range, so the caller
                    // has to tolerate repeated calls.
                    onShownState.value()
                }
            },
    )
}

/**
 * Shown when an unverified user opens an 18+ community: explains the gate and
 * offers a shortcut to get verified on the profile.
 */
@Composable
fun AgeGateDialog(name: String, onClose: () -> Unit) {
    // Captured for openGetVerified, which runs after the dialog is closed.
    val context = LocalContext.current
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                onClick = {
                    onClose()
                    openGetVerified(context)
                },
                content = ComposableSingletonsCommunityDirectoryUiKt.lambda1205544436,
            )
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.comm_age_gate_not_now)) }
        },
        title = {
            Text(
                stringResource(R.string.comm_age_gate_title),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        },
        text = { Text(stringResource(R.string.comm_age_gate_text, name)) },
        icon = { GifImage(imageRes = R.drawable.gif_locked_chair, modifier = Modifier.size(96.dp)) },
    )
}

/**
 * Directory host tools: lists every listing and, for the hub owner, offers
 * marking official and permanent removal, each behind its own dialog.
 */
@Composable
fun ManageListingsDialog(
    /** Whether this device owns the directory hub; only then are the curate and
     *  remove buttons shown. */
    ownerCanRemove: Boolean,
    onClose: () -> Unit,
) {
    // Used for string lookups inside the effect and for toasts from the removal coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first fetch is pending. It is not reset on reload, so the old list stays
    // until new data arrives.
    val listings = remember { mutableStateOf<List<DirectoryCommunity>?>(null) }
    // Holds any message that replaces the list, including the empty-list text.
    val listingsUnavailable = remember { mutableStateOf<String?>(null) }
    // The listing awaiting removal confirmation; null hides that dialog.
    val removing = remember { mutableStateOf<DirectoryCommunity?>(null) }
    // The listing whose official status is being edited; null hides MarkOfficialDialog.
    val curating = remember { mutableStateOf<DirectoryCommunity?>(null) }
    // True only while a removal call is in flight. It blocks dismissal, the back button and every
    // action button.
    val adminBusy = remember { mutableStateOf(false) }
    // A counter whose only purpose is to restart the fetch effect when it is incremented.
    val reload = remember { mutableStateOf(0) }

    LaunchedEffect(reload.value) {
        val result = CommunityDirectoryApi.adminList()
        val listed = result.getOrNull()
        // Checked in order: a failure shows its problem text, success with null shows the
        // unavailable text, and an empty list shows the none text.
        listingsUnavailable.value = when {
            result.isFailure -> CommunityDirectoryApi.problem(result.exceptionOrNull())
            listed == null -> context.getString(R.string.comm_manage_unavailable)
            listed.isEmpty() -> context.getString(R.string.comm_manage_none)
            else -> null
        }
        // Becomes empty on failure, so the "loading" line goes away.
        listings.value = listed.orEmpty()
    }

    // Full-screen dialog: a fixed heading row over a scrolling list of listings.
    Dialog(
        onDismissRequest = { if (!adminBusy.value) onClose() },
        properties = DialogProperties(securePolicy = appSecurePolicy(), usePlatformDefaultWidth = false),
    ) {
        // Fills the whole window, since platform default width is turned off.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button calls onClose directly, so it is disabled rather than
                    // guarded inside the click handler.
                    IconButton(onClick = onClose, enabled = !adminBusy.value) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(
                        stringResource(R.string.comm_manage_listings),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        stringResource(
                            if (ownerCanRemove) R.string.comm_manage_intro
                            else R.string.comm_manage_intro_not_owner,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.bodySmall,
                    )
                    // Shown only before the first fetch completes.
                    if (listings.value == null) {
                        Text(stringResource(R.string.state_loading))
                    }
                    listingsUnavailable.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    listings.value.orEmpty().forEach { community ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    // Official listings add the official label and, unless order
                                    // is Int.MAX_VALUE, their position. Order 3 gives "name ·
                                    // <official> #3".
                                    Text(
                                        community.name +
                                            if (community.official) {
                                                " · ${stringResource(R.string.comm_official)}" +
                                                    if (community.order != Int.MAX_VALUE) " #${community.order}" else ""
                                            } else "",
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // Each present part is prefixed with " · ". A handle "x" with
                                    // a category and a host gives "@x · <category> · <host line>".
                                    Text(
                                        "@${community.handle}" +
                                            listOfNotNull(
                                                community.category?.let { Interests.categoryLabel(context, it) },
                                                community.ageGate,
                                                community.hostUsername?.let {
                                                    stringResource(R.string.comm_listing_ai_host, it)
                                                },
                                            ).joinToString("") { " · $it" },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = AppType.bodySmall,
                                    )
                                }
                                // The curate and remove buttons exist only for the hub owner;
                                // others see the list read-only.
                                if (ownerCanRemove) {
                                    Column(horizontalAlignment = Alignment.End) {
                                        OutlinedButton(
                                            onClick = { curating.value = community },
                                            enabled = !adminBusy.value,
                                        ) {
                                            Text(
                                                stringResource(
                                                    if (community.official) R.string.comm_official_more
                                                    else R.string.comm_mark_official,
                                                ),
                                            )
                                        }
                                        OutlinedButton(
                                            onClick = { removing.value = community },
                                            enabled = !adminBusy.value,
                                            colors = ButtonDefaults.outlinedButtonColors(
                                                contentColor = MaterialTheme.colorScheme.error,
                                            ),
                                        ) { Text(stringResource(R.string.action_remove)) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The callback always closes the dialog, but re-fetches only when it reports a change.
    curating.value?.let { target ->
        MarkOfficialDialog(target) { changed ->
            curating.value = null
            if (changed) reload.value += 1
        }
    }

    // Confirmation before a listing is removed for good.
    removing.value?.let { target ->
        AppAlertDialog(
            onDismissRequest = { if (!adminBusy.value) removing.value = null },
            title = { Text(stringResource(R.string.comm_remove_listing_title, target.handle)) },
            text = { Text(stringResource(R.string.comm_remove_listing_text, target.name)) },
            confirmButton = {
                Button(
                    onClick = {
                        adminBusy.value = true
                        scope.launch {
                            // The busy flag is already set before this suspends, so the dialog
                            // cannot be dismissed mid-call.
                            val result = CommunityDirectoryApi.adminRemove(target.id)
                            // Busy is cleared and the dialog closed whether the call succeeded or
                            // failed.
                            adminBusy.value = false
                            removing.value = null
                            // Success re-fetches the list. Failure shows a toast, using the
                            // generic retry text when problem() yields null.
                            result.onSuccess { reload.value += 1 }
                                .onFailure { failure ->
                                    AppToast.show(
                                        context,
                                        CommunityDirectoryApi.problem(failure)
                                            ?: context.getString(R.string.error_try_again),
                                    )
                                }
                        }
                    },
                    enabled = !adminBusy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text(if (adminBusy.value) stringResource(R.string.comm_removing) else stringResource(R.string.comm_remove_permanently)) }
            },
            dismissButton = {
                TextButton(onClick = { removing.value = null }, enabled = !adminBusy.value) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}
