/*
 * Draws the launch cover with an optional first-run intro, and reports when the cover is gone.
 * LaunchOverlay keeps a phase. With the intro it starts in INTRO, and finishing the intro
 * (last-page button or Skip) marks it seen and switches to EXIT. The 300 ms fade that follows ends
 * by calling onFinished. Without the intro it calls onFinished at once. FirstRunIntroScreen hosts
 * the same IntroLayout as its own screen. IntroPages shows one IntroArt canvas per INTRO_PAGES
 * entry, drawn from a shared time value that loops 0..1 every 6 s, or holds at 0.35 under reduced
 * motion.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Page order matters: IntroArt picks its drawing by index, so entry 0 gets the bubbles art, entry
 * 1 the cells art and every later entry the wallet art. The list size is also the pager's page
 * count and the number of indicator dots.
 */
private val INTRO_PAGES = listOf(
    IntroPage(R.string.onb_intro_chats_title, R.string.onb_intro_chats_body),
    IntroPage(R.string.onb_intro_cells_title, R.string.onb_intro_cells_body),
    IntroPage(R.string.onb_intro_wallet_title, R.string.onb_intro_wallet_body),
)

/**
 * Outline colors for the cell nodes in cellsArt, picked by spoke index modulo the list size, so
 * with four colors spokes 4 and 5 reuse the first two.
 */
val CELL_STROKES: List<Color> = listOf(
    Color(0xFF65D9FF),
    Color(0xFF86B6FF),
    Color(0xFFBAD9FF),
    Color(0xFF4F9FFF),
)

/**
 * Launch cover with the optional first-run intro. [onFinished] runs once the
 * cover has faded out, or right away when there is no intro to show.
 */
@Composable
fun LaunchOverlay(
    showIntro: Boolean,
    fromLauncher: Boolean,
    onFinished: () -> Unit,
) {
    val appContext = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    // Read once per context through remember, so turning battery saver on or off while the cover
    // is up is not picked up. A missing PowerManager counts as not saving.
    val powerSaving = remember(appContext) {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.isPowerSaveMode == true
    }
    // Derived from reduced motion, power saving and launch source. It sets sceneT's start value,
    // whether the wordmark is composed, and the intro fade length (200 ms instead of 600 ms).
    val still = PigeonLaunch.still(reducedMotion, powerSaving, fromLauncher)
    val scope = rememberCoroutineScope()
    val colors = rememberLaunchArtColors()

    var sceneReady by remember { mutableStateOf(false) }
    var skipped by remember { mutableStateOf(false) }
    var sceneT by remember { mutableFloatStateOf(if (still) 2.6f else 0f) }

    // INTRO while the pages are up, EXIT once the cover is fading out. Starting in EXIT when there
    // is no intro means the fade target is 0 from the first frame.
    var phase by remember {
        mutableStateOf(if (showIntro) LaunchPhase.INTRO else LaunchPhase.EXIT)
    }
    // Length of the cover fade-out in milliseconds, read by the fade animation below.
    var fadeMs by remember { mutableIntStateOf(300) }

    val pagerState = rememberPagerState(pageCount = { INTRO_PAGES.size })

    // The warm-up is bounded; the scene counts as ready either way.
    LaunchedEffect(Unit) {
        // A warm-up still running after 3000 ms is cancelled and its result ignored.
        withTimeoutOrNull(3000L) {
            PigeonLaunchArt.warmUp(appContext)
        }
        sceneReady = true
    }

    // Without an intro there is nothing to show.
    LaunchedEffect(Unit) {
        // Needed because the fade below never animates in this case. animateFloatAsState starts at
        // its first target, which is already 0 when phase begins in EXIT, so its finishedListener
        // would not fire.
        if (!showIntro) onFinished()
    }

    // Mark the intro seen, then fade the cover out.
    fun finishIntro() {
        LaunchIntro.markSeen(appContext)
        // markSeen runs before the phase change, so the intro is recorded before the fade that
        // leads to onFinished begins.
        phase = LaunchPhase.EXIT
    }

    // Alpha for the whole cover. With the intro, phase goes from INTRO to EXIT, the value animates
    // from 1 to 0 over fadeMs (300 ms), and the listener receives 0f and calls onFinished.
    val fade by animateFloatAsState(
        targetValue = if (phase == LaunchPhase.EXIT) 0f else 1f,
        animationSpec = tween(fadeMs),
        label = "launch-fade",
        finishedListener = { if (it == 0f) onFinished() },
    )
    // Stays true during EXIT, so the intro fades out together with the cover instead of vanishing
    // before it.
    val introVisible = showIntro && phase != LaunchPhase.SCENE
    // The first target is used as the start value, so in this overlay the intro shows at full
    // strength from the first frame when showIntro is set. Only later target changes animate.
    val introT by animateFloatAsState(
        targetValue = if (introVisible) 1f else 0f,
        animationSpec = tween(if (still) 200 else 600, easing = FastOutSlowInEasing),
        label = "launch-intro",
    )

    // Back skips the scene, then steps back through the pages; inert during exit.
    BackHandler(enabled = phase != LaunchPhase.EXIT) {
        if (phase == LaunchPhase.SCENE) {
            skipped = true
        } else if (pagerState.currentPage > 0) {
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
        }
    }

    // The alpha layer sits above the background modifier, so the background fades together with
    // the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = fade }
            .background(colors.background)
            // No ripple; taps never reach the content underneath and skip the scene.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Outside the scene phase a tap on the cover does nothing.
                if (phase == LaunchPhase.SCENE) skipped = true
            },
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // In still mode there is no live wordmark.
            if (!still) {
                PigeonLaunch.wordmark(sceneT)
            }
            stringResource(R.string.brand_name)

            if (introVisible) {
                IntroLayout(
                    pagerState = pagerState,
                    reducedMotion = reducedMotion,
                    introT = introT,
                    onComplete = ::finishIntro,
                )
            }
        }
    }
}

