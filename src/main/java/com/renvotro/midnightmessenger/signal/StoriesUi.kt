/*
 * Renders the stories feature: a horizontally scrolling strip of update rings, a full-screen
 * viewer, reply controls and a posting status line, plus the colour, font and label helpers they
 * share. StoryRingRow reads stories, seen ids and muted authors from SignalMessaging and turns
 * them into rings with Stories.rings. It hands them to UpdatesStrip, which keeps in local state
 * which viewer, menu or composer is open. UpdateViewer steps through ring items on a frame-driven
 * timer, loads photo or video bytes off the main thread, and reports store changes through
 * onChanged so the row re-reads its data. LocalSyntheticPreview puts the viewer in a mode where
 * marking seen, deleting and muting are skipped.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Contact
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import kotlinx.coroutines.launch
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.UpdatePosting
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.FunniesRing
import com.renvotro.midnightmessenger.ui.RemembranceLauncher
import com.renvotro.midnightmessenger.ui.RemembranceRing
import com.renvotro.midnightmessenger.ui.WhatsNewLauncher
import com.renvotro.midnightmessenger.ui.WhatsNewRing
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import kotlin.Pair
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.SealColors
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import com.renvotro.midnightmessenger.signalpilot.UpdateReplies
import java.text.DateFormat
import java.util.Date

/** Notice shown on synthetic previews. */
internal const val PREVIEW_NOTE = "Preview only: nothing was sent."

/** Story background gradients as (top, bottom) pairs. */
internal val STORY_GRADIENTS = listOf(
    "#1A2B5C" to "#5B2A86", "#0E6B5C" to "#1A2B5C", "#8A2D3B" to "#B5651D",
    "#5B2A86" to "#FF4D6D", "#0B1630" to "#3B4FD8", "#222222" to "#555555",
    "#B5651D" to "#F5C04A", "#0F5E4A" to "#4ADE80",
)

/**
 * Eight text colours as #RRGGBB strings, the form that color() below hands to the platform parser.
 */
internal val STORY_TEXT_COLORS =
    listOf("#FFFFFF", "#111111", "#FFE08A", "#6FA8FF", "#4ADE80", "#FF9F43", "#FF4D6D", "#C084FC")

/** True while a stories surface renders synthetic preview material; defaults to false. */
internal val LocalSyntheticPreview: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** accountId → display name for debug/preview stories. */
internal var syntheticNames: Map<String, String> = emptyMap()

/**
 * Parses a hex colour with android.graphics.Color.parseColor. Null is replaced by a fixed default
 * string before parsing. A string the parser rejects throws, and runCatching turns that into the
 * same default colour, so callers never see an exception from a bad hex value.
 */
private fun color(hex: String?): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex ?: "#1F3A5F")) }.getOrDefault(Color(0xFF1F3A5F))

/**
 * Two-stop top-to-bottom gradient. When bg2 is null both stops are bg, so the brush paints one
 * flat colour. When bg is also null, both stops fall back to the default from color().
 */
internal fun storyBrush(bg: String?, bg2: String?): Brush =
    Brush.verticalGradient(listOf(color(bg), color(bg2 ?: bg)))

/** Slowly drifting gradient backdrop: the same gradient with its offset
 *  sweeping on a 9s loop. Static under reduced motion or when [drift] is false. */
@Composable
internal fun storyBackground(bg: String?, bg2: String?, drift: Boolean): Brush =
    if (rememberReducedMotion() || !drift) storyBrush(bg, bg2) else {
        // phase runs from 0 to 1 over 9000 ms and then back from 1 to 0 (RepeatMode.Reverse), so
        // one full there-and-back cycle lasts 18 s. The transition exists only in this branch, so
        // under reduced motion, or with drift false, it is never started.
        val phase by rememberInfiniteTransition(label = "drift").animateFloat(
            0f, 1f,
            animationSpec = infiniteRepeatable(animation = tween(9000), repeatMode = RepeatMode.Reverse),
            label = "drift",
        )
        // Same null handling as storyBrush: a missing bottom colour repeats the top one, which
        // gives three equal stops.
        val top = color(bg)
        val bottom = color(bg2 ?: bg)
        // The middle stop is an even mix of top and bottom, so the moving gradient has three stops
        // instead of two.
        val mid = lerp(top, bottom, 0.5f)
        // The gradient axis slides as phase changes. At phase 0 it runs from (0, 0) to (1200,
        // 3200); at phase 1 it runs from (0, 1600) to (1200, 1600), so the colour bands tilt and
        // drift. The coordinates are fixed pixels and are not scaled to the surface size.
        Brush.linearGradient(
            colors = listOf(top, mid, bottom),
            start = Offset(0f, phase * 1600f),
            end = Offset(1200f, (1f - phase) * 1600f + 1600f),
        )
    }

/**
 * Only null means white. A non-null string that fails to parse goes through color() and comes back
 * as its default colour, not as white.
 */
internal fun storyTextColor(hex: String?): Color =
    if (hex == null) Color.White else color(hex)

/**
 * A null font name is treated as "sans" before MediaArt.typeface resolves it.
 */
internal fun fontFamily(font: String?) =
    FontFamily(MediaArt.typeface(font ?: "sans"))

/**
 * The signed-in user's own-update avatar label: "Add update" when nothing's
 * posted, "Your update" when stories are active, and "Your update (N)" when
 * there are 2+ active updates.
 */
@Composable
internal fun ownUpdateLabel(count: Int, posting: Boolean = false): String {
    // Order matters. An upload in progress overrides the count, so the label reads as posting even
    // when earlier updates exist. A zero or negative count asks the user to add an update, and a
    // count of two or more uses the counted string with count as its argument.
    return when {
        posting -> stringResource(R.string.upd_posting)
        count <= 0 -> stringResource(R.string.upd_add_update)
        count == 1 -> stringResource(R.string.upd_your_update)
        else -> stringResource(R.string.upd_your_update_n, count)
    }
}

/**
 * Resolves an account id to a Contact. It prefers the real contact from SignalMessaging and builds
 * one from syntheticNames only when that lookup returns null. An id found in neither place yields
 * null.
 */
internal fun contactOf(accountId: String): Contact? {
    // Falls back to a synthetic contact for debug/preview authors.
    SignalMessaging.contact(accountId)?.let { return it }
    // The synthetic username is the display name lowercased with its spaces removed, e.g. "Night
    // Owl" becomes "nightowl". The remaining Contact fields are filled with null or false.
    return syntheticNames[accountId]?.let {
        Contact(accountId, it.lowercase().replace(" ", ""), it, null, false, null)
    }
}

/**
 * Unlike contactOf, this checks syntheticNames first, so a preview name wins over a real contact's
 * name for the same id. After that it tries the contact's display name, then its username, then a
 * localized fallback string.
 */
@Composable
internal fun nameOf(accountId: String): String =
    syntheticNames[accountId] ?: contactOf(accountId)?.let { it.displayName ?: it.username }
    ?: stringResource(R.string.upd_contact_fallback)

/**
 * Gives the age of a timestamp in whole minutes, truncated toward zero. A timestamp in the future
 * gives a negative difference, which coerceAtLeast turns into 0, so it reads as "just now".
 */
@Composable
private fun ago(epochMs: Long): String {
    val minutes = ((System.currentTimeMillis() - epochMs) / 60_000L).coerceAtLeast(0)
    return when {
        minutes < 1 -> stringResource(R.string.upd_just_now)
        // Under an hour the age is shown in minutes. From 60 minutes on it is shown in hours by
        // integer division, e.g. 150 minutes becomes 2 hours, while 59 minutes stays in minutes.
        minutes < 60 -> stringResource(R.string.upd_minutes_ago, minutes.toInt())
        else -> stringResource(R.string.upd_hours_ago, (minutes / 60).toInt())
    }
}

