/*
 * Builds the first-run language picker screen: an animated opening with a handwritten name or
 * serif wordmark, a cycling greeting line, a snapping wheel of greetings and a continue button
 * that applies the centred language. GreetingWallScreen loads the script, wall and ordering once,
 * then advances a saved elapsed-time counter every frame. HelloOpening turns that counter into a
 * frame whose values fade and reveal the header, body and footer through graphicsLayer reads. The
 * wheel's centred index is derived from the lazy list layout, and a shared touched flag switches
 * the header from the timed cycle to following the wheel. GreetingWallContent places the three
 * areas in one column or, on short wide viewports, side by side.
 */
package com.renvotro.midnightmessenger.i18n

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppHaptics
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import com.renvotro.midnightmessenger.signal.findActivity
import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.renvotro.midnightmessenger.i18n.GreetingWall.Greeting
import kotlin.math.min
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import kotlin.math.max
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.foundation.selection.selectable

/**
 * Entry composable. With preview set, chooseLanguage skips saving and only calls onContinue;
 * previewOptions can fix the centred tag and freeze the opening at a given time.
 */
@Composable
fun GreetingWallScreen(
    onContinue: () -> Unit,
    preview: Boolean = false,
    previewOptions: HelloPreview = HelloPreview(),
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    // The script may be null. The header then falls back to a text wordmark, and the timing falls
    // back to a default Timing.
    val script = remember { HelloOpening.load(context) }
    val timing = script?.timing ?: HelloOpening.Timing()
    val wall = remember { GreetingWall.load(context) }
    // Keyed on wall so the phone-language ordering is only recomputed if the loaded wall changes.
    val list = remember(wall) { GreetingWall.ordered(wall, AppLanguage.phoneLanguages()) }
    val cycle = remember(wall) { HelloOpening.cycle(wall) }

    // If the system service lookup or its flag read throws, runCatching turns that into false
    // rather than failing composition.
    val touchExplore = remember(context) {
        runCatching {
            val manager = context.getSystemService(AccessibilityManager::class.java)
            manager?.isTouchExplorationEnabled == true
        }.getOrDefault(false)
    }
    // Touch exploration counts as reduced motion, so screen-reader users get the still layout and
    // no per-frame clock.
    val reducedMotion = rememberReducedMotion() || touchExplore

    // A previewed centre tag wins when the list holds it; otherwise the opening picks the start item.
    val previewIndex = previewOptions.centre?.let { tag -> list.indexOfFirst { it.tag == tag }.takeIf { it >= 0 } }
    // Remembered with no keys: the start item is fixed for the composition's lifetime even if the
    // list later changes.
    val preferred = remember {
        previewIndex ?: HelloOpening.centre(wall, list, AppLanguage.chosenTag(context))
    }

    // Elapsed time of the opening, advanced once per frame.
    val elapsed = rememberSaveable { mutableLongStateOf(previewOptions.atMs ?: 0L) }
    // Starts true when a preview centre was honoured, so the header follows the wheel straight
    // away.
    val touched = rememberSaveable { mutableStateOf(previewIndex != null) }

    // The loop runs only while motion is allowed and no preview time is pinned. Each frame sets
    // elapsed to the saved start plus time since the first frame: start 1500, origin 10000, now
    // 10016 gives 1516.
    LaunchedEffect(reducedMotion, previewOptions.atMs) {
        if (reducedMotion || previewOptions.atMs != null) return@LaunchedEffect
        val start = elapsed.longValue
        val origin = withFrameMillis { it }
        while (true) {
            withFrameMillis { now -> elapsed.longValue = start + (now - origin) }
        }
    }

    // Because elapsed is read inside derivedStateOf, the frame is recomputed on each tick without
    // recomposing this function.
    val frame = remember(reducedMotion, timing) {
        derivedStateOf { frameAt(timing, elapsed, reducedMotion) }
    }
    // derivedStateOf notifies only when the value changes, so readers of the cycle index recompose
    // once per step rather than once per frame.
    val cycleIndex = remember(frame) { derivedStateOf { frame.value.cycleIndex } }

    // With the wheel's top padding of half the leftover height, the initial first item lands in
    // the centre band.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = preferred)
    // Before the list has laid out, no item is visible and centredIndex returns null, so preferred
    // stands in.
    val index = remember {
        derivedStateOf { centredIndex(listState) ?: preferred }
    }
    // Any interaction on the list, such as a drag, marks the screen as touched; collection lasts
    // as long as the effect.
    LaunchedEffect(listState) { listState.interactionSource.interactions.collect { touched.value = true } }
    // Relaunched on each change of centred index. It only buzzes once touched, so the initial
    // placement stays silent unless a preview centre set touched.
    LaunchedEffect(index.value) { if (touched.value) AppHaptics.perform(view, AppHaptic.SELECT) }

    // Falls back to the first greeting when the index is out of range; list.first() requires a
    // non-empty list.
    val greeting = list.getOrNull(index.value) ?: list.first()
    val tap = GreetingWall.tap(greeting)
    // A greeting whose language is not offered yet resolves to the NotYet case's English language.
    // The continue button then applies that language.
    val language = when (tap) { is GreetingWall.Tap.Switch -> tap.language; is GreetingWall.Tap.NotYet -> tap.english }
    val scheme = MaterialTheme.colorScheme
    // Arguments are positional: headerContent receives reducedMotion as current, the cycle list as
    // languages, touched as userScrolled and the cycle index state as clock.
    val header = @Composable { modifier: Modifier, size: Dp -> headerContent(script, wall, frame, reducedMotion, greeting, cycle, elapsed, timing, touched, cycleIndex, modifier, size) }
    val wheel = @Composable { modifier: Modifier -> wheelContent(frame, scheme, list, listState, reducedMotion, touched, preview, context, language, onContinue, scope, greeting, index, modifier) }
    // The footer fades with the frame's picker value. Its button runs the same chooseLanguage path
    // as a tap on the centred row.
    val footer = @Composable { modifier: Modifier -> Column(modifier.graphicsLayer { alpha = frame.value.picker.toFloat() }.padding(horizontal = 22.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(stringResource(R.string.language_change_later), color = scheme.onSurfaceVariant, fontSize = AppType.labelMedium, textAlign = TextAlign.Center); Button(onClick = { chooseLanguage(preview, context, language, onContinue) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), colors = ButtonDefaults.buttonColors(containerColor = scheme.primary, contentColor = scheme.onPrimary)) { Text("${stringResource(R.string.greet_continue)} · ${language.native}", fontSize = AppType.bodyLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis) } } }

    Box(Modifier.fillMaxSize().background(scheme.background)) {
        // BoxWithConstraints supplies the maxWidth and maxHeight that GreetingWallContent uses to
        // choose its layout.
        BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
            GreetingWallContent(header, wheel, footer)
        }
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reading the state inside a composable subscribes that composable to the index.
 */
private fun readIndex(state: State<Int>): Int = state.value

private fun readLong(state: State<Long>): Long = state.value

/** Sets the "user has scrolled" flag. */
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Picks the intro frame for the given elapsed time.
private fun frameAt(
    timing: HelloOpening.Timing,
    elapsed: androidx.compose.runtime.MutableLongState,
    compact: Boolean,
): HelloOpening.Frame = HelloOpening.at(timing, elapsed.longValue, compact)

// Tapping the language confirms and applies it; tapping another row just
// scrolls to it, so a tentative language is never committed.
internal fun chooseLanguage(
    current: Boolean,
    context: Context,
    language: AppLanguage.Language,
    onDone: () -> Unit,
) {
    // In preview mode, nothing is stored or applied, and only onDone runs.
    if (!current) {
        // The stored tag counts only if find resolves it. An unknown stored tag becomes null,
        // differs from the target and triggers apply.
        val saved = AppLanguage.chosenTag(context)?.let { AppLanguage.find(it)?.tag }
        // Skips re-applying when the stored language already matches, but still marks the choice
        // confirmed below.
        if (saved != language.tag) {
            AppLanguage.apply(context, language.tag, context.findActivity())
        }
        AppLanguage.markConfirmed(context)
    }
    onDone()
}

internal fun rowTapped(
    scope: CoroutineScope,
    userScrolled: MutableState<Boolean>,
    selectedIndex: State<Int>,
    current: Boolean,
    context: Context,
    language: AppLanguage.Language,
    onDone: () -> Unit,
    reduceMotion: Boolean,
    listState: LazyListState,
    index: Int,
) {
    // Set before branching, so even a tap that only scrolls switches the header to follow the
    // wheel.
    setFlag(userScrolled, true)
    // Compares against the currently centred index. Tapping the centred row commits; tapping any
    // other row only scrolls there.
    if (index == readIndex(selectedIndex)) {
        chooseLanguage(current, context, language, onDone)
    } else {
        // Scrolling suspends, so it is launched in the screen's scope. Reduced motion jumps
        // instead of animating.
        scope.launch {
            if (reduceMotion) listState.scrollToItem(index) else listState.animateScrollToItem(index)
        }
    }
}

// The wheel area of the greeting wall: a row tap scrolls to that row, and a tap on the centred
// row confirms its language.
@Composable
private fun wheelContent(
    frame: State<HelloOpening.Frame>,
    scheme: ColorScheme,
    list: List<GreetingWall.Greeting>,
    listState: LazyListState,
    reducedMotion: Boolean,
    touched: MutableState<Boolean>,
    preview: Boolean,
    context: Context,
    language: AppLanguage.Language,
    onContinue: () -> Unit,
    scope: CoroutineScope,
    greeting: GreetingWall.Greeting,
    index: State<Int>,
    modifier: Modifier,
) {
    // The language changes every time a new row is centred, so this action is rebuilt with the
    // fresh language whenever that happens.
    val onTap = remember(scope, touched, index, preview, context, language, onContinue, reducedMotion, listState) {
        RowTapAction(scope, touched, index, preview, context, language, onContinue, reducedMotion, listState)
    }
    // The index is read here during composition, so this area recomposes on each centring change
    // and passes a plain Int down.
    GreetingWallBody(modifier, frame, scheme, list, listState, readIndex(index), reducedMotion, greeting, onTap)
}

internal fun skipIntro(
    decorative: Boolean,
    elapsed: androidx.compose.runtime.MutableLongState,
    timing: HelloOpening.Timing,
) {
    // No-op once the intro has reached the end of its cycle, so a repeat tap
    // never rewinds it.
    if (!decorative && elapsed.longValue < timing.cycle) {
        // Jumps the clock to the end of one cycle, for example from 1200 to 4000 when the cycle is
        // 4000. Under reduced motion the caller passes decorative as true, and nothing changes.
        elapsed.longValue = timing.cycle
    }
}

// The hero content of the greeting wall screen; a tap on it skips the intro.
@Composable
private fun headerContent(
    script: HelloOpening.Script?,
    wall: GreetingWall.Wall,
    selectedIndex: State<HelloOpening.Frame>,
    current: Boolean,
    selected: GreetingWall.Greeting,
    languages: List<GreetingWall.Greeting>,
    elapsed: MutableLongState,
    timing: HelloOpening.Timing,
    userScrolled: MutableState<Boolean>,
    clock: State<Long>,
    modifier: Modifier,
    scriptMax: Dp,
) {
    val lead = wall.lead
    // The header shows the wheel-following line once the user has touched the wheel, or at once
    // under reduced motion.
    val burst = readFlag(userScrolled) || current
    // At the call site this holds the current cycle step, which Hero uses to pick incoming and
    // outgoing greetings.
    val startMs = readLong(clock)
    // Remembered so the click lambda keeps its identity across recompositions with the same
    // inputs.
    val onSkip = remember(current, elapsed, timing) { { skipIntro(current, elapsed, timing) } }
    Hero(
        modifier,
        script,
        lead,
        selectedIndex,
        burst,
        selected,
        languages,
        startMs,
        current,
        scriptMax,
        onSkip,
    )
}

// Body of the greeting wall screen: a scroll hint, an offered badge, the language wheel and
// the not-yet note, faded by the opening frame's picker value.
@Composable
private fun GreetingWallBody(
    modifier: Modifier,
    opening: State<HelloOpening.Frame>,
    scheme: ColorScheme,
    greetings: List<GreetingWall.Greeting>,
    listState: LazyListState,
    selected: Int,
    resting: Boolean,
    current: GreetingWall.Greeting,
    onWheelStop: (Int) -> Unit,
) {
    // The picker alpha is read in the graphicsLayer block, so per-frame changes redraw the layer
    // without recomposing the column.
    Column(modifier.graphicsLayer { alpha = opening.value.picker.toFloat() }, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.greet_scroll_hint),
            fontSize = AppType.bodySmall, color = scheme.onSurfaceVariant, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 4.dp))

        // Screen readers skip the badge row.
        Row(Modifier.clearAndSetSemantics {}, horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).background(Color(0xFF3F7F7A), CircleShape))
            Text(stringResource(R.string.greet_offered), fontSize = AppType.labelMedium, color = scheme.onSurfaceVariant)
        }
        // Weight gives the wheel whatever height the hint and badge rows leave in the body.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LanguageWheel(Modifier.fillMaxSize(), greetings, listState, selected, resting, onWheelStop)
            // Shown only while the centred greeting's language is not offered. Under reduced
            // motion the fades take zero time.
            NotYetNote(!current.offered, resting,
                Modifier.align(Alignment.BottomCenter).padding(horizontal = 22.dp, vertical = 4.dp))
        }
    }
}

