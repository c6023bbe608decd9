/*
 * Shows an introduction tour as a full-screen dialog of cards that the user moves through by
 * swiping or with the primary button, with a row of progress dots and a skip action. The cards
 * come from the override if one is given, otherwise from the tour loaded from the context, and
 * fall back to default intro cards when that list is empty. A single index state drives the
 * animated card, the dots, the button label and a haptic on each change. The back key, a dismiss
 * request, skip, and next on the last card all go through close(), so onClose runs at most once.
 * Swipe direction and slide animations are mirrored for right-to-left layouts.
 */
package com.renvotro.midnightmessenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.renvotro.midnightmessenger.R

/** Android intro cards. */
fun androidIntroCards(tour: WelcomeTour): List<WelcomeTour.Slide> =
    tour.intro.cardsFor(wallet = true)

/**
 * Swipeable, cancellable introduction.
 */
@Composable
fun IntroTourViewer(
    onClose: () -> Unit,
    preview: Boolean = false,
    cardsOverride: List<WelcomeTour.Slide>? = null
) {
    val context = LocalContext.current
    val view = LocalView.current
    val reducedMotion = rememberReducedMotion()
    val tour = remember { WelcomeTour.load(context) }
    // An empty card list falls back to the default intro cards.
    val cards = remember(tour, cardsOverride) {
        (cardsOverride ?: androidIntroCards(tour))
            .ifEmpty { WelcomeTour.Intro.FALLBACK.cardsFor(wallet = true) }
    }
    // Index of the shown card. It starts at 0 and changes only through next(), back() or a swipe.
    var index by remember { mutableIntStateOf(0) }
    // Exactly one completion path: a fast double-tap cannot duplicate closure.
    var closing by remember { mutableStateOf(false) }
    // This value also keys pointerInput, so the drag detector restarts with the new direction when
    // the layout direction changes.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The flag is set before onClose is called, so a second call in the same frame from skip, back
    // or dismiss sees true and does nothing.
    fun close() {
        if (!closing) {
            closing = true
            onClose()
        }
    }
    // On the last card this closes instead of advancing. Whether the card is last is decided by
    // WelcomeTourPolicy.introIsLast from the index and card count.
    fun next() {
        if (WelcomeTourPolicy.introIsLast(index, cards.size)) close() else index += 1
    }
    // Stops at the first card with no wraparound, so a back swipe on card 0 is ignored.
    fun back() { if (index > 0) index -= 1 }

    // Keeps the index from the previous effect run, so the first composition (0 versus 0) gives no
    // haptic. Moving from 0 to 1 gives one SELECT haptic and stores 1.
    var lastIndex by remember { mutableIntStateOf(index) }
    LaunchedEffect(index) {
        if (index != lastIndex) AppHaptics.perform(view, AppHaptic.SELECT)
        lastIndex = index
    }

    val colors = CherAmi.colors
    // Uses the same test as next(), so the button shows the start label exactly when pressing it
    // will close the tour.
    val isLast = WelcomeTourPolicy.introIsLast(index, cards.size)
    // On the third of five cards the arguments are 3 and 5. The text is used only as the
    // accessibility description of the dot row.
    val countText = stringResource(
        R.string.tour_card_progress,
        index + 1,
        cards.size
    )

    // Tapping outside is disabled, so only explicit actions close the tour. A preview inherits the
    // secure flag instead of using appSecurePolicy(). Turning off the platform default width lets
    // the content fill the screen.
    Dialog(
        onDismissRequest = ::close,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = appSecurePolicy().takeUnless { preview } ?: SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // System back closes the whole tour rather than stepping back one card.
        BackHandler(onBack = ::close)
        Column(
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .pointerInput(rtl) {
                        // Sums the horizontal drag over one gesture in pixels and resets it at
                        // each start. Nothing moves until the drag ends.
                        var accumulated = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { accumulated = 0f },
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                accumulated += amount
                            },
                            onDragEnd = {
                                val logical = if (rtl) -accumulated else accumulated
                                when {
                                    // In a left-to-right layout, a leftward drag past 80 px (for
                                    // example -120) advances. RTL flips the sign, so there a
                                    // rightward drag advances. Unlike next(), a swipe on the last
                                    // card never closes the tour.
                                    logical < -80f -> if (index < cards.lastIndex) index += 1
                                    // A drag in the other direction past 80 px goes back. Totals
                                    // between -80 and 80 are ignored.
                                    logical > 80f -> back()
                                }
                            }
                        )
                    }
            ) {
                // Side of the square art: the smaller of the width minus 32 dp of side padding and
                // half the height, never negative. For a 360×700 dp area this is min(328, 350) =
                // 328 dp.
                val art = minOf(maxWidth - 32.dp, maxHeight * 0.5f).coerceAtLeast(0.dp)
                AnimatedContent(
                    targetState = index,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        if (reducedMotion) {
                            // With reduced motion, zero-length fades make the card switch
                            // instantly.
                            fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                        } else {
                            // Moving to a higher index counts as forward. RTL inverts this so
                            // slides follow the reading direction.
                            val forward = targetState > initialState
                            val logicalForward = if (rtl) !forward else forward
                            (fadeIn(tween(300)) + slideInHorizontally(tween(360)) {
                                // The incoming card starts one fifth of the width off to the side.
                                // Going forward in a 1000 px wide area, it starts 200 px to the
                                // right.
                                if (logicalForward) it / 5 else -it / 5
                            }) togetherWith (fadeOut(tween(200)) +
                                slideOutHorizontally(tween(300)) {
                                    // The outgoing card slides one sixth of the width the opposite
                                    // way, about -166 px in a 1000 px wide area when going
                                    // forward.
                                    if (logicalForward) -it / 6 else it / 6
                                })
                        }
                    },
                    label = "intro-card"
                ) { safeIndex ->
                    val card = cards[safeIndex.coerceIn(0, cards.lastIndex)]
                    // The card scrolls vertically, so long text stays reachable on short screens
                    // while short cards stay centred.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Spacer(Modifier.height(24.dp))
                        // The art is clipped to rounded corners. Its key is built from the card
                        // id, so each card has its own art instance.
                        Box(Modifier.size(art).clip(RoundedCornerShape(16.dp))) {
                            TourArt(
                                art = card.art,
                                accent = TOUR_CYAN,
                                reduced = reducedMotion,
                                key = "intro-${card.id}",
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                        Text(
                            card.title,
                            color = colors.text,
                            style = MaterialTheme.typography.headlineLarge,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.semantics { heading() }
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            card.body,
                            color = colors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }
            // The whole row carries the progress text as its description, so screen readers
            // announce the position instead of the dots.
            Row(
                Modifier
                    .padding(vertical = 12.dp)
                    .semantics { contentDescription = countText },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One dot per card. Only the dot at the current index uses the primary colour.
                cards.indices.forEach { dot ->
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(
                                if (dot == index) colors.primary else colors.hairline,
                                CircleShape
                            )
                    )
                }
            }
            Button(
                onClick = ::next,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary
                )
            ) {
                // The label switches to the start text on the last card, where next() closes the
                // tour.
                Text(
                    if (isLast) tour.intro.start else tour.intro.next,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(4.dp))
            // Skip closes the tour from any card through the same guarded close().
            TextButton(
                onClick = ::close,
                Modifier.heightIn(min = 48.dp)
            ) {
                Text(
                    tour.intro.skip,
                    color = colors.primary,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
