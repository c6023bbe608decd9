/*
 * Draws the welcome tour and the what's-new tour: avatar rings in an updates strip that open them,
 * hosts that show a viewer while a launcher holds a request, a trigger that opens the intro once,
 * and the viewers themselves. A launcher's request flow drives each host, and the host keys its
 * viewer by the request serial so each new request starts from fresh state. Rings and the intro
 * trigger read the stored seen version from a store flow and ask WelcomeTourPolicy whether to
 * highlight or prompt. WelcomeTourViewer holds slide index, progress and pause state and advances
 * on the frame clock. The story-style content passes shared MutableState objects down to its
 * cards, so gestures and cards change the same index, progress and note values.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.key
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.navigationBarsPadding
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Duration of one tour page, in milliseconds. */
const val TOUR_PAGE_MS = 6500L

/** Tour slides for the Android platform, in their full form. */
fun androidTourSlides(tour: WelcomeTour): List<WelcomeTour.Slide> =
    tour.slidesFor("android", wallet = true)

/**
 * Maps an author label of "Official", in any letter case, to the localized official string; any
 * other label is shown as written, so "OFFICIAL" is localized but "Officials" is not.
 */
@Composable
private fun tourAuthorLabel(tour: WelcomeTour): String =
    if (tour.authorLabel.equals("Official", ignoreCase = true))
        stringResource(R.string.tour_official)
    else tour.authorLabel

/** True when the target is an Android tour target and has a screen to open. */
fun androidCanOpen(target: String): Boolean =
    target in WelcomeTour.ANDROID_TARGETS &&
        TourNavigation.screenFor(target, wallet = true) != null