/**
 * Shared by the launch overlay and FirstRunIntroScreen. As introT goes from 0 to 1, the logo and
 * Skip fade in linearly with it, while the pages wait until introT passes 0.35.
 */
@Composable
private fun BoxScope.IntroLayout(
    pagerState: PagerState,
    reducedMotion: Boolean,
    introT: Float,
    onComplete: () -> Unit,
) {
    // Logo top-center, pager below it.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The logo sits 20 dp below the status bar inset, and the pages start 12 dp under the 72 dp
    // logo, so the two never overlap.
    val topPad = 20.dp + statusTop
    val logoSize = 72.dp

    // clearAndSetSemantics with an empty block removes the logo from the accessibility tree, so
    // screen readers go straight to Skip and the pages.
    BrandLogo(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = topPad)
            .size(logoSize)
            .graphicsLayer { alpha = introT }
            .clearAndSetSemantics { },
    )

    // Pages settle up from below as they fade in, after the logo.
    IntroPages(
        pagerState = pagerState,
        reducedMotion = reducedMotion,
        modifier = Modifier
            .fillMaxSize()
            .padding(top = topPad + logoSize + 12.dp)
            .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
            .graphicsLayer {
                // Maps introT 0.35..1 onto alpha 0..1. For example, introT 0.675 gives 0.325 /
                // 0.65 = 0.5, and anything below 0.35 clamps to 0.
                alpha = ((introT - 0.35f) / 0.65f).coerceIn(0f, 1f)
                // Offset in pixels, from 60 at introT 0 down to 0 at 1; at introT 0.5 the pages
                // sit 30 px low.
                translationY = (1f - introT) * 60f
            },
        onComplete = onComplete,
    )

    // Skip is always available during intro; top-end, above the pager.
    TextButton(
        onClick = onComplete,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = statusTop + 8.dp, end = 12.dp)
            .graphicsLayer { alpha = introT },
    ) {
        // Calls the same callback as the last-page button, so Skip finishes the intro exactly as
        // completing it does.
        Text(stringResource(R.string.launch_skip))
    }
}

/**
 * Pager, page dots and the Next/Get started button stacked in one column. All pages share one time
 * value, so their art animates in step.
 */