// Lays out the greeting wall's banner, content and footer areas below the airmail edge.
@Composable
private fun BoxWithConstraintsScope.GreetingWallContent(
    banner: @Composable (Modifier, Dp) -> Unit,
    content: @Composable (Modifier) -> Unit,
    footer: @Composable (Modifier) -> Unit,
) {
    // Short, wide viewports put the banner and footer beside the content;
    // all others stack banner, content and footer in a bounded-width column.
    val shortWide = maxWidth > maxHeight && maxHeight < 520.dp
    // Example: 800×400 dp is short and wide, while 400×800 and 900×600 dp are not, because the
    // latter has a height of at least 520.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The striped edge runs across the top in both layouts.
        AirmailEdge(Modifier.fillMaxWidth().height(5.dp))
        if (shortWide) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1.1f).fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In the side layout, the banner takes the left column's spare height and gets
                    // 30% of the viewport height as its plate limit.
                    banner(
                        Modifier.fillMaxWidth().weight(1f),
                        (this@GreetingWallContent.maxHeight * 0.30f),
                    )
                    footer(Modifier.widthIn(max = 520.dp).fillMaxWidth())
                }
                // Weights 1.1 to 1 give the banner column slightly more width than the wheel.
                content(Modifier.weight(1f).fillMaxHeight().padding(vertical = 8.dp))
            }
        } else {
            Column(
                modifier = Modifier.widthIn(max = 600.dp).fillMaxSize()
                    .align(Alignment.CenterHorizontally),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Stacked layouts cap the handwritten plate at 14% of the viewport height so the
                // wheel keeps most of the screen.
                banner(Modifier.fillMaxWidth(), (this@GreetingWallContent.maxHeight * 0.14f))
                content(Modifier.weight(1f).fillMaxWidth())
                footer(Modifier.fillMaxWidth())
            }
        }
    }
}