// Avatar ring that opens the welcome tour; drawn highlighted when the tour counts as new
// (or when previewNew forces it).
@Composable
fun TourRing(previewNew: Boolean? = null, onOpen: () -> Unit) {
    val context = LocalContext.current
    // Loaded once and kept for the life of this ring, because remember has no key; a tour that
    // changes on disk is not reloaded while the ring stays composed.
    val tour = remember { WelcomeTour.load(context) }
    // Runs once when the ring enters composition; until the store publishes, seenVersion below
    // still holds its earlier value.
    LaunchedEffect(Unit) { WelcomeTourStore.load(context) }
    val seenVersion by WelcomeTourStore.seenVersion.collectAsState()
    // previewNew wins when it is non-null. With no stored seen version, the tour's own version is
    // passed as the seen one, so the policy compares equal versions.
    val isNew = previewNew ?: (
        WelcomeTourPolicy.ring(tour.version, seenVersion ?: tour.version) ==
            WelcomeTourPolicy.Ring.NEW
        )
    // The sweep gradient starts and ends on the same glow color, so the wrap-around point of the
    // circle has no hard seam.
    val border = if (isNew) {
        Brush.sweepGradient(
            listOf(
                MidnightPalette.glow,
                SealColors.seal,
                SealColors.goldTop,
                MidnightPalette.glow,
            ),
        )
    } else {
        SolidColor(MaterialTheme.colorScheme.outline)
    }
    val label = androidx.compose.ui.res.stringResource(R.string.tour_open_label)
    // Chooses the new or regular description resource; both are formatted with the ring title, and
    // the result replaces the column's spoken description.
    val description = androidx.compose.ui.res.stringResource(
        if (isNew) R.string.tour_ring_description_new else R.string.tour_ring_description,
        tour.ringTitle,
    )

    // The fixed 70dp width keeps every ring in the strip the same width, and the title below
    // ellipsizes inside it. The whole column is the click target.
    Column(
        modifier = Modifier.width(70.dp).clickable(onClickLabel = label, onClick = onOpen)
            .semantics { contentDescription = description },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // A 62dp box with 4dp padding leaves 62 − 2 × 4 = 54dp inside, which matches the
            // avatar size below. The border is 3dp when new and 1.5dp otherwise.
            Box(
                modifier = Modifier.size(62.dp).border(BorderStroke(if (isNew) 3.dp else 1.5.dp, border), CircleShape).padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                TourShieldAvatar(54)
            }

            // The badge sits at the bottom-end corner over the ring. A surface-colored circle
            // behind it keeps it readable on top of the border, and its spoken text is the author
            // label.
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = tourAuthorLabel(tour),
                modifier = Modifier.align(Alignment.BottomEnd).size(20.dp).background(MaterialTheme.colorScheme.surface, CircleShape).padding(1.dp),
                // Teal badge on the paper theme, gold otherwise.
                tint = if (CherAmi.isPaper) Color(0xFF2F6A65) else SealColors.gold,
            )
        }

        // The title takes one line and gets an ellipsis when it is too long; it is semibold only
        // while the ring counts as new.
        Text(
            tour.ringTitle,
            fontSize = AppType.labelMedium,
            fontWeight = if (isNew) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Tappable ring that opens the what's-new tour; highlighted while the tour is unseen.
@Composable
fun WhatsNewRing(
    /** When non-null, overrides whether the ring is shown as new, ignoring the stored seen version. */
    previewNew: Boolean? = null,
    onOpen: () -> Unit,
) {
    val context = LocalContext.current
    // What's-new content, loaded once while this ring stays composed.
    val tour = remember { WhatsNew.load(context) }
    LaunchedEffect(Unit) { WhatsNewStore.load(context) }
    val seenVersion by WhatsNewStore.seenVersion.collectAsState()
    // Uses the boolean isNew check rather than the Ring enum used by TourRing. A missing seen
    // version falls back to the tour version, so the compared versions are equal.
    val isNew = previewNew ?: WelcomeTourPolicy.isNew(tour.version, seenVersion ?: tour.version)
    val ringBrush = if (isNew)
        // This gradient also begins and ends on goldTop, closing the circle without a seam.
        Brush.sweepGradient(listOf(SealColors.goldTop, MidnightPalette.glow, SealColors.seal, SealColors.goldTop))
    else
        SolidColor(MaterialTheme.colorScheme.outline)
    val openLabel = stringResource(R.string.wn_open_label)
    val desc = stringResource(if (isNew) R.string.wn_ring_description_new else R.string.wn_ring_description, tour.ringTitle)
    Column(
        Modifier.width(70.dp).clickable(onClickLabel = openLabel, onClick = onOpen).semantics { contentDescription = desc },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.size(62.dp).border(BorderStroke(if (isNew) 3.dp else 1.5.dp, ringBrush), CircleShape).padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                TourShieldAvatar(54)
            }
            // The badge is decorative, so it has no content description; the column's semantics
            // carry the meaning.
            Icon(
                Icons.Default.AutoAwesome, contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd)
                    .size(20.dp)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(2.dp),
                // The paper scheme gets a darker fixed tint instead of SealColors.gold.
                tint = if (CherAmi.isPaper) Color(0xFF2F6A65) else SealColors.gold,
            )
        }
        Text(
            tour.ringTitle, fontSize = AppType.labelMedium,
            fontWeight = if (isNew) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

// Shows the what's-new tour whenever the launcher holds a request; a new request
// serial starts a fresh viewer.
@Composable
fun WhatsNewHost() {
    val pendingRequest by WhatsNewLauncher.request.collectAsState()
    // With no pending request the host composes nothing and returns early.
    val request = pendingRequest ?: return
    val context = LocalContext.current

    // Loaded once per host composition; every request shown by this host reuses it.
    val tour = remember { WhatsNew.load(context) }

    // A new serial throws away the previous viewer's remembered index, progress and animations, so
    // reopening always starts fresh.
    key(request.serial) {
        // onSeen sends the seen version to WhatsNewStore, so the viewer does not fall back to
        // WelcomeTourStore. onClose hands the displayed request back to the launcher.
        WelcomeTourViewer(
            content = tour,
            preview = request.preview,
            startPaused = false,
            onSeen = { version -> WhatsNewStore.markSeen(context, version) },
            onClose = { WhatsNewLauncher.closed(request) }
        )
    }
}

// Stand-alone avatar: the brand logo at the given size, clipped to a circle.
@Composable
fun TourShieldAvatar(sizeDp: Int) {
    // Converts the Int size to dp and draws the brand logo clipped to a circle.
    BrandLogo(Modifier.size(sizeDp.dp), CircleShape)
}

/**
 * Updates strip: a small section title above a row of rings with 10dp gaps. Each ring's tap only
 * asks its launcher to open; the matching host composable then shows the viewer.
 */
@Composable
fun TourStripOnly() {
    Column(Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.upd_updates_title),
            Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Remembrance ring first, and only on days it shows; the what's-new ring always follows.
            if (RemembranceLauncher.showsToday()) {
                // The lambda is wrapped in remember, so the ring gets the same function instance
                // on every recomposition.
                RemembranceRing(
                    onOpen = remember { { RemembranceLauncher.open() } }
                )
            }
            // Placed after the remembrance ring and before the tour ring.
            WhatsNewRing(onOpen = remember { { WhatsNewLauncher.open() } })
            // The welcome tour's own ring, highlighted until its version is seen.
            TourRing(onOpen = remember { { WelcomeTourLauncher.open() } })
        }
    }
}

/**
 * Shows the welcome tour while WelcomeTourLauncher holds a request, choosing between the intro
 * viewer and the regular viewer by the request's intro flag.
 */
@Composable
fun WelcomeTourHost() {
    val activeRequest by WelcomeTourLauncher.request.collectAsState()
    // Composes nothing when no request is active.
    val request = activeRequest ?: return
    // Keyed by serial so every new request starts with a fresh viewer
    key(request.serial) {
        // Intro requests get IntroTourViewer. Any other request opens WelcomeTourViewer at
        // request.start.
        if (request.intro) {
            // The close callback is remembered per request, so the launcher is told which request
            // closed even if a newer one arrives.
            IntroTourViewer(
                onClose = remember(request) { { WelcomeTourLauncher.closed(request) } },
                preview = request.preview
            )
        } else {
            WelcomeTourViewer(
                onClose = remember(request) { { WelcomeTourLauncher.closed(request) } },
                startIndex = request.start,
                preview = request.preview
            )
        }
    }
}

/**
 * Opens the intro tour once when the policy says it should: it loads the store, waits for a seen
 * version, and then dismisses the prompt and opens the launcher in intro mode.
 */