/**
 * Formats a lifetime in hours. Any value not in Stories.LIFETIME_HOURS is shown as 24 instead of
 * the given value, so an item with an unexpected lifetime still gets a readable label.
 */
@Composable
internal fun updHoursLabel(h: Int) = stringResource(
    R.string.upd_hours_long, if (h in Stories.LIFETIME_HOURS) h else 24,
)

// Builds the story ring row: reads the current account, gathers the rings, seen and muted
// state, and hands the results to the updates strip together with its open and refresh
// callbacks. The stored data is reloaded whenever the revision or the local tick changes.
@Composable
fun StoryRingRow(revision: Int) {
    // Nothing renders until an account id is known; the early return skips all the state below for
    // that composition.
    val me = SignalMessaging.myAccountId() ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local counter that refresh bumps. Together with revision it keys the reads below, so a bump
    // from the caller or a local one re-reads stories, seen ids and muted authors from
    // SignalMessaging.
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // These store reads run during composition, once per change of key, not on every
    // recomposition.
    val all = remember(tick.intValue, revision) { SignalMessaging.stories() }
    val seen = remember(tick.intValue, revision) { SignalMessaging.seenStories() }
    val muted = remember(tick.intValue, revision) { SignalMessaging.mutedStoryAuthors() }
    // remember compares its keys with equals, so a re-read that returns equal lists keeps the
    // previous rings instead of calling Stories.rings again.
    val rings = remember(all, seen, muted) { Stories.rings(all, me, seen, muted) }
    // Own stories are sorted oldest first by sentAt. That makes lastOrNull() in the strip the
    // newest one, and the own viewer plays them in posting order.
    val myStories = remember(all) {
        all.filter { it.author == me }.sortedBy { it.sentAt }
    }
    // Launches StoryRingMuteAction with the author, the flag and the tick state. runCatching
    // catches any exception it throws and drops it. UpdatesStrip receives this lambda as its
    // onMute callback, which a ring's menu calls with the author and the new muted flag.
    val openStory: (String, Boolean) -> Unit = remember(scope, context) {
        { author, mine ->
            scope.launch { runCatching { StoryRingMuteAction(context, author, mine, tick)() } }
        }
    }
    // Bumping tick invalidates the remembered reads above. UpdatesStrip calls this after posts,
    // when a viewer or the composer closes, and on viewer changes.
    val refresh: () -> Unit = remember { { tick.intValue++ } }
    UpdatesStrip(me, rings, myStories, openStory, refresh)
}

// True while composing a synthetic preview; handed to the launchers and hides the funnies ring.

/**
 * The stories strip: own-update ring then contact rings, a Remembrance ring on
 * days it shows, and a progress ring on the own-update slot while a post is
 * uploading. Hosts the full-screen composer and the viewers.
 */
@Composable
fun UpdatesStrip(
    me: String,
    rings: List<Stories.Ring>,
    mine: List<StoryItem>,
    onMute: (author: String, muted: Boolean) -> Unit,
    onChanged: () -> Unit,
) {
    // Rings and start index shown in the viewer, or null.
    var viewer by remember { mutableStateOf<Pair<List<Stories.Ring>, Int>?>(null) }
    // Whether the viewer over own posts is open.
    var viewingMine by remember { mutableStateOf(false) }
    // Whether the full-screen composer is open. Tapping the own ring or its plus badge sets it,
    // and so do add-another in the posting line or in the own viewer.
    var composing by remember { mutableStateOf(false) }
    // Contact ring whose long-press menu is open.
    var menuFor by remember { mutableStateOf<Stories.Ring?>(null) }
    Column(Modifier.fillMaxWidth()) {
        // Title row with the count of new updates.
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.upd_updates_title),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            // Counts rings that are unseen and not muted, so muted authors never raise the "new"
            // count. For example, three unseen rings of which one is muted show 2.
            val unseenTotal = rings.count { it.unseen && !it.muted }
            if (unseenTotal > 0) Text(
                pluralStringResource(R.plurals.upd_new_count, unseenTotal, unseenTotal),
                color = MaterialTheme.colorScheme.primary,
                fontSize = AppType.labelMedium,
            )
        }
        // The ring row scrolls horizontally. Rings sit 10 dp apart in call order: Remembrance,
        // Funnies, What's new, own, then contacts.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Read once per composition and passed to the launchers so they can open in preview
            // mode.
            val preview = LocalSyntheticPreview.current
            // Remembrance ring, on days it has something to show.
            if (RemembranceLauncher.showsToday()) RemembranceRing(onOpen = {
                RemembranceLauncher.open(preview)
            })
            // Funnies ring, hidden in synthetic previews.
            if (!preview) FunniesRing()

            // What's-new ring, always present.
            WhatsNewRing(onOpen = { WhatsNewLauncher.open(preview) })

            // Own ring.
            val ownLabel = ownUpdateLabel(mine.size, UpdatePoster.status?.posting == true)
            // The own ring always carries the plus badge and is never drawn as unseen. With no
            // posts its outline is transparent; otherwise it uses the seen outline. Its tile shows
            // the newest own item.
            UpdateRing(
                label = ownLabel,
                contact = contactOf(me),
                item = mine.lastOrNull(),
                state = if (mine.isEmpty()) RingState.NONE else RingState.SEEN,
                plus = true,
                onClick = { composing = true },
                onLongClick = {
                    // Long-press views own posts or opens the composer, as UpdatePosting.selfTap decides.
                    if (UpdatePosting.selfTap(true, mine.size) == UpdatePosting.SelfTap.VIEW) viewingMine = true
                    else composing = true
                },
                onPlus = { composing = true },
                // A post in flight renders as a progress ring on your own slot.
                progress = UpdatePoster.status?.takeIf { it.posting }?.progress,
                ownHint = mine.isNotEmpty(),
            )

            // Contact rings, each anchoring its own long-press menu.
            rings.forEach { ring ->
                Box {
                // State precedence: muted wins over unseen, so a muted author with new items still
                // looks muted, which matches its exclusion from the title count.
                UpdateRing(
                    label = nameOf(ring.author),
                    contact = contactOf(ring.author),
                    item = ring.items.lastOrNull(),
                    state = when {
                        ring.muted -> RingState.MUTED
                        ring.unseen -> RingState.UNSEEN
                        else -> RingState.SEEN
                    },
                    plus = false,
                    // Tap opens the viewer at this ring.
                    onClick = { viewer = rings to rings.indexOf(ring) },
                    // Long-press opens this ring's menu.
                    onLongClick = { menuFor = ring },
                    onPlus = null,
                )
                    // The menu sits in the same Box as its ring, so it anchors to that ring's
                    // position. It is expanded only while menuFor equals this ring.
                    DropdownMenu(
                        expanded = menuFor == ring,
                        onDismissRequest = { menuFor = null },
                    ) {
                        // The trailing lambda clears menuFor. ringMenu calls it before onMute, so
                        // the menu is closed before the mute change is handed up.
                        ringMenu(onMute, ring) { menuFor = null }
                    }
                }
            }
        }
        // Status line for the current or last post. onViewMine is null when there are no own
        // posts, which hides its view button.
        PostingLine(
            onAddAnother = { composing = true },
            // With own posts, the line can open them in the viewer.
            onViewMine = if (mine.isNotEmpty()) ({ viewingMine = true }) else null,
        )
    }

    // Notify once posts have been made.
    val posted = UpdatePoster.postedCount
    // Runs on first composition and again whenever postedCount changes. A non-zero count calls
    // onChanged, which in StoryRingRow re-reads the stores.
    LaunchedEffect(posted) { if (posted > 0) onChanged() }

    // Viewer over the selected rings.
    viewer?.let { (rs, i) ->
        UpdateViewer(rs, i, me, onChanged, onClose = { viewer = null; onChanged() })
    }

    // Viewer over own posts.
    if (viewingMine && mine.isNotEmpty()) {
        // Own posts are wrapped in a one-off Ring authored by me, so every item counts as the
        // viewer's own and gets the owner menu. onAddAnother swaps this viewer for the composer.
        UpdateViewer(
            rings = listOf(Stories.Ring(me, mine, false, false, 0)),
            startRing = 0,
            me = me,
            onChanged = onChanged,
            onAddAnother = { viewingMine = false; composing = true },
            onClose = { viewingMine = false; onChanged() },
        )
    }
    // onOpenMine clears composing before it sets viewingMine, so the hand-off to the own viewer
    // never leaves both open.
    if (composing) {
        UpdateComposer(
            onDismiss = { composing = false; onChanged() },
            myStoryCount = mine.size,
            // Hands off from the composer to the viewer over own posts.
            onOpenMine = {
                composing = false
                viewingMine = true
            },
        )
    }
}