// The "not yet" note, which fades in and out with a card holding two lines of text,
// and a helper that finds the list item closest to the centre of a lazy list.
@Composable
private fun NotYetNote(visible: Boolean, still: Boolean, modifier: Modifier) {
    // Zero-length tweens under still make the note appear and vanish instantly.
    val colors = MaterialTheme.colorScheme
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(if (still) 0 else 260)),
        exit = fadeOut(animationSpec = tween(if (still) 0 else 200)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceVariant, RoundedCornerShape(14.dp))
                .semantics(mergeDescendants = true) {
                    // A polite live region lets screen readers announce the note when it appears.
                    // The merged semantics read both lines as one node.
                    liveRegion = LiveRegionMode.Polite
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.greet_not_yet),
                color = colors.onSurfaceVariant,
                fontSize = AppType.bodyMedium,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            Text(
                text = stringResource(R.string.greet_not_yet_english),
                color = colors.onSurfaceVariant,
                fontSize = AppType.bodySmall,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Index of the visible item whose centre is nearest to the viewport's centre, or null when no
 * item is visible. Ties resolve to the earlier item.
 */
private fun centredIndex(state: LazyListState): Int? {
    val info = state.layoutInfo
    // Integer midpoint. Example: viewport 0 to 800 gives centre 400.
    val centre = (info.viewportStartOffset + info.viewportEndOffset) / 2
    // Example: an item at offset 340 with size 80 has its centre at 380, 20 away; an item at 420
    // with size 80 sits 60 away. The first one wins.
    return info.visibleItemsInfo
        .minByOrNull { kotlin.math.abs((it.offset + it.size / 2) - centre) }
        ?.index
}

@Composable
private fun Hero(
    modifier: Modifier,
    script: HelloOpening.Script?,
    wordmark: String,
    frame: State<HelloOpening.Frame>,
    morphVisible: Boolean,
    morphLanguage: Greeting,
    cycle: List<Greeting>,
    cycleStep: Long,
    reducedMotion: Boolean,
    plate: Dp,
    onCycle: () -> Unit,
) {
    val ink = MaterialTheme.colorScheme.onBackground
    val density = LocalDensity.current
    // Takes the smaller of 34sp and 48dp in pixels, so large font scales stop growing the line at
    // 48dp.
    val wordmarkSize = with(density) { min(34.sp.toPx(), 48.dp.toPx()).toSp() }
    // The sp value times 1.24 gives the line height in sp. For 34sp that is 42.16, and two lines
    // make the slot 84.32sp tall.
    val lineHeightPx = wordmarkSize.value * 1.24f
    val frameHeight = with(density) { (lineHeightPx * 2f).sp.toDp() }
    // A dedicated interaction source with no indication makes the whole hero tappable without a
    // ripple.
    val cycleInteraction = remember { MutableInteractionSource() }
    Column(
        modifier
            .clickable(interactionSource = cycleInteraction, indication = null, onClick = onCycle)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(18.dp))
        // Only a loaded script gets the stroke animation.
        if (script != null) {
            // The handwritten script, width-capped and held to the plate height.
            HandwrittenName(
                script,
                frame,
                Modifier
                    .widthIn(max = 520.dp)
                    .heightIn(max = plate)
                    .fillMaxWidth(0.92f),
            )
        } else {
            // Without a script the wordmark is set as a serif heading.
            Text(
                text = wordmark,
                modifier = Modifier.semantics { heading() },
                color = ink,
                textAlign = TextAlign.Center,
                style =
                    TextStyle(
                        fontSize = AppType.displayLarge,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 60.sp,
                    ),
            )
        }
        // The greeting slot keeps at least two lines' height whether or not a line is showing.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = frameHeight)
                .padding(top = 6.dp)
                .graphicsLayer { alpha = frame.value.sub.toFloat() },
            contentAlignment = Alignment.Center,
        ) {
            // True once the wheel has been touched or under reduced motion. The line then follows
            // the centred greeting instead of the timed cycle.
            if (morphVisible) {
                AnimatedContent(
                    targetState = morphLanguage,
                    transitionSpec = fun AnimatedContentTransitionScope<Greeting>.(): ContentTransform {
                        // Reduced motion makes the swap instant.
                        val ms = if (reducedMotion) 0 else 420
                        // The new line enters from a sixth of its height below while the old one
                        // leaves upward by the same amount.
                        return fadeIn(tween(ms)) + slideInVertically(tween(ms)) { it / 6 } togetherWith
                            fadeOut(tween(ms)) + slideOutVertically(tween(ms)) { -it / 6 }
                    },
                    label = "hello-centred",
                ) { greeting -> GreetingLine(greeting, wordmarkSize) }
            } else {
                // The previous step's greeting is taken from the same cycle, so the two lines can
                // cross-fade.
                val incoming = HelloOpening.cycled(cycle, cycleStep)
                val outgoing = HelloOpening.cycled(cycle, cycleStep - 1L)
                // At step 0 there is no earlier greeting, so only the incoming line is drawn.
                if (cycleStep > 0L) {
                    // The outgoing line fades and rises out while the incoming one settles in.
                    GreetingLine(
                        outgoing,
                        wordmarkSize,
                        Modifier.graphicsLayer {
                            // The outgoing line fades out and rises by up to 14dp as the frame's
                            // fade fraction goes from 0 to 1.
                            val eased = eased(frame.value.fade)
                            alpha = 1f - eased
                            translationY = -eased * 14.dp.toPx()
                        },
                        true,
                    )
                }
                GreetingLine(
                    incoming,
                    wordmarkSize,
                    Modifier.graphicsLayer {
                        // At step 0 the incoming line is fully shown; later steps rise into place
                        // from 14dp below.
                        val eased = if (cycleStep > 0L) eased(frame.value.fade) else 1f
                        alpha = eased
                        translationY = (1f - eased) * 14.dp.toPx()
                    },
                )
            }
        }
        Spacer(Modifier.height(6.dp))
    }
}