@Composable
fun IntroTourTrigger() {
    val context = LocalContext.current
    // Loads the stored seen version and prompt flag once, when the trigger enters composition.
    LaunchedEffect(Unit) { WelcomeTourStore.load(context) }

    val storedVersion by WelcomeTourStore.seenVersion.collectAsState()
    val promptDismissed by WelcomeTourStore.promptDismissed.collectAsState()
    // While no seen version is stored, the trigger returns and does nothing.
    val seenVersion = storedVersion ?: return
    // The first argument is always true here; the decision rests on the seen version and the
    // dismissed flag.
    if (WelcomeTourPolicy.showIntro(true, seenVersion, promptDismissed)) {
        // Keyed on Unit, so it starts once when the condition first holds. The prompt is marked
        // dismissed before the tour opens, so the stored flag changes as the intro is requested.
        LaunchedEffect(Unit) {
            WelcomeTourStore.dismissPrompt(context)
            WelcomeTourLauncher.open(intro = true)
        }
    }
}

// Full-screen welcome tour: remembered state, auto-advance, the tour dialog and the
// confirmation shown before leaving the app for the learn-more link.
@Composable
fun WelcomeTourViewer(
    onClose: () -> Unit,
    startIndex: Int = 0,
    preview: Boolean = false,
    slidesOverride: List<WelcomeTour.Slide>? = null,
    startPaused: Boolean = false,
    content: WelcomeTour? = null,
    onSeen: ((Int) -> Unit)? = null,
    news: Boolean = false,
) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // When reduced motion is on, the enter and exit fades are skipped and the policy below is told
    // about it.
    val reduceMotion = rememberReducedMotion()
    // An explicit content tour wins; otherwise the welcome tour is loaded, and reloaded only if
    // content changes.
    val resolvedTour = remember(content) { content ?: WelcomeTour.load(ctx) }
    // slidesOverride replaces the Android slide list entirely when given.
    val slides = remember(resolvedTour, slidesOverride) { slidesOverride ?: androidTourSlides(resolvedTour) }
    // The policy maps the requested start index onto the slide count. It runs only on first
    // composition, so a later startIndex change is ignored.
    val index = remember { mutableIntStateOf(WelcomeTourPolicy.startIndex(startIndex, slides.size)) }
    // Fraction of the current slide's page time used so far, from 0 to 1.
    val progress = remember { mutableFloatStateOf(0f) }
    val pauseRequested = remember { mutableStateOf(startPaused) }
    // True while the leave-the-app confirmation for the learn-more link is showing.
    val showExternal = remember { mutableStateOf(false) }
    // Error text shown under the slide, such as when no browser can open the link. next() clears
    // it.
    val note = remember { mutableStateOf<String?>(null) }
    // Feeds the card's horizontal translation.
    val swipe = remember { Animatable(0f) }
    // Starts fully visible under reduced motion, so the card appears without a fade.
    val enter = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // Set when closing starts; it counts as a pause so auto-advance stops during the exit fade.
    val closing = remember { mutableStateOf(false) }

    fun close() {
        // closing is set first, so the auto-advance effect restarts paused before the 180ms
        // fade-out. Under reduced motion onClose runs with no fade.
        scope.launch {
            closing.value = true
            if (!reduceMotion) enter.animateTo(0f, animationSpec = tween(180))
            onClose()
        }
    }

    // Clears any note and moves one slide forward with progress back at 0. On the last slide it
    // closes instead; with 3 slides, index 2 closes.
    fun next() {
        note.value = null
        if (index.intValue < slides.lastIndex) {
            index.intValue += 1
            progress.floatValue = 0f
        } else {
            close()
        }
    }

    // Runs once per viewer. Outside a preview it marks the tour version as seen, through onSeen
    // when given and through WelcomeTourStore otherwise, before the 240ms fade-in.
    LaunchedEffect(Unit) {
        if (!preview) {
            val seen = onSeen
            if (seen != null) seen(resolvedTour.version) else WelcomeTourStore.markSeen(ctx, resolvedTour.version)
        }
        if (reduceMotion) return@LaunchedEffect
        enter.animateTo(1f, animationSpec = tween(240))
    }

    // Starts at the initial index, so opening the viewer does not fire a haptic.
    val lastIndex = remember { mutableIntStateOf(index.intValue) }

    // Fires a selection haptic only when the index actually changes, then records the new index.
    LaunchedEffect(index.intValue) {
        if (index.intValue != lastIndex.intValue) AppHaptics.perform(view, AppHaptic.SELECT)
        lastIndex.intValue = index.intValue
    }

    // An empty list or an out-of-range index draws nothing and schedules onClose from an effect
    // instead of calling it during composition.
    val slide = slides.getOrNull(index.intValue) ?: run {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // Auto-advance stops while the user paused, the leave dialog is open or the tour is closing.
    val paused = pauseRequested.value || showExternal.value || closing.value
    // When the policy turns auto-advance off, the bar shows each slide as complete and only the
    // buttons move on.
    val autoplay = WelcomeTourPolicy.autoAdvances(news, reduceMotion)
    // Restarts on each slide change and on each pause toggle. Progress is not reset on resume, so
    // the bar continues from where it stopped.
    LaunchedEffect(slide.id, paused) {
        if (!autoplay) {
            progress.floatValue = 1f
            return@LaunchedEffect
        }
        if (paused) return@LaunchedEffect
        // The first frame time is the baseline, so time spent paused is never counted.
        var previousFrame = withFrameMillis { it }
        while (true) {
            // At full progress it advances, and the new slide.id restarts this effect. On the last
            // slide it holds at 1 and never closes by itself.
            if (progress.floatValue >= 1f) {
                if (index.intValue < slides.lastIndex) {
                    next()
                } else {
                    progress.floatValue = 1f
                }
                return@LaunchedEffect
            }
            // Each frame adds the elapsed time over 6500ms, the same value as TOUR_PAGE_MS: a 16ms
            // frame adds about 0.0025, so a page fills in 6.5 seconds.
            withFrameMillis { frame ->
                progress.floatValue += (frame - previousFrame) / 6500f
                previousFrame = frame
            }
        }
    }

    // Screen-reader description of the tour and the current slide.
    val tourDescription = stringResource(
        R.string.tour_viewer_description,
        index.intValue + 1,
        slides.size,
        slide.title,
    )
    // Localized "n of m" position for the current slide, 1-based.
    val position = stringResource(R.string.tour_card_progress, index.intValue + 1, slides.size)
    // The no-browser message, shown as the note when no activity can open the link.
    val closeLabel = stringResource(R.string.you_no_browser)

    // A preview leaves the secure flag to the hosting window.
    val dialogPolicy = appSecurePolicy().takeUnless { preview } ?: SecureFlagPolicy.Inherit
    // Back or another dismiss request runs the animated close. Outside taps do not dismiss, and
    // the dialog takes the full screen width.
    Dialog(
        onDismissRequest = ::close,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = dialogPolicy,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .semantics { contentDescription = tourDescription },
            contentAlignment = Alignment.Center,
        ) {

        // The card fills the dialog inside the status bar, navigation bar and keyboard insets. The
        // enter fade and the swipe offset are applied to it.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(
                    WindowInsets.statusBars
                        .union(WindowInsets.navigationBars)
                        .union(WindowInsets.ime)
                )
                .alpha(enter.value)
                .graphicsLayer { translationX = swipe.value },
            shape = MaterialTheme.shapes.medium,
            elevation = CardDefaults.cardElevation(defaultElevation = 16.dp),
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp, start = 24.dp, end = 24.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.tour_title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // A plain numeric counter, 1-based, next to the tour title.
                    Text(
                        "${index.intValue + 1} / ${slides.size}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Whole-tour progress: (index + slide progress) / count. For index 1 at half
                // progress with 4 slides, that is 1.5 / 4 = 0.375.
                LinearProgressIndicator(
                    progress = { ((index.intValue + progress.floatValue) / slides.size).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    position,
                    modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Takes all the height left between the header and the buttons.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // pauseRequested is passed through so the art animation stops while the user
                    // has paused.
                    SlideContent(
                        slide = slide,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        paused = pauseRequested,
                        reduceMotion = reduceMotion,
                        onLearnMore = { showExternal.value = true },
                    )
                    // Shown only while a note is set, in the error color.
                    note.value?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(horizontal = 24.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // With auto-advance this button toggles the user pause; without it, the button
                    // moves to the next slide.
                    TextButton(
                        onClick = {
                            if (autoplay) pauseRequested.value = !pauseRequested.value else next()
                        },
                    ) {
                        // Reads Pause only while auto-advance is running and not paused; in every
                        // other case it reads Skip.
                        Text(
                            if (autoplay && !pauseRequested.value) stringResource(R.string.tour_pause) else stringResource(R.string.tour_skip),
                        )
                    }
                    // The primary button clears any user pause before moving on, so the next slide
                    // auto-advances.
                    Button(
                        onClick = {
                            pauseRequested.value = false
                            next()
                        },
                    ) {
                        // Reads Get started on the last slide, where next() closes the viewer.
                        Text(
                            if (index.intValue == slides.lastIndex) stringResource(R.string.tour_get_started) else stringResource(R.string.tour_next),
                        )
                    }
                }
            }
        }
        } // root Box
    }

    // The learn-more link opens in the browser only after a confirmation.
    if (showExternal.value) {
        // Captured once for the dialog. When it is null the open button is disabled.
        val learnMoreUrl = resolvedTour.learnMoreUrl
        AppAlertDialog(
            onDismissRequest = { showExternal.value = false },
            title = { Text(stringResource(R.string.you_leaving_title)) },
            text = {
                // Only the host is shown, not the full URL.
                val host = learnMoreUrl?.let { DeveloperInfo.hostOf(it) } ?: stringResource(R.string.tour_the_website)
                Text(stringResource(R.string.you_leaving_body, host))
            },
            confirmButton = {
                TextButton(
                    enabled = learnMoreUrl != null,
                    onClick = {
                        showExternal.value = false
                        if (learnMoreUrl != null) {
                            // Launches a generic view intent for the URL. If no activity handles
                            // it, the note shows the no-browser message.
                            try {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreUrl)))
                            } catch (e: ActivityNotFoundException) {
                                note.value = closeLabel
                            }
                        }
                    },
                ) { Text(stringResource(R.string.you_leaving_open)) }
            },
            dismissButton = {
                TextButton(onClick = { showExternal.value = false }) {
                    // Cancel only hides the dialog; the tour stays paused until it closes.
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }
}