private fun readRings(s: MutableState<Pair<List<Stories.Ring>, Int>?>): Pair<List<Stories.Ring>, Int>? = s.value

private fun writeRings(s: MutableState<Pair<List<Stories.Ring>, Int>?>, v: Pair<List<Stories.Ring>, Int>?) { s.value = v }

private fun readSelectedRing(s: MutableState<Stories.Ring?>): Stories.Ring? = s.value

private fun writeSelectedRing(s: MutableState<Stories.Ring?>, v: Stories.Ring?) { s.value = v }

private fun readFlagOne(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlagOne(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readFlagTwo(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlagTwo(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun selectRing(ring: Stories.Ring, selectedRing: MutableState<Stories.Ring?>) {
    writeSelectedRing(selectedRing, ring)
}

private fun clearRingsAndRun(onRun: () -> Unit, ringsState: MutableState<Pair<List<Stories.Ring>, Int>?>) {
    writeRings(ringsState, null)
    onRun()
}

private fun closeFlagOneAndRun(onRun: () -> Unit, flagOne: MutableState<Boolean>) {
    writeFlagOne(flagOne, false)
    onRun()
}

private fun closeFlagTwoAndRun(onRun: () -> Unit, flagTwo: MutableState<Boolean>) {
    writeFlagTwo(flagTwo, false)
    onRun()
}

/** A contact ring's long-press menu: mute or unmute the author's updates; [onDone] closes it first. */
@Composable
private fun ColumnScope.ringMenu(onMute: (String, Boolean) -> Unit, ring: Stories.Ring, onDone: () -> Unit) {
    // The label reflects the ring's current state and the click passes its inverse, e.g. a muted
    // ring shows unmute and sends (author, false).
    DropdownMenuItem(
        text = { Text(stringResource(if (ring.muted) R.string.upd_unmute_updates else R.string.upd_mute_updates)) },
        onClick = { onDone(); onMute(ring.author, !ring.muted) },
    )
}

/** Mute/unmute entry of a ring's menu; closes the menu and toggles the author's muted flag. */
@Composable
private fun ColumnScope.UpdatesStripMenuItem(onSetMuted: (String, Boolean) -> Unit, ring: Stories.Ring, selectedRing: MutableState<Stories.Ring?>) {
    DropdownMenuItem(
            text = { Text(if (ring.muted) stringResource(R.string.upd_unmute_updates) else stringResource(R.string.upd_mute_updates)) },
            onClick = remember(onSetMuted, ring) { { writeSelectedRing(selectedRing, null); onSetMuted(ring.author, !ring.muted) } }
        )
}

/**
 * One ring tile, in which the outline brush and width encode RingState. With no item it shows a
 * circular avatar; with an item it shows a 60×78 dp preview tile with an avatar chip.
 */
@Composable
private fun UpdateRing(
    label: String,
    contact: Contact?,
    item: StoryItem?,
    state: RingState,
    plus: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onPlus: (() -> Unit)?,
    progress: Float? = null,
    ownHint: Boolean = false,
) {
    // The ring IS the status, recoloured — never a separate badge. Unseen = a
    // sweeping brand gradient ("new updates"); seen = a quiet solid outline;
    // muted = a faint outline on a dimmed tile.
    val ringBrush = when (state) {
        // The unseen sweep starts and ends on the same colour, so the seam where the sweep wraps
        // around shows no jump.
        RingState.UNSEEN ->
            Brush.sweepGradient(
                listOf(
                    MidnightPalette.glow,
                    SealColors.seal,
                    SealColors.goldTop,
                    MidnightPalette.glow,
                )
            )
        RingState.SEEN -> SolidColor(MaterialTheme.colorScheme.outline)
        RingState.MUTED -> SolidColor(MaterialTheme.colorScheme.outlineVariant)
        // NONE keeps the border but paints it transparent, so the avatar stays the same size as in
        // the other states.
        RingState.NONE -> SolidColor(Color.Transparent)
    }
    val ringState = when (state) {
        RingState.UNSEEN -> stringResource(R.string.upd_ring_new_update)
        RingState.SEEN -> stringResource(R.string.upd_ring_seen)
        RingState.MUTED -> stringResource(R.string.upd_ring_muted)
        // NONE has no spoken state; the empty string is trimmed away from the description below.
        RingState.NONE -> ""
    }
    val fold = ringState
    val newUpdate = stringResource(R.string.upd_new_update)
    Column(
        modifier = Modifier
            .width(70.dp)
            .alpha(if (state == RingState.MUTED) 0.45f else 1f)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
                onClickLabel = if (plus) newUpdate else stringResource(R.string.upd_open_updates),
                onLongClickLabel =
                    if (plus) {
                        // For the own ring, the long-press label follows ownHint. With own posts
                        // it announces viewing them; otherwise it announces the same new-update
                        // action as a tap.
                        if (ownHint) {
                            stringResource(R.string.upd_view_yours)
                        } else {
                            newUpdate
                        }
                    } else {
                        stringResource(R.string.upd_mute_or_unmute)
                    },
            )
            .semantics(mergeDescendants = false) {
                // Joins the label and the state, then trims a trailing comma and spaces. For
                // example, "Add update, " in the NONE state becomes "Add update", while "Label,
                // Seen" is left intact.
                contentDescription = "$label, $fold".trimEnd(',', ' ')
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // The layout depends on item. No item gives a 62 dp circle holding a 52 dp avatar
            // inside 4 dp padding; an item gives the rounded preview tile below.
            if (item == null) {
                // No preview: the avatar sits inside a circular status ring.
                Box(
                    modifier = Modifier
                        .size(62.dp)
                        .border(
                            androidx.compose.foundation.BorderStroke(
                                if (state == RingState.UNSEEN) 3.dp else 1.5.dp,
                                ringBrush,
                            ),
                            CircleShape,
                        )
                        .padding(4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The own slot shows the user's avatar, a known contact shows theirs, and an
                    // unknown author falls back to an emoji.
                    when {
                        plus -> SelfAvatar(sizeDp = 52)
                        contact != null -> ContactAvatar(contact, size = 52)
                        else ->
                            Text(
                                text = "🙂",
                                fontSize = AppType.headlineSmall,
                            )
                    }
                }
            } else {
                // With a preview, the item becomes the tile inside a rounded
                // status ring, and a small avatar chip sits on its corner.
                // Mute dims the whole tile (above).
                Box(
                    modifier = Modifier
                        .size(60.dp, 78.dp)
                        .border(
                            androidx.compose.foundation.BorderStroke(
                                if (state == RingState.UNSEEN) 3.dp else 1.5.dp,
                                ringBrush,
                            ),
                            RoundedCornerShape(16.dp),
                        )
                        .padding(3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The preview fills the tile inside the 3 dp padding and is clipped to 13 dp
                    // corners so it nests inside the 16 dp outer border. The last argument is
                    // passed through to UpdatePreview.
                    UpdatePreview(
                        item,
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(13.dp)),
                        8,
                    )
                }
                // The avatar chip overlaps the tile's bottom-left corner. Its surface-coloured
                // background and 2 dp padding set it apart from the preview behind it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    when {
                        plus -> SelfAvatar(sizeDp = 22)
                        contact != null -> ContactAvatar(contact, size = 22)
                        else ->
                            Text(
                                text = "🙂",
                                fontSize = AppType.labelMedium,
                            )
                    }
                }
            }
            // The arc matches the parent Box, which takes the size of the circle or tile above, so
            // it traces the same outline.
            if (progress != null) {
                // Posting progress drawn over the ring.
                PostingArc(
                    progress,
                    modifier = Modifier.matchParentSize(),
                )
            }
            // The plus badge needs both the own slot and a handler. Contact rings pass onPlus as
            // null and never show it.
            if (plus && onPlus != null) {
                // Decorative add badge, hidden from accessibility; the ring's
                // click labels already announce the action.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary)
                        .border(
                            androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.surface),
                            CircleShape,
                        )
                        .clearAndSetSemantics { },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "+",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = AppType.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Unseen rings get a bold label. Long names are cut to one line with an ellipsis inside
        // the 70 dp column.
        Text(
            label,
            fontSize = AppType.labelMedium,
            fontWeight =
                if (state == RingState.UNSEEN) {
                    FontWeight.SemiBold
                } else {
                    FontWeight.Normal
                },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// True while the viewer runs as a preview: nothing is marked seen or changed for real.

// Full-screen update viewer: steps through the items of each ring, auto-advances on a
// timer and closes after the last item.
@Composable
fun UpdateViewer(
    rings: List<Stories.Ring>,
    startRing: Int,
    me: String,
    onChanged: () -> Unit,
    highlights: Boolean = false,
    // Loads the media bytes of a story item.
    bytesFor: (suspend (StoryItem) -> ByteArray?)? = null,
    // Remove-from-profile callback, used when viewing highlights.
    onRemoveHighlight: ((highlightId: String) -> Unit)? = null,
    // Offered from the viewer menu when non-null.
    onAddAnother: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once. The initial value of enterProgress, the entrance animation and the exit animation
    // all depend on it.
    val reduced = rememberReducedMotion()
    // The preview flag gates the store work below: marking seen, the highlight lookup, delete, the
    // mute menu and highlight removal.
    val syntheticPreview = LocalSyntheticPreview.current
    // The start ring is clamped into range. With an empty list the upper bound is
    // (-1).coerceAtLeast(0), which is 0, so ringIdx starts at 0 and the null-ring check below
    // closes the viewer.
    var ringIdx by remember { mutableIntStateOf(startRing.coerceIn(0, (rings.size - 1).coerceAtLeast(0))) }
    // The first item index comes from the ring at the unclamped startRing, or 0 when that index
    // has no ring.
    var itemIdx by remember { mutableIntStateOf(rings.getOrNull(startRing)?.startIndex ?: 0) }
    // Progress of the current item, from 0 to 1. The frame loop advances it and navigation resets
    // it, and it also drives the current progress segment.
    var progress by remember { mutableFloatStateOf(0f) }
    var pressing by remember { mutableStateOf(false) }
    // Reply draft and focus are held as MutableState objects so the same instances can be passed
    // to UpdateReplyControls and onReplySubmit, which write them directly.
    val replyDraftState = remember { mutableStateOf("") }
    var replyDraft by replyDraftState
    val replyFocusedState = remember { mutableStateOf(false) }
    var replyFocused by replyFocusedState
    // A reply on its way, and the short hold after it, keep the update on screen.
    val sendingReply = remember { mutableStateOf(false) }
    val holdAfterReply = remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showReactions by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Short transient note shown over the update; cleared when advancing.
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    var showSentTo by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Optimistically hidden ids (deleted or removed from the profile).
    var hiddenIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var addToProfile by remember { mutableStateOf(false) }
    var confirmRemoveHighlight by remember { mutableStateOf(false) }
    // Bumped to re-check the highlight flag after it changed.
    var highlightVersion by remember { mutableIntStateOf(0) }
    // With reduced-motion on, the Animatable starts at 1 and no animation runs.
    val enterProgress = remember { Animatable(if (reduced) 1f else 0f) }
    // How far the drag-to-dismiss has gone, from 0 to 1. It fades and shrinks the viewer together
    // with enterProgress.
    val dismissVisual = remember { Animatable(0f) }
    // Set once close() begins. Repeated close requests during the exit animation then do nothing,
    // and the flag also keeps the timer paused.
    var closing by remember { mutableStateOf(false) }

    // Plays the exit animation (220 ms, skipped under reduced motion) and only then calls onClose,
    // so the parent removes the viewer after it has faded.
    fun close() {
        if (closing) return
        closing = true
        scope.launch {
            if (!reduced) enterProgress.animateTo(0f, tween(220))
            onClose()
        }
    }

    // The entrance animation runs on first composition only. Under reduced motion, enterProgress
    // already starts at 1.
    LaunchedEffect(Unit) {
        if (!reduced) enterProgress.animateTo(1f, tween(220))
    }

    val curRing = rings.getOrNull(ringIdx)
    // Hidden ids are removed before indexing, so itemIdx always counts among the items still
    // shown. Hiding one shifts the later items down by one.
    val unhidden = curRing?.items?.filter { it.id !in hiddenIds } ?: emptyList()
    val item = unhidden.getOrNull(itemIdx)
    // With no ring, or no item at the index (an empty list, or the last item deleted), the viewer
    // closes. The early return skips composing the Dialog for that pass.
    if (curRing == null || item == null) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // Advance order: the next item in this ring, else the first item of the next ring, else close.
    // note and progress are reset first, so a note never carries over to another item.
    fun next() {
        note = null
        progress = 0f
        if (itemIdx < unhidden.size - 1) {
            itemIdx++
        } else if (ringIdx < rings.size - 1) {
            ringIdx++
            itemIdx = 0
        } else {
            close()
        }
    }

    // Ownership is decided per item, so the owner menu and the reply controls switch as the shown
    // item changes authors.
    val mine = item.author == me
    val previewNote = stringResource(R.string.upd_preview_note)
    val viewerDesc = if (mine) stringResource(R.string.upd_viewer_desc_mine)
                     else stringResource(R.string.upd_viewer_desc, nameOf(item.author))
    // The spoken position is 1-based, e.g. the second of five items is read with 2 and 5.
    val progressDesc = stringResource(R.string.upd_update_position, itemIdx + 1, unhidden.size)
    val unmutedDesc = stringResource(R.string.upd_unmuted)
    val mutedDesc = stringResource(R.string.upd_muted_note)

    // Mark a peer's update seen once it's on screen (not in previews or highlights).
    LaunchedEffect(item.id) {
        // Keyed on item.id, so this runs again each time the shown item changes. It never marks
        // own items, previews or highlight viewing as seen.
        if (!mine && !syntheticPreview && !highlights) {
            SignalMessaging.markStorySeen(context, item.id)
            onChanged()
        }
    }

    // Recomputed when the item changes, or when highlightVersion is bumped after adding or
    // removing a highlight. Only own, non-preview items are looked up in the store.
    val isHighlight = remember(item.id, highlightVersion) {
        mine && !syntheticPreview && SignalMessaging.isHighlight(item.id)
    }

    // A text story is never treated as a video, even when its mime says video.
    val isVideo = item.text == null && item.mime?.startsWith("video/") == true
    // Both values are keyed on item.id, so moving to another item starts with no file and an
    // unknown length.
    var videoFile by remember(item.id) { mutableStateOf<File?>(null) }
    var videoLengthMs by remember(item.id) { mutableStateOf<Long?>(null) }
    LaunchedEffect(item.id) {
        // Nothing loads for non-video items or for videos without an attachment id.
        if (!isVideo) return@LaunchedEffect
        item.attachmentId ?: return@LaunchedEffect
        // The bytes come from the caller's loader, else from the attachment itself.
        var written: File? = null
        // writeStoryVideoFile runs on the IO dispatcher. written is captured inside it, so that if
        // the coroutine is cancelled after the file exists but before it reaches videoFile, the
        // catch block can still delete it and rethrow to keep the cancellation going.
        videoFile = try {
            withContext(Dispatchers.IO) { writeStoryVideoFile(item, bytesFor, context, item.id).also { written = it } }
        } catch (e: CancellationException) {
            written?.delete()
            throw e
        }
    }
    // When the item changes or the viewer leaves composition, the temporary video file for this
    // item is deleted.
    DisposableEffect(item.id) {
        onDispose { videoFile?.delete() }
    }

    // Any open overlay, menu, dialog or a held press stops the timer.
    val paused = pressing || replyDraft.isNotEmpty() || replyFocused || showMenu || showReactions ||
        showSentTo || showInfo || confirmDelete || closing || addToProfile || confirmRemoveHighlight ||
        sendingReply.value || holdAfterReply.value
    // Videos run for their own length once known; everything else for six seconds.
    val lengthMs: Long? = if (isVideo) videoLengthMs else 6_000L

    // Restarts when the item, the pause state or the known length changes. Nothing advances while
    // paused, or while a video's length is still unknown.
    LaunchedEffect(item.id, paused, lengthMs) {
        if (paused) return@LaunchedEffect
        val length = lengthMs ?: return@LaunchedEffect
        // The length is clamped to between 1 and 31 seconds. A 45 s video still advances after 31
        // s, a 0.5 s one after 1 s, and the six-second default is unchanged.
        val total = length.coerceIn(1_000L, 31_000L).toFloat()
        // The baseline is a frame time read on restart, so time spent paused is not counted.
        // progress keeps its value and resumes from the new first frame.
        var last = withFrameMillis { it }
        // Each frame adds elapsed time divided by total. A 16 ms frame on a 6000 ms item adds
        // about 0.0027, so roughly 375 frames fill the bar.
        while (progress < 1f) {
            withFrameMillis { now ->
                progress += (now - last) / total
                last = now
            }
        }
        // Reached only when progress reaches 1 without a key change cancelling the effect first.
        next()
    }

    // Decoded photo for the current item; it is null until loaded and reset for each item.
    var image by remember(item.id) { mutableStateOf<Bitmap?>(null) }
    // The inline photo, else the caller's loader, else the attachment itself. An undecodable or
    // missing payload leaves image null, so nothing is drawn.
    LaunchedEffect(item.id) {
        // An inline jpeg is used without calling the loader. BitmapFactory returns null for bytes
        // it cannot decode.
        image = withContext(Dispatchers.IO) {
            val bytes = item.jpeg ?: loadStoryBytes(bytesFor, context, item) ?: return@withContext null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    // The dialog does not use the platform default width, so the viewer can cover the screen.
    // Dismissing it goes through close() and its exit animation.
    Dialog(
        onDismissRequest = ::close,
        properties = DialogProperties(securePolicy = appSecurePolicy(true), usePlatformDefaultWidth = false),
    ) {
        // Mute is remembered inside the dialog content. It persists across items while the dialog
        // is open and starts muted each time the dialog opens.
        var muted by remember { mutableStateOf(true) }     // video opens muted
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Fade and scale share one factor. Fully entered with the drag halfway gives
                    // alpha 0.5 and scale 0.95; at 0 the viewer is invisible at 90% size.
                    val shown = enterProgress.value * (1f - dismissVisual.value)
                    alpha = shown
                    scaleX = 0.9f + 0.1f * shown
                    scaleY = 0.9f + 0.1f * shown
                }
                .background(Color.Black)
                .semantics { contentDescription = viewerDesc }
                .pointerInput(item.id, unhidden) {
                    // Keyed on the item and the visible list. A press pauses the timer through
                    // pressing until release, and a long press opens the menu.
                    detectTapGestures(
                        onPress = {
                            pressing = true
                            tryAwaitRelease()
                            pressing = false
                        },
                        onLongPress = { showMenu = true },
                        onTap = { offset ->
                            focusManager.clearFocus()
                            if (offset.x < size.width / 3f) {
                                // Taps in the left third go back, e.g. x under 360 on a 1080 px
                                // wide view. Back means the previous item, else the first item of
                                // the previous ring; on the very first item only the progress
                                // restarts.
                                progress = 0f
                                if (itemIdx > 0) {
                                    itemIdx--
                                } else if (ringIdx > 0) {
                                    ringIdx--
                                    itemIdx = 0
                                }
                            } else {
                                // Taps elsewhere advance exactly as the timer finishing does.
                                next()
                            }
                        },
                    )
                }
                .pointerInput(Unit) {
                    // A downward drag adds dragAmount / height to dismissVisual, clamped to 0..1,
                    // and an upward drag reduces it. On release, more than a quarter closes the
                    // viewer, e.g. 600 px on a 2000 px view gives 0.3; anything less animates back
                    // to 0.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (dismissVisual.value > 0.25f) close()
                            else scope.launch { dismissVisual.animateTo(0f) }
                        },
                        onVerticalDrag = { _, dragAmount ->
                            scope.launch {
                                dismissVisual.snapTo((dismissVisual.value + dragAmount / size.height).coerceIn(0f, 1f))
                            }
                        },
                    )
                },
        ) {
            val text = item.text
            // Text wins over media. A video shows nothing until its file is ready, and a photo
            // shows nothing until it is decoded.
            when {
                text != null -> Text(
                    text,
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // key(file) ties the player state and the VideoView to this file, so a new file
                // gets a fresh view instead of reusing the old one.
                isVideo -> videoFile?.let { file ->
                    key(file) {
                        var player by remember { mutableStateOf<MediaPlayer?>(null) }
                        // Applies mute to the MediaPlayer when the player becomes available and
                        // whenever the toggle changes. Before preparation, player is null and
                        // nothing is set.
                        LaunchedEffect(player, muted) {
                            val volume = if (muted) 0f else 1f
                            player?.setVolume(volume, volume)
                        }
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    // Preparation supplies the player for volume control and the
                                    // real duration. The duration makes lengthMs non-null so the
                                    // timer starts, and then playback begins.
                                    setOnPreparedListener { mp ->
                                        player = mp
                                        videoLengthMs = mp.duration.toLong()
                                        start()
                                    }
                                    // Fall back to a fixed display time when the video can't be played.
                                    setOnErrorListener { _, _, _ ->
                                        videoLengthMs = 6_000L
                                        // Returning true marks the error as handled for VideoView.
                                        // The six-second length lets the timer advance past the
                                        // video that failed.
                                        true
                                    }
                                    setVideoPath(file.absolutePath)
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                else -> image?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }

            Column(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp)) {
                // One progress segment per update in the ring.
                Row(
                    Modifier.fillMaxWidth().semantics { contentDescription = progressDesc },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // One segment per visible item: earlier ones are full, the current one is
                    // live, and later ones are empty.
                    unhidden.indices.forEach { i ->
                        LinearProgressIndicator(
                            progress = {
                                when {
                                    i < itemIdx -> 1f
                                    i == itemIdx -> progress
                                    else -> 0f
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        nameOf(item.author),
                        Modifier.weight(1f),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isVideo) {
                        // Toggles the dialog-wide mute flag; the button shows the string for the
                        // current state.
                        TextButton(onClick = { muted = !muted }) {
                            Text(if (muted) mutedDesc else unmutedDesc)
                        }
                    }
                    IconButton(onClick = { showInfo = !showInfo }) {
                        Icon(Icons.Default.Info, contentDescription = null, tint = Color.White)
                    }
                    Box {
                        IconButton(onClick = { showMenu = true }, content = ComposableSingletonsStoriesUi.lambda_1479049289)
                        // Owner items get sent-to, then exactly one of add-to-profile or
                        // remove-highlight depending on highlight state, then delete except when
                        // browsing highlights. Other people's items in a real session get mute or
                        // unmute.
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            if (mine) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.upd_menu_sent_to)) },
                                    onClick = { showMenu = false; showSentTo = true },
                                )
                                if (!highlights && !isHighlight) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.upd_menu_add_to_profile)) },
                                        onClick = { showMenu = false; addToProfile = true },
                                    )
                                }
                                if (highlights || isHighlight) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.upd_menu_remove_highlight)) },
                                        onClick = { showMenu = false; confirmRemoveHighlight = true },
                                    )
                                }
                                if (!highlights) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.upd_menu_delete)) },
                                        onClick = { showMenu = false; confirmDelete = true },
                                    )
                                }
                            }
                            // Someone else's updates: mute or unmute them, with a note saying which.
                            if (!mine && !syntheticPreview) {
                                // The muted state is read from the store each time the menu
                                // composes, so the label matches the store when the menu opens.
                                // The state strings and noteState are handed to muteStoryAuthor.
                                val authorMuted = item.author in SignalMessaging.mutedStoryAuthors()
                                DropdownMenuItem(
                                    text = { Text(stringResource(if (authorMuted) R.string.upd_unmute_updates else R.string.upd_mute_updates)) },
                                    onClick = {
                                        showMenu = false
                                        scope.launch { muteStoryAuthor(context, item, authorMuted, onChanged, unmutedDesc, mutedDesc, noteState) }
                                    },
                                )
                            }
                            // Shown only when the caller supplies onAddAnother, as the own-posts
                            // viewer in UpdatesStrip does.
                            onAddAnother?.let { add ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.upd_menu_add_another)) },
                                    onClick = { showMenu = false; add() },
                                )
                            }
                        }
                    }
                    IconButton(onClick = ::close, content = ComposableSingletonsStoriesUi.lambda_m1222764081)
                }
                if (syntheticPreview) {
                    Text(previewNote, color = Color.White, fontSize = AppType.bodySmall)
                }
                // The info toggle repeats the viewer description as visible text.
                if (showInfo) {
                    Text(viewerDesc, color = Color.White, fontSize = AppType.bodySmall)
                }
                // Transient note, e.g. from add-to-profile or a preview action; next() clears it.
                note?.let { Text(it, color = Color.White, fontSize = AppType.bodySmall) }
            }
            // Someone else's update: react or reply privately; it reaches them as a message.
            if (!mine) {
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().imePadding().padding(12.dp)) {
                    // Replies go through onReplySubmit. It receives the draft, sending, note and
                    // hold states along with the preview flag and note, so the reply flow updates
                    // the same states the timer watches for pausing.
                    UpdateReplyControls(item, replyFocusedState, sendingReply, replyDraftState, noteState) { name, text ->
                        onReplySubmit(text, focusManager, syntheticPreview, previewNote, scope, sendingReply, noteState, replyDraftState,
                            context, item, name, holdAfterReply)
                    }
                }
            }
        }
    }

    // Sent-to dialog. A null sentTo shows a no-list message; otherwise there is one row per
    // recipient, with an avatar when a contact exists.
    if (showSentTo) {
        AppAlertDialog(
            onDismissRequest = { showSentTo = false },
            confirmButton = {
                TextButton(onClick = { showSentTo = false }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.upd_sent_to_title)) },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        stringResource(R.string.upd_sent_to_private_body),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.bodySmall,
                    )
                    val sentTo = item.sentTo
                    if (sentTo == null) {
                        Text(stringResource(R.string.upd_sent_to_no_list), fontSize = AppType.bodySmall)
                    } else {
                        for (recipient in sentTo) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A recipient without a contact gets no avatar, and the name
                                // follows the same 8 dp spacer.
                                contactOf(recipient)?.let { ContactAvatar(it, 28) }
                                Spacer(Modifier.width(8.dp))
                                Text(nameOf(recipient), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            },
        )
    }

    // Deleting hides the item locally first, then clamps itemIdx to the new last index. With three
    // items, deleting index 2 moves to 1, while deleting index 0 keeps 0 and the next item slides
    // in. Deleting the only item leaves an empty list, which closes the viewer.
    if (confirmDelete) {
        AppAlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    hiddenIds = hiddenIds + item.id
                    progress = 0f
                    if (itemIdx > unhidden.size - 2) itemIdx = (unhidden.size - 2).coerceAtLeast(0)
                    if (!syntheticPreview) {
                        // The store delete and the reload run only outside preview. In preview the
                        // item is just hidden in this viewer.
                        scope.launch {
                            SignalMessaging.deleteStory(context, item.id)
                            onChanged()
                        }
                    }
                }) { Text(stringResource(R.string.upd_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.upd_delete_title)) },
            text = {
                Text(
                    stringResource(R.string.upd_delete_body, updHoursLabel(item.lifetimeHours)) +
                        if (isHighlight) " " + stringResource(R.string.upd_delete_stays_on_profile) else ""
                )
            },
        )
    }

    // Saving to the profile puts the returned message in the note and bumps highlightVersion.
    // isHighlight is then re-read, so the menu switches to remove-highlight.
    if (addToProfile) {
        AddToProfileDialog(item, { addToProfile = false }) { message ->
            addToProfile = false
            note = message
            highlightVersion++
            onChanged()
        }
    }

    // Removing a highlight in preview only shows the note. When browsing highlights, the caller
    // removes it and the item is hidden with the same index clamp as delete. Otherwise the store
    // is updated and highlightVersion re-reads the flag.
    if (confirmRemoveHighlight) {
        AppAlertDialog(
            onDismissRequest = { confirmRemoveHighlight = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemoveHighlight = false
                    if (syntheticPreview) {
                        note = previewNote
                    } else if (highlights) {
                        onRemoveHighlight?.invoke(item.id)
                        hiddenIds = hiddenIds + item.id
                        progress = 0f
                        if (itemIdx > unhidden.size - 2) itemIdx = (unhidden.size - 2).coerceAtLeast(0)
                    } else {
                        scope.launch {
                            // highlightVersion is bumped only after removeHighlight returns, so
                            // isHighlight is re-read after the store has changed.
                            SignalMessaging.removeHighlight(context, item.id)
                            highlightVersion++
                            onChanged()
                        }
                    }
                }) { Text(stringResource(R.string.upd_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemoveHighlight = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.upd_remove_highlight_title)) },
            text = { Text(stringResource(R.string.upd_remove_highlight_body)) },
        )
    }
}