@Composable
private fun GreetingLine(
    greeting: GreetingWall.Greeting,
    size: TextUnit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Each greeting sets its own layout direction, so right-to-left lines align and ellipsize
    // correctly inside a left-to-right screen.
    val direction = if (greeting.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        // Decorative lines drop their semantics, so during a cross-fade only the incoming line is
        // read aloud.
        Text(
            text = greeting.text.inLanguage(greeting.tag),
            modifier = modifier
                .fillMaxWidth()
                .then(if (decorative) Modifier.clearAndSetSemantics { } else Modifier),
            color = colors.secondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = size,
                fontStyle = FontStyle.Italic,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
                textDirection = if (greeting.rightToLeft) TextDirection.Rtl else TextDirection.Ltr,
                lineHeight = size * 1.24f,
            ),
        )
    }
}

/**
 * Tags the whole text with the locale of [tag] so it is shaped for that language.
 */
private fun String.inLanguage(tag: String): AnnotatedString = AnnotatedString(
    text = this,
    spanStyles = listOf(AnnotatedString.Range(SpanStyle(localeList = LocaleList(Locale(tag))), 0, length)),
)

/**
 * Clamps the fraction before easing, so -0.2 maps to 0 and 1.3 maps to 1.
 */
private fun eased(fraction: Double): Float =
    FastOutSlowInEasing.transform(fraction.toFloat().coerceIn(0f, 1f))