/** The tour viewer's content: the slide card with its gestures, the progress bars, the author
 *  header with pause note and close control, and the illustration label. */
@Composable
private fun WelcomeTourViewerContent(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
    dragY: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>,
    slide: WelcomeTour.Slide,
    screenReader: Boolean,
    slides: List<WelcomeTour.Slide>,
    slideDescription: String,
    paused: MutableState<Boolean>,
    interacted: MutableState<Boolean>,
    slideIndex: MutableIntState,
    slideProgressState: MutableFloatState,
    tour: WelcomeTour,
    isReplay: Boolean,
    revealState: MutableState<Boolean>,
    progressDescription: String,
    autoAdvance: Boolean,
) {
    // Every close path here goes through closeViewer with the shared visible flag and enter
    // animation.
    fun close() = closeViewer(scope, visible, reduceMotion, enter, onClose)

    // System back closes the viewer with the same animation as the close button.
    BackHandler { close() }
    val appear = enter.value
    // The black scrim fades as the card is pulled down and while it enters: alpha = (1 − dragY /
    // 1200) × appear. A 600px pull at full appear gives 0.5.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = ((1f - dragY.value / 1200f) * appear).coerceIn(0f, 1f)))
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Only a downward pull moves the card; an upward drag value is treated as 0.
                    val pull = dragY.value.coerceAtLeast(0f)
                    translationY = pull
                    // Entry grows the card from 0.94 to 1, and pulling shrinks it further: at
                    // appear 1, a 300px pull gives 1 × (1 − 0.1) = 0.9.
                    val scale = (0.06f * appear + 0.94f) * (1f - pull / 3000f)
                    scaleX = scale
                    scaleY = scale
                    alpha = appear
                }
                .clip(RoundedCornerShape(if (dragY.value > 1f) 24.dp else 0.dp))
                .background(TOUR_NIGHT)
                .pointerInput(slide.id) {
                    // Press and hold pauses; a tap on the left third goes back, elsewhere forward.
                    detectTapGestures(
                        onPress = {
                            if (!screenReader) {
                                // Holding a finger down pauses until release. This is skipped with
                                // a screen reader, so its presses never pause the tour.
                                paused.value = true
                                tryAwaitRelease()
                                paused.value = false
                            }
                        },
                        onTap = { offset ->
                            interacted.value = true
                            val current = slideIndex.intValue
                            if (offset.x < size.width / 3f) {
                                // A tap on the left third goes back one slide; on the first slide
                                // it does nothing.
                                if (current > 0) {
                                    slideIndex.intValue = current - 1
                                    slideProgressState.floatValue = 0f
                                }
                            } else if (current < slides.lastIndex) {
                                // A tap anywhere else moves forward with progress reset; on the
                                // last slide it closes the viewer.
                                slideIndex.intValue = current + 1
                                slideProgressState.floatValue = 0f
                            } else {
                                close()
                            }
                        }
                    )
                }
                .pointerInput(Unit) {
                    // A horizontal swipe moves one slide in its direction.
                    var total = 0f
                    // Only the sign of the summed drag counts. Left (negative) moves forward, or
                    // closes on the last slide. Right goes back except on the first slide. A drag
                    // that sums to exactly 0 does nothing.
                    detectHorizontalDragGestures(
                        onDragStart = { total = 0f },
                        onHorizontalDrag = { _, amount -> total += amount },
                        onDragEnd = {
                            interacted.value = true
                            val current = slideIndex.intValue
                            if (total < 0f) {
                                if (current < slides.lastIndex) {
                                    slideIndex.intValue = current + 1
                                    slideProgressState.floatValue = 0f
                                } else {
                                    close()
                                }
                            } else if (total > 0f && current > 0) {
                                slideIndex.intValue = current - 1
                                slideProgressState.floatValue = 0f
                            }
                        }
                    )
                }
                .pointerInput(Unit) {
                    // Pulling the card down dismisses the viewer.
                    detectVerticalDragGestures(
                        onVerticalDrag = { _, amount ->
                            scope.launch { dragY.snapTo(dragY.value + amount) }
                        },
                        onDragEnd = {
                            if (dragY.value > size.height / 4f) {
                                // A pull past a quarter of the card height closes; a shorter pull
                                // animates back to 0.
                                close()
                            } else {
                                scope.launch { dragY.animateTo(0f) }
                            }
                        }
                    )
                }
                .semantics { contentDescription = slideDescription }
        ) {
            // The card content is keyed by the current index. The direction comes from comparing
            // the target and initial index, so going back mirrors the offsets.
            AnimatedContent(
                targetState = currentIndex(slideIndex),
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    if (reduceMotion) {
                        // Zero-length fades swap cards instantly under reduced motion.
                        fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                    } else {
                        // Forward on a 1000px-wide card: the new card slides in from 200px right
                        // and scales up from 0.96 while the old one leaves 166px left.
                        val forward = targetState > initialState
                        (fadeIn(tween(360)) +
                            slideInHorizontally(tween(420)) { if (forward) it / 5 else -it / 5 } +
                            scaleIn(tween(420), initialScale = 0.96f)) togetherWith
                            (fadeOut(tween(220)) +
                                slideOutHorizontally(tween(320)) { if (forward) -it / 6 else it / 6 })
                    }
                },
                label = "tour-card"
            ) { index ->
                TourSlideCard(
                    slides, reduceMotion, tour, isReplay, scope, enter, onClose,
                    interacted, visible, revealState, index
                )
            }
        }

        // The header overlay has a dark top gradient so the white bars and text stay readable over
        // any art.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent)))
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .alpha(appear)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = progressDescription },
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // One segment per slide. artAlpha gives earlier slides 1, the current slide its
                // progress, and later slides 0.
                slides.forEachIndexed { i, _ ->
                    LinearProgressIndicator(
                        progress = { artAlpha(i, slideIndex, slideProgressState) },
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
                TourShieldAvatar(34)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            tour.authorName,
                            color = Color.White,
                            fontSize = AppType.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            Icons.Default.Verified,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = TOUR_CYAN
                        )
                    }
                    // Author line with the label and the 1-based position out of the total.
                    Text(
                        stringResource(
                            R.string.tour_author_line,
                            tourAuthorLabel(tour),
                            currentIndex(slideIndex) + 1,
                            slides.size
                        ),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = AppType.labelMedium
                    )
                }
                // The paused label shows only when auto-advance is on, the pause flag is set, and
                // no screen reader is running.
                if (autoAdvance && isUpdatePaused(paused) && !screenReader) {
                    Text(
                        stringResource(R.string.upd_paused),
                        modifier = Modifier.padding(end = 6.dp),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = AppType.labelMedium
                    )
                }
                IconButton(onClick = ::close) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.cd_dismiss),
                        tint = Color.White
                    )
                }
            }
            // The illustration label shows only on slides without a compare table.
            if (slide.compare == null) {
                Text(
                    stringResource(R.string.label_illustration),
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(end = 8.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = AppType.labelMedium
                )
            }
        }
    }
}