@Composable
private fun IntroPages(
    pagerState: PagerState,
    reducedMotion: Boolean,
    modifier: Modifier,
    onComplete: () -> Unit,
) {
    // Scope for the page-turn coroutines started from the button.
    val scope = rememberCoroutineScope()
    val transition = rememberInfiniteTransition(label = "intro-art")
    // Reduced motion holds the art on a single frame.
    val time = if (reducedMotion) {
        // At 0.35 the cells art shows spokes 0 to 2 fully drawn and spoke 3 just starting
        // (revealed = 0.4375 × 7 ≈ 3.06).
        0.35f
    } else {
        // One cycle of time lasts 6000 ms and restarts at 0, so an art that multiplies time by k
        // repeats k times per cycle.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
            label = "intro-art-time",
        ).value
    }
    // Arguments are 1-based: on the second page this formats with 2 and 3.
    val pageOfText = stringResource(
        R.string.onb_intro_page_of,
        pagerState.currentPage + 1,
        INTRO_PAGES.size,
    )
    Column(modifier = modifier.padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) { page ->
            // Parallax/scale on offset from center.
            val pageOffset = pagerState.currentPage - page + pagerState.currentPageOffsetFraction
            // pageOffset is 0 for the settled current page. The next page reads -1 and the
            // previous one +1, with values in between while swiping.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Compact heights get smaller art and a scrolling column.
                val compact = maxHeight < 380.dp
                val heightCap = if (compact) 140.dp else 220.dp
                // Example: at 300 dp of height the page is compact and the art is min(140, 135) =
                // 135 dp. At 600 dp it is min(220, 300) = 220 dp.
                val artHeight = minOf(heightCap, maxHeight * if (compact) 0.45f else 0.5f)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (compact) Modifier.verticalScroll(rememberScrollState())
                            else Modifier,
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The art is a square of side artHeight. A neighbour at pageOffset -1 is
                    // shifted by 55 % of its width, drawn at alpha 0.1 and scaled to 0.88.
                    Box(
                        modifier = Modifier
                            .size(artHeight)
                            .graphicsLayer {
                                translationX = size.width * pageOffset * 0.55f
                                alpha = (1f - abs(pageOffset) * 0.9f).coerceIn(0f, 1f)
                                val scale = 1f - abs(pageOffset) * 0.12f
                                scaleX = scale
                                scaleY = scale
                            },
                    ) {
                        IntroArt(
                            page = page,
                            time = time,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    Spacer(Modifier.height(28.dp))
                    // page is always in range because the pager's count comes from
                    // INTRO_PAGES.size.
                    val p = INTRO_PAGES[page]
                    // The text moves less than the art (0.18 versus 0.55 of its width), which
                    // gives the parallax, and its alpha reaches 0 at one page away.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 420.dp)
                            .graphicsLayer {
                                translationX = size.width * pageOffset * 0.18f
                                alpha = (1f - abs(pageOffset)).coerceIn(0f, 1f)
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(p.title),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = AppType.headlineSmall,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = stringResource(p.body),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.bodyMedium,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp,
                        )
                    }
                }
            }
        }

        // Page indicators; the row carries the "page x of y" description.
        Row(
            modifier = Modifier
                .padding(vertical = 18.dp)
                .semantics(mergeDescendants = false) {
                    // The dots themselves carry no semantics, so this description is what a screen
                    // reader announces for the row.
                    contentDescription = pageOfText
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fractional position across pages, for example 0.5 when halfway from the first page
            // to the second.
            val progress = pagerState.currentPage + pagerState.currentPageOffsetFraction
            INTRO_PAGES.indices.forEach { i ->
                val selectedFraction = (1f - abs(progress - i)).coerceIn(0f, 1f)
                // Width grows from 8 dp to 26 dp and alpha from 0.3 to 1 with selectedFraction. At
                // progress 0.5 the first two dots are each 17 dp wide at alpha 0.65, and the third
                // is at its minimum.
                Box(
                    modifier = Modifier
                        .size(width = (18f * selectedFraction + 8f).dp, height = 8.dp)
                        .clip(CircleShape)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(
                                alpha = selectedFraction * 0.7f + 0.3f,
                            ),
                        ),
                )
            }
        }

        // The primary button moves to the next page, or finishes on the last one.
        val lastPage = pagerState.currentPage == INTRO_PAGES.lastIndex
        // lastPage is read at composition. On the last page the button calls onComplete; otherwise
        // it moves one page forward, jumping without animation under reduced motion.
        Button(
            onClick = {
                if (lastPage) {
                    onComplete()
                } else {
                    scope.launch {
                        if (reducedMotion) {
                            pagerState.scrollToPage(pagerState.currentPage + 1)
                        } else {
                            pagerState.animateScrollToPage(pagerState.currentPage + 1)
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .height(52.dp)
                .padding(bottom = 0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) {
            // Crossfades the label between Next and Get started whenever lastPage flips, in either
            // direction.
            AnimatedContent(
                targetState = lastPage,
                transitionSpec = {
                    fadeIn(tween(200)) togetherWith fadeOut(tween(150))
                },
                label = "intro-button",
            ) { last ->
                Text(
                    if (last) stringResource(R.string.onb_intro_get_started)
                    else stringResource(R.string.launch_next),
                )
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * First-run intro as a full screen. [preview] shows the flow without marking
 * the intro seen.
 */
@Composable
fun FirstRunIntroScreen(preview: Boolean = false, onDone: () -> Unit) {
    val appContext = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(pageCount = { INTRO_PAGES.size })
    // Fade in once on entry.
    var entered by remember { mutableStateOf(false) }
    // Flipping entered after the first composition gives animateFloatAsState a real change from 0
    // to 1, so this screen fades in, unlike the overlay.
    LaunchedEffect(Unit) { entered = true }
    val introT by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(
            if (reducedMotion) 200 else 600,
            easing = FastOutSlowInEasing,
        ),
        label = "flow-intro",
    )
    // Back steps to the previous page.
    BackHandler {
        // Always enabled here, so Back on the first page is consumed and does not leave the
        // screen. onDone is reached only through Skip or Get started.
        if (pagerState.currentPage > 0) {
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
        }
    }

    // Preview leaves the intro state untouched.
    fun finish() {
        // Outside preview this also clears LaunchIntro.deferred. onDone runs whether or not the
        // state was written.
        if (!preview) {
            LaunchIntro.markSeen(appContext)
            LaunchIntro.deferred = false
        }
        onDone()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(rememberLaunchArtColors().background),
    ) {
        IntroLayout(
            pagerState = pagerState,
            reducedMotion = reducedMotion,
            introT = introT,
            onComplete = ::finish,
        )
    }
}

/**
 * Builds a closed hexagon whose vertices lie on a circle of the given radius, 60 degrees apart,
 * starting at rotationDeg. Because y grows downward, the default -90 puts the first vertex
 * straight above the center, so the hexagon is pointy-topped. For center (0,0) and radius 10 the
 * first vertices are (0,-10), then (8.66,-5).
 */
fun hexPath(center: Offset, radius: Float, rotationDeg: Float = -90f): Path {
    val path = Path()
    for (i in 0 until 6) {
        val angle = ((i * 60f + rotationDeg) * PI.toFloat() / 180f).toDouble()
        val x = center.x + cos(angle).toFloat() * radius
        val y = center.y + sin(angle).toFloat() * radius
        val point = Offset(x, y)
        if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
    }
    path.close()
    return path
}

/**
 * Strings are resolved before the Canvas because its draw block is not composable. The wallet
 * labels are passed down as plain text and laid out with textMeasurer during drawing.
 */
@Composable
private fun IntroArt(page: Int, time: Float, modifier: Modifier) {
    val textMeasurer = rememberTextMeasurer()
    val networkLabel = stringResource(R.string.onb_wallet_art_test_network)
    val noValueLabel = stringResource(R.string.onb_wallet_art_no_value)
    Canvas(modifier = modifier) {
        // s is the shorter side, so every drawing, scaled in fractions of s, fits a square inside
        // the canvas.
        val s = size.minDimension
        val c = center
        // Soft halo behind the art.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(MidnightPalette.glow.copy(alpha = 0.22f), Color.Transparent),
                center = c,
                radius = s * 0.5f,
            ),
            radius = s * 0.5f,
            center = c,
        )
        // Any page index beyond 1 draws the wallet art.
        when (page) {
            0 -> bubblesArt(s, c, time)
            1 -> cellsArt(s, c, time)
            else -> walletArt(s, c, time, textMeasurer, networkLabel, noValueLabel)
        }
    }
}

/**
 * All sizes are fractions of s. The phones are symmetric about the center: the left one's left
 * edge is at c.x - 0.40 s and the right one's right edge at c.x + 0.40 s.
 */
private fun DrawScope.bubblesArt(s: Float, c: Offset, time: Float) {
    // Two phones; message bubbles travel from the left one to the right one.
    val w = s * 0.18f
    val h = s * 0.34f
    val gap = s * 0.40f
    val srcTopLeft = Offset(c.x - gap, c.y - h / 2f)
    val dstTopLeft = Offset(c.x + gap - w, c.y - h / 2f)
    listOf(srcTopLeft, dstTopLeft).forEach { topLeft ->
        drawRoundRect(
            color = MidnightPalette.deep,
            topLeft = topLeft,
            size = Size(w, h),
            cornerRadius = CornerRadius(w * 0.25f),
        )
        drawRoundRect(
            color = MidnightPalette.ice.copy(alpha = 0.7f),
            topLeft = topLeft,
            size = Size(w, h),
            cornerRadius = CornerRadius(w * 0.25f),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
    // Bubbles travel from the right edge of the left phone to the left edge of the right phone.
    val from = Offset(srcTopLeft.x + w, c.y)
    val to = Offset(dstTopLeft.x, c.y)
    for (i in 0 until 3) {
        // time covers 0..1 once per cycle, so each bubble crosses twice per cycle, and the three
        // are a third of a crossing apart. For example, time 0.1 gives t values of 0.2, 0.53 and
        // 0.87.
        val t = (2f * time + i / 3f) % 1f
        val x = lerp(from.x, to.x, t)
        // arc is 0 at both ends and 1 midway, lifting a bubble by up to 0.16 s. The (i - 1) term
        // spreads the three paths 0.03 s apart vertically.
        val arc = sin(PI.toFloat() * t)
        val y = c.y - arc * s * 0.16f + (i - 1) * s * 0.03f
        // Past the midpoint a bubble counts as delivered.
        val delivered = t > 0.5f
        val bubbleW = 0.15f * s
        val bubbleH = s * 0.09f
        // Bubbles fade in and out at the phones and are fully opaque while arc is at least about
        // 0.71, that is roughly for t between 0.25 and 0.75.
        val alpha = (arc * 1.4f).coerceIn(0f, 1f)
        val bubbleTint = if (delivered) MidnightPalette.glow else MidnightPalette.ice
        drawRoundRect(
            color = bubbleTint.copy(alpha = alpha),
            topLeft = Offset(x - bubbleW / 2f, y - bubbleH / 2f),
            size = Size(bubbleW, bubbleH),
            cornerRadius = CornerRadius(bubbleH / 2f),
        )
        if (delivered) {
            drawCircle(
                color = MidnightPalette.night.copy(alpha = alpha),
                radius = bubbleH * 0.18f,
                center = Offset(x, y),
            )
        }
    }
    // Pulsing shield badge with a padlock in the middle.
    val pulse = sin(time * 2f * PI.toFloat() * 3) * 0.5f + 0.5f
    val r = s * 0.11f
    // pulse runs from 0 to 1 three times per cycle. The halo's radius swings between 1.5 r and 1.7
    // r, and its alpha between 0.15 and 0.3.
    drawCircle(MidnightPalette.live.copy(alpha = pulse * 0.15f + 0.15f), radius = r * (pulse * 0.2f + 1.5f), center = c)
    drawCircle(MidnightPalette.night, radius = r, center = c)
    drawCircle(MidnightPalette.live, radius = r, center = c, style = Stroke(width = 2.dp.toPx()))
    // Padlock body: 0.9 r wide and 0.65 r tall, with its top just above the center.
    drawRoundRect(MidnightPalette.live, Offset(c.x - r * 0.45f, c.y - r * 0.05f), Size(r * 0.9f, 0.65f * r), CornerRadius(r * 0.12f))
    // The shackle is the upper half of a 0.6 r by 0.85 r oval. Starting at 180 degrees and
    // sweeping 180 clockwise passes through the top.
    drawArc(
        color = MidnightPalette.live,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(c.x - r * 0.3f, c.y - r * 0.5f),
        size = Size(r * 0.6f, 0.85f * r),
        style = Stroke(width = 2.5f.dp.toPx()),
    )
}

/**
 * Six spokes run from the center to nodes on a ring of radius 0.33 s. They use the same angles as
 * hexPath's vertices, so the first spoke points straight up and the rest follow clockwise.
 */
private fun DrawScope.cellsArt(s: Float, c: Offset, time: Float) {
    val ring = 0.33f * s
    val spokes = List(6) { i ->
        val a = ((i * 60f + -90f) * PI.toFloat() / 180f).toDouble()
        Offset(c.x + cos(a).toFloat() * ring, c.y + sin(a).toFloat() * ring)
    }
    // Spokes draw sequentially, then everything fades out at the end of the loop.
    val revealed = (1.25f * time).coerceAtMost(1f) * 7f
    // revealed climbs from 0 to 7 by time 0.8 and then holds. The last spoke (i = 5) is complete
    // once revealed reaches 6, at time ≈ 0.69. Example: time 0.2 gives 1.75, so spoke 0 is full,
    // spoke 1 is at 0.75 and the rest are hidden. fadeOut drops linearly from 1 at time 0.92 to 0
    // at time 1, giving 0.5 at time 0.96.
    val fadeOut = if (time > 0.92f) 1f - (time - 0.92f) / 0.08f else 1f
    spokes.forEachIndexed { i, pos ->
        val reveal = (revealed - i).coerceIn(0f, 1f) * fadeOut
        // A spoke with no reveal draws nothing, not even its node.
        if (reveal <= 0f) return@forEachIndexed
        drawLine(
            color = MidnightPalette.glow.copy(alpha = reveal * 0.6f),
            start = c, end = Offset(lerp(c.x, pos.x, reveal), lerp(c.y, pos.y, reveal)),
            strokeWidth = 2.dp.toPx(),
        )
        // Pulses run only on fully grown spokes. Each travels from the center to its node three
        // times per cycle, offset by 0.17 of a trip per spoke.
        if (reveal >= 1f) {
            // Traffic pulse along the settled spoke.
            val t = (3f * time + 0.17f * i) % 1f
            val px = lerp(c.x, pos.x, t)
            val py = lerp(c.y, pos.y, t)
            drawCircle(MidnightPalette.glow.copy(alpha = fadeOut * 0.35f), radius = 5.dp.toPx(), center = Offset(px, py))
            drawCircle(Color.White.copy(alpha = fadeOut * 0.9f), radius = 2.5f.dp.toPx(), center = Offset(px, py))
        }
        // Cell node.
        val grow = 0.075f * s * (reveal * 0.4f + 0.6f)
        // Node radius grows from 0.045 s to 0.075 s as reveal goes from 0 to 1, and both fill and
        // outline fade in with reveal.
        drawPath(hexPath(pos, grow), color = Color(0xFF12354B).copy(alpha = reveal))
        drawPath(
            hexPath(pos, grow),
            color = CELL_STROKES[i % CELL_STROKES.size].copy(alpha = reveal),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
    // Center hub: always drawn.
    val hub = s * 0.11f
    // Outer guide ring at 1.35 times the hub radius, drawn first; the filled hub and its outline
    // follow.
    drawPath(hexPath(c, hub * 1.35f), color = MidnightPalette.glow.copy(alpha = 0.25f), style = Stroke(width = 1.5f.dp.toPx()))
    drawPath(hexPath(c, hub), color = Color(0xFF12354B))
    drawPath(hexPath(c, hub), color = Color(0xFF65D9FF), style = Stroke(width = 2.5f.dp.toPx()))
}

/**
 * Draws a floating card with a passing shimmer, a chip, the two given labels and three bobbing
 * circles. All geometry is in fractions of s or of the card's own size.
 */
private fun DrawScope.walletArt(
    s: Float,
    c: Offset,
    time: Float,
    textMeasurer: TextMeasurer,
    networkLabel: String,
    noValueLabel: String,
) {
    val cardW = s * 0.82f
    val cardH = s * 0.52f
    // phase runs from 0 to 2 per cycle, so the card bobs twice, by up to 0.015 s up and down.
    val phase = time * 2f
    val cardTop = c.y - cardH / 2f + sin(phase * PI.toFloat()) * s * 0.015f
    val cardTopLeft = Offset(c.x - cardW / 2f, cardTop)
    val corner = CornerRadius(0.06f * s)
    // Gradient card.
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(MidnightPalette.indigo, MidnightPalette.deep, Color(0xFF12354B)),
            start = cardTopLeft, end = Offset(cardTopLeft.x + cardW, cardTopLeft.y + cardH),
        ),
        topLeft = cardTopLeft, size = Size(cardW, cardH), cornerRadius = corner,
    )
    // Shimmer band.
    val band = cardTopLeft.x + (time * 1.6f % 1.6f - 0.3f) * cardW
    // The band's center slides from 0.3 card widths left of the card to 0.3 right of it (time ×
    // 1.6 - 0.3, running from -0.3 to 1.3), crossing the card's middle at time 0.5. It is drawn
    // with the card's own rounded rectangle, so only the part over the card shows.
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(Color.Transparent, Color.White.copy(alpha = 0.16f), Color.Transparent),
            start = Offset(band - cardW * 0.2f, cardTopLeft.y),
            end = Offset(band + cardW * 0.2f, cardTopLeft.y + cardH),
        ),
        topLeft = cardTopLeft, size = Size(cardW, cardH), cornerRadius = corner,
    )
    drawRoundRect(
        color = MidnightPalette.ice.copy(alpha = 0.55f),
        topLeft = cardTopLeft, size = Size(cardW, cardH), cornerRadius = corner,
        style = Stroke(width = 1.5f.dp.toPx()),
    )
    // Chip and the two labels.
    val labelX = cardTopLeft.x + cardW * 0.08f
    // Chip and both labels share a left inset of 8 % of the card width. The chip spans 22 % to 42
    // % of the card height, and the labels start at 58 % and 75 %.
    drawRoundRect(
        Color(0xFFBAD9FF).copy(alpha = 0.75f),
        Offset(labelX, cardTopLeft.y + 0.22f * cardH),
        Size(0.14f * cardW, 0.2f * cardH),
        CornerRadius(4.dp.toPx()),
    )
    // The label is measured and laid out with textMeasurer during the draw, at the fixed offset
    // above.
    drawText(
        textMeasurer, networkLabel,
        topLeft = Offset(labelX, cardTopLeft.y + 0.58f * cardH),
        style = TextStyle(color = MidnightPalette.ice, fontSize = ArtText.size(11f), fontWeight = FontWeight.Bold, letterSpacing = 2.sp),
    )
    drawText(
        textMeasurer, noValueLabel,
        topLeft = Offset(labelX, cardTopLeft.y + 0.75f * cardH),
        style = TextStyle(color = MidnightPalette.ice.copy(alpha = 0.7f), fontSize = ArtText.size(10f)),
    )
    // Bobbing sigils along the top right of the card.
    for (i in 0 until 3) {
        // Same two bobs per cycle as the card, each circle a third of a bob behind the previous
        // one, with an amplitude of 0.02 s.
        val bob = sin((phase + i / 3f) * 2f * PI.toFloat()) * s * 0.02f
        // Centers sit at 62 %, 75 % and 88 % of the card width and 30 % of its height. With r =
        // 0.05 s, the rightmost edge is at about 0.77 s from the card's left edge, inside a card
        // 0.82 s wide.
        val sigil = Offset(cardTopLeft.x + (i * 0.13f + 0.62f) * cardW, cardTopLeft.y + cardH * 0.3f + bob)
        val r = s * 0.05f
        drawCircle(Color(0xFF4F9FFF), radius = r, center = sigil)
        drawCircle(Color.White.copy(alpha = 0.7f), radius = r, center = sigil, style = Stroke(width = 1.5f.dp.toPx()))
        drawCircle(Color.White.copy(alpha = 0.85f), radius = s * 0.012f, center = sigil)
    }
}