/**
 * The name as ink rather than as a typeface.
 *
 * Each stroke is drawn up to its reveal fraction; while a stroke is still being written,
 * a glow marks the pen tip at its end.
 */
@Composable
private fun HandwrittenName(script: HelloOpening.Script, frame: State<HelloOpening.Frame>, modifier: Modifier) {
    val ink = MaterialTheme.colorScheme.onBackground
    val lamp = Color(0xFF3F7F7A)
    // The view box supplies the four values in the order minX, minY, width and height.
    val (minX, minY, width, height) = script.viewBox
    Canvas(
        modifier = modifier
            .aspectRatio(width / height)
            .semantics {
                contentDescription = script.text
                heading()
            },
    ) {
        // Uniform scale fitting the view box inside the canvas.
        val scale = min(size.width / width, size.height / height)
        // Centres the scaled box and cancels its origin. For a 400×100 canvas and a 200×100 box at
        // 0,0, the scale is 1, ox is 100 and oy is 0.
        val ox = (size.width - width * scale) / 2f - minX * scale
        val oy = (size.height - height * scale) / 2f - minY * scale
        // One reveal fraction per stroke, looked up by stroke index below, so the list must cover
        // every stroke.
        val reveal = HelloOpening.reveal(script, frame.value.draw)
        // The stroke width scales with the drawing but never goes below 2dp.
        val stroke = Stroke(
            width = max(script.strokeWidth * scale, 2.dp.toPx()),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        // Each partly drawn stroke overwrites the tip, so the glow marks the last one in order.
        var penTip: Offset? = null
        script.strokes.forEachIndexed { index, ink2 ->
            val local = reveal[index].toFloat()
            if (local <= 0f) return@forEachIndexed // not yet written: not a hairline
            val path = ink2.toPath(scale, ox, oy)
            // Fully revealed strokes skip path measuring.
            if (local >= 1f) {
                drawPath(path, ink, style = stroke)
                return@forEachIndexed
            }
            val measure = PathMeasure().apply { setPath(path, false) }
            val written = Path()
            // Example: a path length of 300 at fraction 0.4 draws the first 120 px, and the tip
            // sits at 120.
            measure.getSegment(0f, measure.length * local, written, true)
            drawPath(written, ink, style = stroke)
            penTip = measure.getPosition(measure.length * local)
        }
        // Unspecified positions are filtered out before drawing the glow.
        penTip?.takeIf { it.isSpecified }?.let { tip ->
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(lamp.copy(alpha = 0.55f), Color.Transparent),
                    radius = stroke.width * 3f,
                    center = tip,
                ),
                radius = stroke.width * 3f,
                center = tip,
            )
            // A solid dot sits over the soft radial glow at the same centre.
            drawCircle(lamp, radius = stroke.width * 0.75f, center = tip)
        }
    }
}