/**
 * Draws one story card: the slide art fills the box and the text column sits at the bottom over a
 * dark gradient. It wires the try-it and learn-more callbacks into TourCardText through the shared
 * note, link and visibility states.
 */
@Composable
private fun AnimatedContentScope.tourSlideContent(
    slides: List<WelcomeTour.Slide>,
    active: Boolean,
    tour: WelcomeTour,
    preview: Boolean,
    scope: CoroutineScope,
    animatable: Animatable<Float, AnimationVector1D>,
    onAction: () -> Unit,
    noteState: MutableState<String>,
    linkState: MutableState<String?>,
    visibleState: MutableState<Boolean>,
    i: Int,
) {
    // The index is clamped into the list, so −1 shows the first slide and anything past the end
    // shows the last.
    val slide = slides[i.coerceIn(0, slides.lastIndex)]
    Box(Modifier.fillMaxSize()) {
        TourArt(slide.art, TOUR_CYAN, active, slide.id, Modifier.fillMaxSize())
        // The gradient runs from transparent to nearly opaque night, and the 40dp top padding
        // gives it room to fade in above the text.
        val cardModifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, TOUR_NIGHT.copy(alpha = 0.92f), TOUR_NIGHT),
                )
            )
            .navigationBarsPadding()
            .padding(start = 22.dp, top = 40.dp, end = 22.dp, bottom = 22.dp)
        // A try-it target is offered only when it is an Android tour target that has a screen to
        // open.
        val neutralize = remember { { target: String -> androidCanOpen(target) } }
        // Keeps the tapped link and, outside the preview, hands off to the tour's action.
        val openLink: (String) -> Unit = remember(preview, scope, active, animatable, onAction) {
            { target: String ->
                linkState.value = target
                if (!preview) {
                    scope.launch {
                        if (active) animatable.snapTo(0f)
                        onAction()
                    }
                }
            }
        }
        // In a preview it only writes a note saying what would happen; otherwise it makes the
        // leaving note visible.
        val onShowLeavingNote = remember(preview) {
            {
                if (preview) {
                    setNoteText(noteState, "Preview: this would show the leaving note.")
                } else {
                    setNoteVisible(visibleState, true)
                }
            }
        }
        // The note state's current text is passed as the card's note.
        TourCardText(
            slide,
            tour,
            active,
            cardModifier,
            neutralize,
            openLink,
            onShowLeavingNote,
            noteText(noteState),
        )
    }
}

