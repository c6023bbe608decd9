/*
 * Draws the entry ring for the Cher Ami guide and the full-screen paged guide it opens. The ring
 * loads the guide store and companion content. It compares the stored seen version with the
 * version derived from the current content, and shows a thick gold sweep border while the guide is
 * newer. Tapping opens CherAmiGuideDialog, which marks that version seen as soon as it launches
 * and pages through the companion's cards. The dialog hands control back through callbacks, and
 * the ring uses them to close the guide and open the chat, settings or personal-AI dialog instead.
 * GuideArt draws each card's animated picture and freezes it when the card is off the current page
 * or motion is reduced.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.cherami.CherAmiRules
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.BrandLogo
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.SealColors
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.ProtectDialogWindow
import com.renvotro.midnightmessenger.ui.rememberDriftingHeaderBrush
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.launch

/**
 * Cher Ami's guide ring. Tapping it opens the guide; a gold sweep ring marks
 * guide content that has not been seen yet.
 */
@Composable
fun CherAmiGuideRing() {
    val context = LocalContext.current
    // Keyed on Unit, so both loads run once when the ring enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        CherAmiGuideStore.load(context)
        CherAmiCompanion.load(context)
    }
    // Collected from the same store that CherAmiGuideDialog writes through markSeen, so whether
    // the ring shows as new depends on what that call publishes here.
    val seenVersion by CherAmiGuideStore.seenVersion.collectAsState()
    // Until the seen version is known, nothing counts as new.
    val latestVersion = remember { CherAmiRules.guideVersion(CherAmiCompanion.content(context)) }
    // Example: a stored seen version of 3 against a latest of 4 gives unseen = true, while equal
    // values give false. latestVersion is computed once inside remember, so content read later in
    // this composition does not move it.
    val unseen = (seenVersion ?: latestVersion) < latestVersion

    // Saved across configuration changes, so an open guide or chat survives rotation; the settings
    // and personal-AI flags below use plain remember and come back closed.
    var guideOpen by rememberSaveable { mutableStateOf(false) }
    // A non-null value means the chat dialog is open, seeded with this starter text; null means it
    // is closed.
    var chatText by rememberSaveable { mutableStateOf<String?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var personalAiOpen by remember { mutableStateOf(false) }

    // The colour list repeats goldTop at both ends so the sweep meets itself with no visible seam
    // where it wraps round the circle.
    val ringBrush =
        if (unseen) {
            Brush.sweepGradient(
                listOf(
                    SealColors.goldTop,
                    SealColors.seal,
                    MidnightPalette.glow,
                    SealColors.goldTop,
                ),
            )
        } else {
            SolidColor(MaterialTheme.colorScheme.outline)
        }
    // The click label always reads as open, while the spoken description switches to the new-guide
    // string whenever unseen is true.
    val open = stringResource(R.string.cami_guide_open)
    val label =
        if (unseen) {
            stringResource(R.string.cami_guide_ring_new)
        } else {
            open
        }

    // Fixed at 70dp so the name below is cut to one ellipsized line instead of widening the ring.
    Column(
        modifier =
            Modifier
                .width(70.dp)
                .clickable(onClickLabel = open) { guideOpen = true }
                .semantics { contentDescription = label },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // A 62dp circle with 4dp padding leaves exactly 54dp inside, the size of the logo; the
            // border thickens from 1.5dp to 3dp while unseen.
            Box(
                modifier =
                    Modifier
                        .size(62.dp)
                        .border(
                            BorderStroke(
                                width = if (unseen) 3.dp else 1.5.dp,
                                brush = ringBrush,
                            ),
                            CircleShape,
                        ).padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                BrandLogo(Modifier.size(54.dp), CircleShape)
            }
            // The question-mark badge is pinned bottom-right and drawn over the ring because it
            // comes later in the same Box.
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd),
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Text(
                    text = "?",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The name turns semibold while the guide is unseen, adding a second cue beside the gold
        // border.
        Text(
            text = stringResource(R.string.cami_name),
            fontSize = AppType.labelMedium,
            fontWeight = if (unseen) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    // Each callback clears guideOpen in the same step as it opens the next dialog, so the guide
    // and its follow-on never show together.
    if (guideOpen) {
        CherAmiGuideDialog(
            onClose = { guideOpen = false },
            onTry = {
                guideOpen = false
                chatText = it
            },
            onTitle = {
                guideOpen = false
                settingsOpen = true
            },
            onPersonalAi = {
                guideOpen = false
                personalAiOpen = true
            },
        )
    }
    // These dialogs sit outside the Column, so they do not affect the ring's layout, and each
    // clears only its own flag when closed.
    chatText?.let { starter -> CherAmiChatDialog(starter, onClose = { chatText = null }) }
    if (settingsOpen) CherAmiSettingsDialog(onClose = { settingsOpen = false })
    if (personalAiOpen) PersonalAiDialog(onClose = { personalAiOpen = false })
}

/**
 * The paged guide. Opening it marks the current guide version as seen, so
 * closing it early still counts as having read it.
 */
@Composable
fun CherAmiGuideDialog(
    onClose: () -> Unit,
    onTry: (String) -> Unit,
    onTitle: () -> Unit,
    onPersonalAi: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Cards are read once when the dialog opens; later content changes do not reach an open guide.
    val cards = remember { CherAmiCompanion.guide(context) }
    // Drives only the check-ins button; a null state counts as check-ins off.
    val savedGear by CherAmiCompanion.state.collectAsState()

    // Declared before the empty-card check, so even a guide with no cards records its version as
    // seen. The version is derived after load, from the same content call the ring uses.
    LaunchedEffect(Unit) {
        CherAmiCompanion.load(context)
        CherAmiGuideStore.markSeen(
            context,
            CherAmiRules.guideVersion(CherAmiCompanion.content(context)),
        )
    }

    if (cards.isEmpty()) {
        // Nothing to show: close right away.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // The page count is a lambda, but cards is fixed by remember, so the count stays constant for
    // the life of the dialog.
    val pagerState = rememberPagerState(pageCount = { cards.size })
    // Drifting header brush as the full-screen backdrop.
    val negotiatingBackdrop = rememberDriftingHeaderBrush(1400f)
    // Turning off platform default width lets the dialog fill the screen so the drifting backdrop
    // reaches every edge; the window uses the app's secure policy.
    val securePolicy = appSecurePolicy()
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                securePolicy = securePolicy,
                usePlatformDefaultWidth = false,
            ),
    ) {
        ProtectDialogWindow()
        Box(Modifier.fillMaxSize().background(negotiatingBackdrop)) {
            // systemBarsPadding keeps the header and footer clear of the system bars while the
            // backdrop behind them still fills the whole screen.
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BrandLogo(Modifier.size(28.dp), CircleShape)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.cami_guide_open),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = "", tint = Color.White)
                    }
                }
                // Progress: one segment per card, gold up to the current one.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Example: with five cards and currentPage 2, segments 0, 1 and 2 are gold and
                    // segments 3 and 4 stay faint.
                    cards.indices.forEach { i ->
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .height(3.dp)
                                    .background(
                                        if (i <= pagerState.currentPage) {
                                            SealColors.goldTop
                                        } else {
                                            Color.White.copy(alpha = 0.25f)
                                        },
                                        RoundedCornerShape(2.dp),
                                    ),
                        )
                    }
                }
                // Weight gives the pager all the height left between the progress row and the
                // footer.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) { page ->
                    val card = cards[page]
                    Column(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Only the current page animates its art; neighbouring pages the pager has
                        // already composed stay in the still pose.
                        GuideArt(card.art, active = pagerState.currentPage == page)
                        Spacer(Modifier.height(28.dp))
                        Text(
                            text = card.title,
                            color = Color.White,
                            fontSize = AppType.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = card.body,
                            color = Color.White.copy(alpha = 0.88f),
                            fontSize = AppType.bodyLarge,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp,
                        )
                        Spacer(Modifier.height(24.dp))
                        // A card with an example shows it in quotes, plus a Try button that passes
                        // the exact example string to onTry, which the ring turns into the chat's
                        // starter text.
                        card.example?.let { example ->
                            Surface(
                                shape = RoundedCornerShape(18.dp),
                                color = Color.White.copy(alpha = 0.12f),
                            ) {
                                Text(
                                    text = "“$example”",
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                    color = SealColors.goldTop,
                                    fontSize = AppType.bodyMedium,
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                            Button(
                                onClick = { onTry(example) },
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor = SealColors.gold,
                                        contentColor = SealColors.shieldBottom,
                                    ),
                            ) {
                                Text(stringResource(R.string.cami_guide_try))
                            }
                        }
                        // Action strings other than the three matched here render no button, since
                        // this when has no else branch.
                        card.action?.let { action ->
                            when (action) {
                                "checkins" -> {
                                    // The button is disabled while check-ins are on, so from this
                                    // card it can only be pressed while they are off; its label
                                    // then switches to the on string. toggleCheckIns runs in the
                                    // dialog's coroutine scope.
                                    val checkInsOn = savedGear?.checkIns == true
                                    Button(
                                        onClick = { scope.launch { toggleCheckIns(context) } },
                                        enabled = !checkInsOn,
                                        colors =
                                            ButtonDefaults.buttonColors(
                                                containerColor = SealColors.gold,
                                                contentColor = SealColors.shieldBottom,
                                                disabledContainerColor = Color.White.copy(alpha = 0.15f),
                                                disabledContentColor = Color.White,
                                            ),
                                    ) {
                                        Text(
                                            stringResource(
                                                if (checkInsOn) {
                                                    R.string.cami_guide_check_ins_on
                                                } else {
                                                    R.string.cami_guide_check_ins
                                                },
                                            ),
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                                "title" -> {
                                    // The ring's onTitle closes the guide and opens the settings
                                    // dialog.
                                    Button(
                                        onClick = onTitle,
                                        colors =
                                            ButtonDefaults.buttonColors(
                                                containerColor = SealColors.gold,
                                                contentColor = SealColors.shieldBottom,
                                            ),
                                    ) {
                                        Text(stringResource(R.string.cami_guide_open_title))
                                    }
                                }
                                "personalai" -> {
                                    // The ring's onPersonalAi closes the guide and opens
                                    // PersonalAiDialog.
                                    Button(
                                        onClick = onPersonalAi,
                                        colors =
                                            ButtonDefaults.buttonColors(
                                                containerColor = SealColors.gold,
                                                contentColor = SealColors.shieldBottom,
                                            ),
                                    ) {
                                        Text(stringResource(R.string.cami_guide_open_personal_ai))
                                    }
                                }
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // currentPage is zero-based, so the first of four cards formats the step
                    // string with 1 and 4.
                    Text(
                        text =
                            stringResource(
                                R.string.cami_guide_step,
                                pagerState.currentPage + 1,
                                cards.size,
                            ),
                        modifier = Modifier.weight(1f),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = AppType.bodySmall,
                    )
                    // Next pages forward; on the last card the same button closes the guide.
                    val lastCard = pagerState.currentPage == cards.lastIndex
                    // Example with four cards: Next on index 1 animates to index 2, and on index 3
                    // lastCard is true, so the same tap calls onClose instead.
                    OutlinedButton(
                        onClick = {
                            if (lastCard) {
                                onClose()
                            } else {
                                scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                            }
                        },
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.6f)),
                    ) {
                        Text(
                            stringResource(
                                if (lastCard) {
                                    R.string.cami_guide_done
                                } else {
                                    R.string.cami_guide_next
                                },
                            ),
                            color = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Animated art for one guide card: a halo, orbiting sparkles and a glyph for
 * the card's art kind. It stays still when motion is reduced or the card is
 * not the current page.
 */
@Composable
private fun GuideArt(
    art: String,
    active: Boolean,
) {
    val reducedMotion = rememberReducedMotion()
    val still = reducedMotion || !active
    // t runs linearly from 0 to 1 every 4000ms and then restarts. It drives the sparkle orbit, the
    // glyph bob, the dash scroll and the dove orbit. The still pose fixes it at 0.25.
    val t =
        if (still) {
            0.25f
        } else {
            rememberInfiniteTransition(label = "guide-art")
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart),
                    label = "guide-art-t",
                ).value
        }
    // breathe eases from 0.94 to 1.06 over 1800ms and back again, so one full pulse takes 3600ms;
    // the still pose uses 1 so the glyph keeps its plain size.
    val breathe =
        if (still) {
            1f
        } else {
            rememberInfiniteTransition(label = "guide-breathe")
                .animateFloat(
                    initialValue = 0.94f,
                    targetValue = 1.06f,
                    animationSpec = infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                    label = "guide-breathe-s",
                ).value
        }
    // Any art string not listed here falls back to the default glyph, so the centre is never
    // empty.
    val glyph = when (art) {
        "flight" -> "📜"
        "memory" -> "📌"
        "currency" -> "💱"
        "help" -> "🧭"
        "weather" -> "⛅"
        "book" -> "📚"
        "sun" -> "☀️"
        "sparkle" -> "✨"
        "medal" -> "🎖️"
        "coin" -> "🪙"
        "letter" -> "💌"
        else -> "🕊️"
    }
    // Decorative only: hidden from accessibility services.
    Box(
        modifier = Modifier.size(200.dp).clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val middle = Offset(size.width / 2f, size.height / 2f)
            // In the 200dp box this radius is 100dp, so the inner ring at 0.62 is 62dp and the
            // flight ring at 0.84 is 84dp.
            val radius = size.minDimension / 2f
            // Warm halo and an inner gold ring.
            drawCircle(
                brush =
                    Brush.radialGradient(
                        listOf(SealColors.gold.copy(alpha = 0.35f), Color.Transparent),
                        center = middle,
                        radius = radius,
                    ),
                radius = radius,
                center = middle,
            )
            drawCircle(
                color = SealColors.goldTop.copy(alpha = 0.55f),
                radius = radius * 0.62f,
                center = middle,
                style = Stroke(2.dp.toPx()),
            )
            // Sparkles: even ones orbit one way, odd ones the other.
            for (i in 0 until 14) {
                // Each sparkle starts at i/14 of a turn and moves a quarter turn per cycle, even
                // ones forward and odd ones back. Example: at t = 0.5, sparkle 0 sits at 0.125 of
                // a turn (45 degrees) and sparkle 1 at 1/14 - 0.125 of a turn.
                val angle = (i / 14.0 + (if (i % 2 == 0) 1 else -1) * t * 0.25) * (2 * PI)
                // Distance, alpha and size mix i with fixed integers, so they differ between
                // sparkles but never change over time; i * 37 % 10 groups as (i * 37) % 10.
                // Example for i = 1: 7 gives 0.826 of the radius, 6 gives alpha about 0.68, and
                // the size is 2.5dp. Distance stays between 0.7 and 0.862 of the radius.
                val distance = (i * 37 % 10 * 0.18f / 10f + 0.7f) * radius
                drawCircle(
                    color = Color.White.copy(alpha = i * 13 % 7 * 0.5f / 7f + 0.25f),
                    radius = (i % 3 + 1.5f).dp.toPx(),
                    center =
                        Offset(
                            middle.x + (distance * cos(angle)).toFloat(),
                            middle.y + (distance * sin(angle)).toFloat(),
                        ),
                )
            }
            // The dash pattern repeats every 14dp (6dp on, 8dp off), and its phase grows by 40dp
            // per cycle, so the dashes visibly creep round the ring; in the still pose the phase
            // is a fixed 10dp.
            if (art == "flight") {
                // Dashed outer ring whose dashes scroll with the animation.
                drawCircle(
                    color = Color.White.copy(alpha = 0.5f),
                    radius = radius * 0.84f,
                    center = middle,
                    style =
                        Stroke(
                            width = 2.dp.toPx(),
                            pathEffect =
                                PathEffect.dashPathEffect(
                                    floatArrayOf(6.dp.toPx(), 8.dp.toPx()),
                                    40.dp.toPx() * t,
                                ),
                        ),
                )
            }
        }
        Text(
            glyph,
            modifier =
                Modifier.graphicsLayer {
                    scaleX = breathe
                    scaleY = breathe
                    // The glyph bobs by up to 6dp once per cycle. The still pose pins it at 0
                    // instead of using sin of a quarter turn, which would leave a full 6dp offset.
                    translationY = if (still) 0f else (sin(t * (2 * PI)) * 6.dp.toPx()).toFloat()
                },
            fontSize = AppType.displayLarge,
        )
        if (art == "flight") {
            // A dove circling the glyph, starting at the top.
            val orbitAngle = t * (2 * PI) - PI / 2
            // Subtracting π/2 puts t = 0 at the top, because positive translationY moves down. In
            // the still pose t = 0.25 gives an angle of 0, so the dove rests 84dp to the right.
            Text(
                "🕊️",
                modifier =
                    Modifier.graphicsLayer {
                        // 84dp matches the dashed ring's radius of 0.84 times 100dp, so the dove
                        // travels along that ring.
                        val orbit = 84.dp.toPx().toDouble()
                        translationX = (cos(orbitAngle) * orbit).toFloat()
                        translationY = (orbit * sin(orbitAngle)).toFloat()
                    },
                fontSize = AppType.headlineMedium,
            )
        }
    }
}