// Turns a stroke of move/line/cubic commands into a path, scaled and offset.
private fun HelloOpening.Stroke.toPath(scale: Float, ox: Float, oy: Float): Path =
    Path().apply {
        // Every point gets the same scale and offset that the canvas computed, so the strokes line
        // up with the view box fit.
        for (c in commands) when (c) {
            is HelloOpening.Command.Move -> moveTo(c.x * scale + ox, c.y * scale + oy)
            is HelloOpening.Command.Line -> lineTo(c.x * scale + ox, c.y * scale + oy)
            is HelloOpening.Command.Cubic -> cubicTo(
                c.x1 * scale + ox, c.y1 * scale + oy,
                c.x2 * scale + ox, c.y2 * scale + oy,
                c.x * scale + ox, c.y * scale + oy,
            )
        }
    }

@Composable
private fun LanguageWheel(
    modifier: Modifier,
    greetings: List<GreetingWall.Greeting>,
    state: LazyListState,
    centred: Int,
    still: Boolean,
    onTap: (Int) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Rows are sized from the 26sp text plus 22dp, so they grow with the font scale.
    val rowHeight = with(LocalDensity.current) { 26.sp.toDp() } + 22.dp
    val offeredLabel = stringResource(R.string.greet_offered)
    BoxWithConstraints(modifier) {
        // Content padding centres the first/last row; clamped at 0.dp.
        val verticalPad = ((maxHeight - rowHeight) / 2).coerceAtLeast(0.dp)

        // Fixed rounded band marking the centred row.
        Box(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.dp)
                .fillMaxWidth()
                .height(rowHeight)
                .background(
                    scheme.surfaceVariant.copy(alpha = 0.6f),
                    RoundedCornerShape(16.dp),
                ),
        )
        // Snapping to the centre makes each fling settle with one row in the band, and
        // centredIndex then reports that row.
        LazyColumn(
            state = state,
            modifier = Modifier.fillMaxSize().selectableGroup(),
            flingBehavior = rememberSnapFlingBehavior(state, SnapPosition.Center),
            contentPadding = PaddingValues(vertical = verticalPad),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Items are keyed by tag, and the lazy list requires keys to be unique, so each
            // greeting needs a distinct tag.
            itemsIndexed(
                greetings,
                key = { _, g -> g.tag },
            ) { i, greeting ->
                val selected = i == centred
                val scale by animateFloatAsState(
                    targetValue = if (selected) 1.08f else 0.92f,
                    animationSpec = when {
                        // Still mode snaps the values. Otherwise the centred row springs a little
                        // faster than the rows it leaves.
                        still -> tween(0)
                        selected -> spring(stiffness = Spring.StiffnessMediumLow)
                        else -> spring(stiffness = Spring.StiffnessLow)
                    },
                    label = "greetScale",
                )
                val alpha by animateFloatAsState(
                    targetValue = if (selected) 1f else 0.55f,
                    animationSpec = if (still) tween(0) else spring(stiffness = Spring.StiffnessMediumLow),
                    label = "greetAlpha",
                )
                // Only the centred row gets a state description, and only when its language is
                // offered, so it is the one announced with the offered label.
                val rowSemantics = Modifier
                    .fillMaxWidth()
                    .height(rowHeight)
                    .clickable(
                        role = Role.RadioButton,
                        onClick = { onTap(i) },
                    )
                    .semantics { if (selected && greeting.offered) stateDescription = offeredLabel }
                // The clickable carries the radio-button role inside the selectable group, and the
                // tap passes the row index up to the screen's tap action.
                Box(rowSemantics, contentAlignment = Alignment.Center) {
                    Text(
                        text = greeting.text,
                        fontSize = 26.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) scheme.onSurface else scheme.onSurfaceVariant,
                        modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha },
                    )
                }
            }
        }
        // Gradient fades at the top and bottom edges of the wheel.
        val surface = scheme.background
        // Drawn over the list so rows fade into the background near the edges; semantics are
        // cleared so the overlay is never announced.
        Canvas(Modifier.fillMaxSize().clearAndSetSemantics { }) {
            // Each fade band covers 26% of the wheel's height.
            val fade = size.height * 0.26f
            drawRect(
                Brush.verticalGradient(listOf(surface, surface.copy(alpha = 0f)), 0f, fade),
                size = size.copy(height = fade),
            )
            drawRect(
                Brush.verticalGradient(
                    listOf(surface.copy(alpha = 0f), surface),
                    size.height - fade,
                    size.height,
                ),
                topLeft = Offset(0f, size.height - fade),
                size = size.copy(height = fade),
            )
        }
    }
}