/**
 * Fill for progress segment i: 1 for earlier slides, the clamped progress for the current slide, 0
 * for later ones. At index 2 and progress 0.4, segments 0–1 are full, segment 2 is 0.4, and the
 * rest are empty.
 */
private fun artAlpha(i: Int, index: MutableIntState, progressState: MutableFloatState): Float =
    when {
        i < currentIndex(index) -> 1f
        i == currentIndex(index) -> progress(progressState).coerceIn(0f, 1f)
        else -> 0f
    }

private fun onOpenLink(
    url: String?,
    context: Context,
    fallbackText: String,
    visibleState: MutableState<Boolean>,
    noteState: MutableState<String>,
) {
    // The leaving note is hidden before any launch is tried.
    setNoteVisible(visibleState, false)
    // Nothing launches when the URL is null or DeveloperInfo.safeUrl returns null for it.
    url?.let { target ->
        DeveloperInfo.safeUrl(target)?.let { safe ->
            try {
                // A browsable view intent. FLAG_ACTIVITY_NEW_TASK lets it start from a context
                // that is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(safe))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: ActivityNotFoundException) {
                // With no activity for the link, the fallback text becomes the note.
                setNoteText(noteState, fallbackText)
            }
        }
    }
}

/**
 * Returns a 0-to-1 arrival value for staggered entrances. A new key creates a fresh Animatable, so
 * the animation replays whenever the key changes.
 */