/**
 * Viewer layout driven entirely by the states and callbacks passed in: a fading backdrop, the
 * story content, a header with progress segments and actions, and a footer that depends on
 * ownership.
 */
@Composable
private fun UpdateViewerContent(
    appear: Animatable<Float, AnimationVector1D>,
    dragY: Animatable<Float, AnimationVector1D>,
    item: StoryItem,
    items: List<StoryItem>,
    storyDescription: String,
    progressDescription: String,
    paused: MutableState<Boolean>,
    replyFocused: MutableState<Boolean>,
    status: MutableState<String?>,
    index: MutableIntState,
    progress: MutableFloatState,
    isVideo: Boolean,
    videoMs: MutableState<Long?>,
    holdVideo: Boolean,
    bitmap: MutableState<Bitmap?>,
    videoFile: MutableState<File?>,
    own: Boolean,
    highlight: Boolean,
    onProfile: Boolean,
    menuOpen: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    replyText: MutableState<String>,
    showRecipients: MutableState<Boolean>,
    onAddToHighlight: (() -> Unit)?,
    onProfileAction: () -> Unit,
    close: () -> Unit,
    sendReply: (name: String, text: String) -> Unit,
    storyGestures: PointerInputEventHandler,
    dismissGestures: PointerInputEventHandler,
    menuContent: @Composable ColumnScope.() -> Unit,
    addButtonContent: @Composable RowScope.() -> Unit,
    profileButtonContent: @Composable RowScope.() -> Unit,
) {
    // System back goes through the same close callback as the close button.
    BackHandler { close() }
    val appearProgress = appear.value
    // Backdrop alpha falls as the drag grows and follows the entrance, e.g. dragY 600 with appear
    // 1 gives 0.5. The clamp keeps an upward drag from pushing it above 1.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = ((1f - dragY.value / 1200f) * appearProgress).coerceIn(0f, 1f)))
    ) {
        // The inner layer holds the story itself. It moves and scales with the drag, while the
        // backdrop behind it only fades.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val drag = dragY.value.coerceAtLeast(0f)
                    translationY = drag
                    // Scale grows from 0.92 to 1 with appear and shrinks as a downward drag grows,
                    // e.g. appear 1 with drag 300 gives 0.9. Negative drag was already floored to
                    // 0 above.
                    val scale = (0.08f * appearProgress + 0.92f) * (1f - drag / 3000f)
                    scaleX = scale
                    scaleY = scale
                    alpha = appearProgress
                }
                .clip(RoundedCornerShape(if (dragY.value > 1f) 24.dp else 0.dp))
                .background(
                    if (item.text != null)
                        storyBackground(item.background, item.background2, item.motion == "drift")
                    else
                        SolidColor(Color.Black)
                )
                .pointerInput(item.id, storyGestures)
                .pointerInput(Unit, dismissGestures)
                .semantics { contentDescription = storyDescription }
        ) {
            // Text stories use their own colour, font and gradient; text over 120 characters drops
            // to a smaller size.
            when {
                item.text != null -> Text(
                    item.text!!,
                    Modifier
                        .align(Alignment.Center)
                        .padding(28.dp),
                    color = storyTextColor(item.textColor),
                    fontSize = if (item.text!!.length > 120)
                        AppType.titleLarge
                    else
                        AppType.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily(item.font),
                    textAlign = TextAlign.Center
                )

                // A decoded photo is announced by its caption when there is one, else by a generic
                // photo label.
                bitmap.value != null -> Image(
                    bitmap.value!!.asImageBitmap(),
                    contentDescription = item.caption
                        ?: stringResource(R.string.upd_update_photo),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

                // A video with its file ready plays once prepared. update pauses it while
                // holdVideo is set, and restarts it only once the duration is known and it is not
                // already playing.
                isVideo && videoFile.value != null -> {
                    val file = videoFile.value!!
                    AndroidView(
                        factory = { ctx ->
                            val view = VideoView(ctx)
                            view.setVideoPath(file.path)
                            view.setOnPreparedListener { player ->
                                videoMs.value = player.duration.toLong()
                                view.start()
                            }
                            // Fall back to a fixed display time when the video can't be played
                            view.setOnErrorListener { _, _, _ ->
                                videoMs.value = 6000L
                                true
                            }
                            view
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            if (holdVideo) view.pause()
                            else if (videoMs.value != null && !view.isPlaying) view.start()
                        }
                    )
                }

                // A video whose file is not ready yet shows a decrypting message. Anything else
                // without a bitmap shows an opening message.
                isVideo -> Text(
                    stringResource(R.string.upd_decrypting_video),
                    Modifier.align(Alignment.Center),
                    color = Color.White
                )

                else -> Text(
                    stringResource(R.string.upd_opening),
                    Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
        }

        // The header fades in with appear and sits on a top scrim so white text stays legible over
        // bright media. statusBarsPadding keeps it below the status bar.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent)))
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .alpha(appearProgress)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = progressDescription },
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Same segment rule as in UpdateViewer, but the index and progress come from the
                // shared states.
                items.forEachIndexed { storyIndex, _ ->
                    LinearProgressIndicator(
                        // Finished segments are full, the current one follows the timer
                        progress = {
                            when {
                                storyIndex < index.intValue -> 1f
                                storyIndex == index.intValue -> progress.floatValue
                                else -> 0f
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.3f),
                        drawStopIndicator = {}
                    )
                }
            }
            Row(
                Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                contactOf(item.author)?.let { ContactAvatar(it, 34) }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (own) stringResource(R.string.upd_your_update) else nameOf(item.author),
                        color = Color.White,
                        fontSize = AppType.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    // Whole hours left, floored and never negative, e.g. 5.5 h shows 5. Anything
                    // under an hour, expired items included, uses the under-an-hour string.
                    val hoursLeft = ((item.expiresAt - System.currentTimeMillis()) / 3_600_000L).coerceAtLeast(0L)
                    // Highlights show their posting date. Other items show age and time left, plus
                    // an on-your-profile suffix when onProfile is set, joined by middle dots.
                    Text(
                        if (highlight) stringResource(
                            R.string.upd_highlight_date,
                            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(item.sentAt))
                        )
                        else ago(item.sentAt) + " \u00b7 " + stringResource(
                            R.string.upd_gone_in,
                            if (hoursLeft < 1L) stringResource(R.string.upd_under_an_hour)
                            else stringResource(R.string.upd_hours_short, hoursLeft.toInt())
                        ) + if (onProfile) " \u00b7 " + stringResource(R.string.upd_on_your_profile) else "",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = AppType.labelMedium
                    )
                }
                // The paused flag is only read here; the code that computes it is elsewhere.
                if (paused.value) Text(
                    stringResource(R.string.upd_paused),
                    Modifier.padding(end = 6.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = AppType.labelMedium
                )
                Box {
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null, tint = Color.White)
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                        content = menuContent
                    )
                }
                IconButton(onClick = close) {
                    Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                }
            }
        }

        // The footer mirrors the header with a bottom scrim, and imePadding lifts it above the
        // keyboard while the user replies.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                .navigationBarsPadding()
                .imePadding()
                .padding(12.dp)
                .alpha(appearProgress)
        ) {
            item.caption?.let {
                Text(
                    it,
                    Modifier.padding(bottom = 8.dp),
                    color = Color.White,
                    fontSize = AppType.bodyMedium
                )
            }
            // Footer by role. Other people's items get reply controls and own highlights show
            // their audience. Own regular items offer add-to-highlight when given, a profile
            // action unless already on the profile, and the recipients button.
            if (!own) {
                UpdateReplyControls(item, replyFocused, sending, replyText, status, sendReply)
            } else if (highlight) {
                Text(
                    stringResource(
                        R.string.upd_highlight_footer,
                        audienceLabel(SignalMessaging.highlightAudience(item.id))
                    ),
                    Modifier.padding(vertical = 8.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = AppType.bodySmall
                )
            } else {
                // A null sentTo means there is no recipient list, and the button shows the
                // encrypted wording instead of a count.
                val recipients = item.sentTo?.size
                onAddToHighlight?.let { onAdd ->
                    Button(
                        onClick = { onAdd() },
                        modifier = Modifier.padding(bottom = 4.dp),
                        content = addButtonContent
                    )
                }
                if (!onProfile) TextButton(onClick = onProfileAction, content = profileButtonContent)
                TextButton(onClick = { showRecipients.value = true }) {
                    Text(
                        if (recipients != null)
                            pluralStringResource(R.plurals.upd_sent_to_count, recipients, recipients)
                        else
                            stringResource(R.string.upd_sent_encrypted),
                        color = Color.White
                    )
                }
            }
            // Status text set by the reply flow or other actions, shown at the bottom of the
            // footer.
            status.value?.let {
                Text(it, color = Color.White, fontSize = AppType.labelMedium)
            }
        }
    }
}