@Composable
internal fun WheelRow(
    g: GreetingWall.Greeting,
    index: Int,
    settled: Boolean,
    rowHeight: Dp,
    wheel: LazyListState,
    reduceMotion: Boolean,
    offeredStateDescription: String,
    onSettle: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Text direction and row order follow the greeting, not the screen.
    val layout = if (g.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr

    // Each row bends along the wheel, driven off the list's own layout info.
    val row = Modifier
        .fillMaxWidth()
        .height(rowHeight)
        .padding(horizontal = 36.dp)
        .graphicsLayer {
            // The layout info is read in the layer block, so scrolling updates the bend without
            // recomposing the row.
            val layout = wheel.layoutInfo
            val item = layout.visibleItemsInfo.firstOrNull { it.index == index }
            val centre = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
            // Distance from the viewport centre in row heights. For example, a 60 px row whose
            // centre is 60 px below the viewport centre gives 1. A row that is not visible counts
            // as centred.
            val offset = item?.let { (it.offset + it.size / 2f - centre) / it.size.coerceAtLeast(1) } ?: 0f
            val off = kotlin.math.abs(offset).coerceAtMost(3f)
            // At off 1 the scale is 0.9 and the alpha 0.7. At the cap of 3 the scale is 0.7, and
            // the alpha of 0.1 is raised to 0.15.
            val fit = 1f - 0.10f * off

            // A row at the centre is the largest and solid. Rows away from it recede and thin.
            scaleX = fit
            scaleY = fit
            alpha = (1f - off * 0.30f).coerceIn(0.15f, 1f)
            // Tilts up to 30 degrees, in the opposite sign of the offset, unless reduced motion is
            // on.
            if (!reduceMotion) rotationX = -offset.coerceIn(-3f, 3f) * 10f
        }
        .selectable(
            selected = settled,
            role = Role.RadioButton,
            onClick = onSettle,
        )
        .semantics {
            // Offered rows announce the given state description whether or not they are settled.
            if (g.offered) stateDescription = offeredStateDescription
        }

    // Each row carries its own direction.
    CompositionLocalProvider(LocalLayoutDirection provides layout) {
        Row(row, Arrangement.Center, Alignment.CenterVertically) {
            // Offered languages get the same small dot as the badge above the wheel.
            if (g.offered) {
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(6.dp)
                        .background(Color(0xFF3F7F7A), CircleShape),
                )
            }
            Text(
                text = g.endonym.inLanguage(g.tag),
                color = if (settled) colors.onBackground else colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontWeight = if (settled) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = FontFamily.Serif,
                    fontSize = AppType.titleLarge,
                    textDirection = if (g.rightToLeft) TextDirection.Rtl else TextDirection.Ltr,
                ),
            )
        }
    }
}

/** Airmail envelope-edge border of alternating slanted stripes, hidden from accessibility. */
@Composable
private fun AirmailEdge(modifier: Modifier) {
    val stripeA = Color(0xFFB23A32)
    val stripeB = Color(0xFF2D4E7E)
    Canvas(modifier.clearAndSetSemantics {}) {
        // A near-opaque white base shows through the gaps between stripes.
        drawRect(Color.White.copy(alpha = 0.92f))
        val band = size.height
        // Each stripe is 3.2 times the band height. A 5 px edge gives 16 px stripes, spaced 32 px
        // apart.
        val stripe = band * 3.2f
        // Starting one band left of zero lets the first slant cover the left edge.
        var x = -band
        var i = 0
        while (x < size.width + band) {
            // A parallelogram that rises one band to the right, so each stripe slants at 45
            // degrees.
            val path =
                Path().apply {
                    moveTo(x, band)
                    lineTo(x + band, 0f)
                    lineTo(x + band + stripe, 0f)
                    lineTo(x + stripe, band)
                    close()
                }
            // Stripes alternate between the two colours, with one stripe width of white between
            // them.
            drawPath(path, if (i % 2 == 0) stripeA else stripeB)
            x += 2 * stripe
            i++
        }
    }
}