@Composable
private fun rememberArrival(
    key: Any?,
    delayMs: Int,
    reduced: Boolean,
): Float {
    val animatable = remember(key) { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(key, reduced) {
        // Reduced motion jumps straight to 1. Otherwise the value waits delayMs and then eases up
        // over 420ms, so a 220ms delay finishes about 640ms after the key changes.
        if (reduced) animatable.snapTo(1f) else {
            delay(delayMs.toLong())
            animatable.animateTo(1f, tween(420))
        }
    }
    // Reading the value here makes the caller recompose on every animation frame.
    return animatable.value
}

/**
 * Text column of one tour slide: an optional tag, the title, an optional compare table, the
 * body, one call to action and an optional note. Each part fades and rises in on a staggered
 * delay.
 */
@Composable
private fun TourCardText(
    slide: WelcomeTour.Slide,
    tour: WelcomeTour,
    reduced: Boolean,
    modifier: Modifier,
    canTry: (String) -> Boolean,
    onTry: (String) -> Unit,
    onLearnMore: () -> Unit,
    note: String?,
) {
    // Three stagger steps per slide at 80, 220 and 360ms, all keyed by slide id so they replay on
    // each new slide. The title shares the tag's step.
    val tagArrival = rememberArrival(slide.id, 80, reduced)
    val statementArrival = rememberArrival(slide.id, 220, reduced)
    val actionArrival = rememberArrival(slide.id, 360, reduced)

    // Fades the element in and lifts it 28px into place: at progress 0.5 it is half visible and
    // 14px low.
    fun Modifier.rise(progress: Float): Modifier =
        graphicsLayer {
            alpha = progress
            translationY = (1f - progress) * 28f
        }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Optional tag chip in the accent color with dark text.
        slide.tag?.let { tag ->
            Text(
                text = tag,
                modifier =
                    Modifier
                        .rise(tagArrival)
                        .background(TOUR_CYAN, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                color = TOUR_NIGHT,
                fontSize = AppType.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            text = slide.title,
            modifier = Modifier.rise(tagArrival),
            color = Color.White,
            // A smaller headline when the slide carries a compare table.
            fontSize = if (slide.compare != null) AppType.headlineSmall else AppType.headlineMedium,
            fontWeight = FontWeight.Bold,
            lineHeight = 34.sp,
        )
        slide.compare?.let { table ->
            TourCompareTable(table, slide.id, reduced, Modifier.rise(statementArrival))
        }
        // The body is capped at 200dp tall.
        Text(
            text = slide.body,
            modifier = Modifier.heightIn(max = 200.dp).rise(statementArrival),
            color = Color.White.copy(alpha = 0.88f),
            fontSize = AppType.bodyLarge,
            lineHeight = 22.sp,
        )

        // Two mutually exclusive calls to action: "Learn more" when the slide links and the
        // tour has a URL, otherwise "Try it" when its target is available. An unavailable
        // "Try it" is omitted.
        val tryIt = slide.tryIt?.takeIf { canTry(it.target) }
        // Learn more needs both the slide's link flag and a tour URL; when it shows, try-it is not
        // drawn even if available.
        val showLearnMore = slide.link && tour.learnMoreUrl != null
        when {
            showLearnMore ->
                Button(
                    onClick = onLearnMore,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).rise(actionArrival),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = TOUR_CYAN,
                            contentColor = TOUR_NIGHT,
                        ),
                ) {
                    // The button names the link's host, not the full URL.
                    Text(
                        stringResource(
                            R.string.tour_learn_more,
                            DeveloperInfo.hostOf(tour.learnMoreUrl),
                        ),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            tryIt != null -> {
                val cta = tryIt
                OutlinedButton(
                    onClick = remember(cta, onTry) { { onTry(cta.target) } },
                    modifier = Modifier.heightIn(min = 48.dp).rise(actionArrival),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.6f)),
                ) {
                    Text(
                        stringResource(R.string.tour_try_it, cta.label),
                        color = Color.White,
                    )
                }
            }
        }

        // The note is drawn only when non-null.
        note?.let {
            Text(
                text = it,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = AppType.labelMedium,
                textAlign = TextAlign.Start,
            )
        }
    }
}

/** Visual marker for a compare cell value: yes → a check, no → a dash, else the text. */
fun tourCompareMark(value: String): String =
    when (value.lowercase()) {
        "yes" -> "✓"
        "no" -> "—"
        else -> value
    }

/**
 * Comparison matrix: each row slides in from the right with its values
 * popping in — a left-to-right scan. The first column is cyan; the rest
 * sit in quiet white. Every row is a merged TalkBack read.
 */