/**
 * The reply controls under someone else's update: quick reactions (hidden while typing), the
 * private reply field with Send, and the note that only the author sees it.
 */
@Composable
private fun UpdateReplyControls(
    item: StoryItem,
    replyFocused: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    replyText: MutableState<String>,
    status: MutableState<String?>,
    sendReply: (name: String, text: String) -> Unit,
) {
    // The name is resolved once, used in the placeholder, and passed to sendReply with each
    // reaction or message.
    val name = nameOf(item.author)
    // Reactions hide while the field has focus, which frees room for the keyboard and the draft.
    if (!replyFocused.value) {
        Row(
            Modifier.padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each reaction is sent as the reply text itself. Taps are disabled while a send is in
            // flight, so a second tap has no effect until sending clears.
            UpdateReplies.REACTIONS.forEach { reaction ->
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable(
                            enabled = !sending.value,
                            onClickLabel = stringResource(R.string.upd_react, reaction)
                        ) { sendReply(name, reaction) },
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(reaction, fontSize = AppType.titleLarge)
                    }
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Input is truncated to 1000 characters whether typed or pasted. Focus changes are written
        // back to replyFocused, which the viewer uses for pausing.
        OutlinedTextField(
            replyText.value,
            { replyText.value = it.take(1000) },
            Modifier
                .weight(1f)
                .onFocusChanged { replyFocused.value = it.isFocused },
            textStyle = TextStyle(color = Color.White),
            placeholder = {
                Text(
                    stringResource(R.string.grp_reply_to_privately, name),
                    color = Color.White.copy(alpha = 0.7f),
                    maxLines = 1
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { sendReply(name, replyText.value.trim()) }),
            singleLine = true,
            shape = RoundedCornerShape(24.dp)
        )
        Spacer(Modifier.width(6.dp))
        // Send is enabled only for a non-blank draft with no send in flight, and the text is
        // trimmed before it is sent.
        SendButton(
            stringResource(R.string.action_send),
            replyText.value.isNotBlank() && !sending.value,
            { sendReply(name, replyText.value.trim()) },
            null,
        )
    }
    // The privacy hint gives way to any status message, so only one line shows under the field.
    if (status.value == null) Text(
        stringResource(R.string.grp_reply_only_they_see),
        Modifier.padding(top = 4.dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = AppType.labelMedium
    )
}

/** The status line of an update post, with retry, add-another, view and dismiss actions, an optional progress bar and a note. */
@Composable
fun PostingLine(onAddAnother: () -> Unit, onViewMine: (() -> Unit)?) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // A finished status without a retry is dismissed after 12 seconds; a failed one stays until it's
    // retried or dismissed.
    val st = UpdatePoster.status ?: return
    // Keyed on dismissId, so a new settled status restarts the 12 s wait. Leaving this state, e.g.
    // when a retry starts posting, cancels the pending dismiss. A null id waits and then dismisses
    // nothing.
    if (!st.posting && st.retryId == null) {
        val id = st.dismissId
        androidx.compose.runtime.LaunchedEffect(id) {
            kotlinx.coroutines.delay(12_000)
            if (id != null) UpdatePoster.dismiss(id)
        }
    }
    val scheme = MaterialTheme.colorScheme
    // Below the status row the column shows a bar while posting, then the optional note. The bar's
    // value is floored at 0.05 and capped at 1, so a progress of 0 still shows a sliver.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(scheme.surfaceVariant.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A check mark means a settled success, which here means not posting and no retry id.
            val check = if (!st.posting && st.retryId == null) "✓ " else ""
            // Formatted text from UpdatePoster wins and st.text is the fallback. A failure, marked
            // by a retry id, renders in the error colour.
            Text(check + (UpdatePoster.statusText(context) ?: st.text), modifier = Modifier.weight(1f),
                color = if (st.retryId != null) scheme.error else scheme.onSurface,
                fontSize = AppType.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Retry is offered only while a retry id exists, and the button passes that id back to
            // UpdatePoster.
            st.retryId?.let { retryId ->
                TextButton(onClick = { UpdatePoster.retry(context, retryId) }) { Text("Retry", fontSize = AppType.labelMedium) }
            }
            if (st.addAnother) {
                TextButton(onClick = onAddAnother) { Text(stringResource(R.string.updates_add_another_cd), fontSize = AppType.labelMedium) }
            }
            // The view button appears only after posting has finished, and stays hidden while a
            // failure awaits retry.
            if (!st.posting && onViewMine != null && st.retryId == null) {
                TextButton(onClick = onViewMine) { Text(stringResource(R.string.updates_my_update), fontSize = AppType.labelMedium) }
            }
            // Any status with a dismiss id can be closed by hand, including one already waiting to
            // auto-dismiss.
            st.dismissId?.let { id ->
                IconButton(onClick = { UpdatePoster.dismiss(id) }) {
                    Icon(Icons.Default.Close, stringResource(R.string.upd_cancel_zip_cd), Modifier.size(18.dp))
                }
            }
        }
        // A determinate bar while posting; skipped when there is no progress or the status has settled.
        st.progress?.takeIf { st.posting }?.let { p ->
            androidx.compose.material3.LinearProgressIndicator(
                progress = { p.coerceIn(0.05f, 1f) },
                modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                drawStopIndicator = {},
            )
        }
        // An optional sub-line under the status.
        st.note?.let { note -> Text(note, color = scheme.onSurfaceVariant, fontSize = AppType.labelMedium) }
    }
}