@Composable
private fun TourCompareTable(
    compare: WelcomeTour.Compare,
    replayKey: String,
    reduce: Boolean,
    modifier: Modifier,
) {
    // Localized yes/no words, used only in the spoken row descriptions.
    val yes = stringResource(R.string.tour_compare_yes)
    val no = stringResource(R.string.tour_compare_no)
    // Format pattern for a row description, filled with the row label and its column answers.
    val rowWord = stringResource(R.string.tour_compare_row)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .padding(vertical = 6.dp),
    ) {
        // Column headers.

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Its 1.6 weight matches the row label cell, so each header sits over its value
            // column.
            Spacer(Modifier.weight(1.6f))
            // The first column's header is accent-colored; the others are dimmed white.
            compare.columns.forEachIndexed { index, header ->
                Text(
                    text = header,
                    modifier = Modifier.weight(1f),
                    color = if (index == 0) TOUR_CYAN else Color.White.copy(alpha = 0.75f),
                    fontSize = AppType.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                    maxLines = 2,
                )
            }
        }
        // Each row has its own arrival keyed by slide and row, with a delay of rowIndex × 140 +
        // 300ms: row 0 at 300ms, row 2 at 580ms.
        compare.rows.forEachIndexed { rowIndex, row ->
            val rowAlpha = rememberArrival("$replayKey/$rowIndex", rowIndex * 140 + 300, reduce)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = rowAlpha
                        // Slides in from 40px right as the row fades in.
                        translationX = 40f * (1f - rowAlpha)
                    }
                    .semantics(mergeDescendants = true) {
                        // The row reads as one merged description instead of separate cells.
                        compareRowDescription(rowWord, row, compare, yes, no)
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = row.label,
                    modifier = Modifier.weight(1.6f),
                    color = Color.White,
                    fontSize = AppType.bodySmall,
                    lineHeight = 16.sp,
                )
                // Values are drawn by position, one weighted cell each, in the same order as the
                // headers.
                row.values.forEachIndexed { i, value ->
                    val mark = tourCompareMark(value)
                    val supported = value.equals("yes", ignoreCase = true)
                    // Supported cells are accent in the first column and white elsewhere; all
                    // other values are dimmed.
                    val markColor = when {
                        supported && i == 0 -> TOUR_CYAN
                        supported -> Color.White
                        else -> Color.White.copy(alpha = 0.45f)
                    }
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Single-character marks, such as the check and dash, get the larger font;
                        // longer text uses the label size.
                        Text(
                            text = mark,
                            modifier = Modifier.graphicsLayer {
                                // The mark pops as its row settles, from half size to full.
                                val s = 0.5f + 0.5f * rowAlpha
                                scaleX = s
                                scaleY = s
                            },
                            color = markColor,
                            fontSize = if (mark.length == 1) AppType.titleMedium
                            else AppType.labelMedium,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

// Accessibility text for one row of the comparison table: each column name is paired with its
// value, with "yes" and "no" replaced by the localized words.
private fun SemanticsPropertyReceiver.compareRowDescription(
    rowMessage: String,
    row: WelcomeTour.Compare.Row,
    block: WelcomeTour.Compare,
    yesWord: String,
    noWord: String
) {
    // Pairs column names with values via zip, so the shorter list sets how many pairs are read.
    // Columns ["A","B"] with values ["yes","no"] read as "A <yes word>; B <no word>" inside the
    // row pattern.
    contentDescription =
        rowMessage.format(
            row.label,
            block.columns.zip(row.values).joinToString("; ") { (name, value) ->
                val answer =
                    when (value.lowercase()) {
                        "yes" -> yesWord
                        "no" -> noWord
                        else -> value
                    }
                "$name $answer"
            }
        )
}

/** Whether the viewer's auto-advance is held (a finger down or a pause). */
private fun isUpdatePaused(pausedState: MutableState<Boolean>): Boolean = pausedState.value

/**
 * Current note text, read when the card composes.
 */
private fun noteText(noteState: MutableState<String>): String = noteState.value

/**
 * Replaces the note text.
 */
private fun setNoteText(noteState: MutableState<String>, value: String) {
    noteState.value = value
}

/**
 * Sets whether the leaving note is showing.
 */
private fun setNoteVisible(visibleState: MutableState<Boolean>, value: Boolean) {
    visibleState.value = value
}

/**
 * One card of the story viewer: the slide's art and text through [tourSlideContent], with its own
 * note and tapped-link state. A tapped link counts as interaction, which holds auto-advance; a
 * slide's action leaves the viewer.
 */
@Composable
private fun AnimatedContentScope.TourSlideCard(
    slides: List<WelcomeTour.Slide>,
    reduceMotion: Boolean,
    tour: WelcomeTour,
    isReplay: Boolean,
    scope: CoroutineScope,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
    interacted: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    revealState: MutableState<Boolean>,
    index: Int,
) {
    // Note and link state are remembered per index, so each slide starts with an empty note and no
    // tapped link.
    val note = remember(index) { mutableStateOf("") }
    val link = remember(index) { mutableStateOf<String?>(null) }
    // Any recorded link marks the viewer as interacted.
    LaunchedEffect(link.value) { if (link.value != null) interacted.value = true }
    // reduceMotion fills the active parameter and isReplay the preview parameter. The action
    // closes the viewer through closeViewer.
    tourSlideContent(slides, reduceMotion, tour, isReplay, scope, enter, { closeViewer(scope, visible, reduceMotion, enter, onClose) }, note, link, revealState, index)
}

/** The plain viewer's slide: art above, then the tag, title, body and a "learn more" link. */
@Composable
private fun SlideContent(
    slide: WelcomeTour.Slide,
    modifier: Modifier,
    paused: MutableState<Boolean>,
    reduceMotion: Boolean,
    onLearnMore: () -> Unit,
) {
    // Column for the plain viewer: art takes all spare height and the text stacks below it.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The art's flag is set under reduced motion or while paused.
        TourArt(slide.art, TOUR_CYAN, reduceMotion || paused.value, slide.id, Modifier.fillMaxWidth().weight(1f))
        slide.tag?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
        Text(slide.title, style = MaterialTheme.typography.headlineSmall)
        Text(slide.body, style = MaterialTheme.typography.bodyMedium)
        // Shown whenever the slide's link flag is set, with the generic website wording; the
        // confirmation dialog then checks the URL.
        if (slide.link) TextButton(onClick = onLearnMore) { Text(stringResource(R.string.tour_learn_more, stringResource(R.string.tour_the_website))) }
    }
}
