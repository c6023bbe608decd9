/*
 * Draws verification badges as vector marks and lays them out as single marks, as a row, and as a
 * settings section that lists every badge. drawVerificationBadge holds all the geometry, as
 * fractions of the canvas's smaller side; VerificationBadgeMark wraps it in a Canvas with no
 * semantics of its own, so the row and the section supply the accessible text. rememberMyBadges
 * loads the user's verified facts once and derives the held badges from the tier plus those facts.
 * Its two results match the two parameters of VerificationBadgesSection, which lets the user
 * choose an audience for each stated fact through SignalMessaging and re-reads the saved choice
 * after each change.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.passport.FactAudienceChooser
import com.renvotro.midnightmessenger.privacy.CellMoves
import com.renvotro.midnightmessenger.signalpilot.VerificationBadges
import com.renvotro.midnightmessenger.signalpilot.VerifiedFacts
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.SealColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One verification badge, drawn as a mark on a canvas; dimmed when [locked].
 * See [VerificationBadges] for the badges themselves.
 */
@Composable
fun VerificationBadgeMark(
    badge: VerificationBadges,
    size: Dp,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
) {
    // A locked mark is drawn at 40% opacity; an unlocked one at full opacity.
    Canvas(
        modifier.size(size)
            .alpha(if (locked) 0.40f else 1f)
            // The marks are decoration; a row carries one merged description.
            .clearAndSetSemantics { },
    ) {
        drawVerificationBadge(badge)
    }
}

/**
 * Draws one mark scaled to the smaller side of the canvas: a filled disc with a ring,
 * and the badge's own shape inside the ring.
 */
fun DrawScope.drawVerificationBadge(badge: VerificationBadges) {
    // On a 40×30 canvas, side is 30, and because p offsets from the origin, the mark fills the
    // top-left 30×30 square.
    val side = minOf(size.width, size.height)
    // Maps unit coordinates to pixels: with side 30, p(0.5f, 0.5f) is (15, 15).
    fun p(x: Float, y: Float) = Offset(x * side, y * side)
    // The disc's radius is 0.46 of side, and the ring stroke spans 0.36 to 0.40, so the ring sits
    // inside the disc with a margin; with side 100 that is radius 46 against 36–40.
    drawCircle(color = SealColors.verified, radius = side * 0.46f, center = p(0.5f, 0.5f))
    drawCircle(color = SealColors.mark, radius = side * 0.38f, center = p(0.5f, 0.5f), style = Stroke(width = side * 0.04f))
    val m = SealColors.mark
    // The section below passes every VerificationBadges entry through this when, so a new entry
    // needs its own branch here.
    when (badge) {
        VerificationBadges.PHOTO -> {
            // The head of the figure; the path below forms the shoulders.
            drawCircle(color = m, radius = side * 0.11f, center = p(0.5f, 0.41f))
            drawPath(
                path = Path().apply {
                    // The curve rises from (0.29, 0.71) toward y 0.54 and lands at (0.71, 0.71);
                    // close() adds the flat base so the fill forms a dome.
                    moveTo(side * 0.29f, side * 0.71f)
                    cubicTo(side * 0.31f, side * 0.54f, side * 0.69f, side * 0.54f, side * 0.71f, side * 0.71f)
                    close()
                },
                color = m,
            )
        }
        VerificationBadges.ID -> {
            // Card outline, centred: 0.24 + 0.52/2 and 0.33 + 0.34/2 both give 0.5.
            drawRoundRect(
                color = m, topLeft = p(0.24f, 0.33f), size = Size(side * 0.52f, side * 0.34f),
                cornerRadius = CornerRadius(side * 0.05f), style = Stroke(width = side * 0.05f),
            )
            // Portrait dot on the left of the card; the two lines after it stand for text, with
            // the second one shorter.
            drawCircle(color = m, radius = side * 0.07f, center = p(0.36f, 0.5f))
            drawLine(m, p(0.47f, 0.45f), p(0.67f, 0.45f), strokeWidth = side * 0.045f, cap = StrokeCap.Round)
            drawLine(m, p(0.47f, 0.56f), p(0.61f, 0.56f), strokeWidth = side * 0.045f, cap = StrokeCap.Round)
        }
        VerificationBadges.AGE_18 -> {
            // 18⁺: a one with a flag, an eight made of two rings, and a plus.
            drawLine(m, p(0.33f, 0.36f), p(0.33f, 0.64f), strokeWidth = side * 0.055f, cap = StrokeCap.Round)
            // Short diagonal flag at the top of the one.
            drawLine(m, p(0.29f, 0.4f), p(0.33f, 0.36f), strokeWidth = side * 0.055f, cap = StrokeCap.Round)
            // The eight's lower ring (0.075) is larger than its upper ring (0.065).
            drawCircle(color = m, radius = side * 0.065f, center = p(0.48f, 0.43f), style = Stroke(width = side * 0.05f))
            drawCircle(color = m, radius = side * 0.075f, center = p(0.48f, 0.57f), style = Stroke(width = side * 0.05f))
            // Vertical and horizontal strokes, both centred on (0.64, 0.5), form the plus.
            drawLine(m, p(0.64f, 0.44f), p(0.64f, 0.56f), strokeWidth = side * 0.05f, cap = StrokeCap.Round)
            drawLine(m, p(0.58f, 0.5f), p(0.70f, 0.5f), strokeWidth = side * 0.05f, cap = StrokeCap.Round)
        }
    }
}

/** One row of marks; an empty list draws nothing. */
@Composable
fun VerificationBadgeRow(
    badges: List<VerificationBadges>,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    /** Shows each badge's name beside its mark. */
    withNames: Boolean = false,
) {
    // Returning early skips the string lookups and lays out no empty Row.
    if (badges.isEmpty()) return
    // Names are resolved once and used for both the spoken description and the visible labels, so
    // the two always match.
    val names = badges.map { stringResource(VerificationBadgeArt.nameRes(it)) }
    // The names are joined with ", " and passed as the argument to the vbadge_a11y format string.
    val rowDesc = stringResource(R.string.vbadge_a11y, names.joinToString(", "))
    // Replaces the semantics of the children, including the Text labels, so a screen reader hears
    // only rowDesc.
    Row(
        modifier.clearAndSetSemantics { contentDescription = rowDesc },
        horizontalArrangement = Arrangement.spacedBy(if (withNames) 8.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // names was mapped from badges in the same order, so names[i] is the name of badge.
        badges.forEachIndexed { i, badge ->
            VerificationBadgeMark(badge, size)
            if (withNames) {
                Text(
                    names[i],
                    fontSize = AppType.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Your own badges together with your decoded verified facts. Refreshes the facts once,
 * then decodes your published card off the main thread.
 */
@Composable
fun rememberMyBadges(tier: Int?): Pair<List<VerificationBadges>, Map<String, String>> {
    val context = LocalContext.current
    // Starts empty, so before decoding finishes the badges come from the tier alone.
    val facts = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keyed on Unit, the effect runs once while this call stays in the composition; a change to
    // tier is still picked up at the return, which reads tier directly.
    LaunchedEffect(Unit) {
        // A failed refresh is ignored, and the code goes on to read the stored card.
        runCatching { SignalMessaging.refreshVerifiedFacts(context, false) }
        // Without an account id, facts stays empty.
        val me = SignalMessaging.myAccountId() ?: return@LaunchedEffect
        val card = SignalMessaging.myVerifiedFacts()
        // An empty card skips decoding; otherwise decoding runs on the IO dispatcher, and the
        // result is assigned after withContext returns.
        facts.value = if (card.isEmpty()) emptyMap() else withContext(Dispatchers.IO) {
            VerifiedFacts.fromCard(card, me, TierTrust::keyFor, CellMoves.ED25519, System.currentTimeMillis())
        }
    }
    val map = facts.value
    // Reading facts.value here makes a later decode recompose the caller with new badges.
    return VerificationBadges.of(tier, map) to map
}

/** The badges section: what each badge means, whether you hold it, and who may see it. */
@Composable
fun VerificationBadgesSection(mine: List<VerificationBadges>, statementFacts: Map<String, String>) {
    val context = LocalContext.current
    // Scope for saving audience choices.
    val scope = rememberCoroutineScope()
    // Rebuild after an audience change so the chooser reflects the saved choice immediately.
    val bump = remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.vbadge_title), fontSize = AppType.bodyMedium, fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(R.string.vbadge_intro),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium,
        )
        // Every badge is listed, whether or not it is held.
        for (badge in VerificationBadges.entries) {
            val held = badge in mine
            // A fact counts as stated only when its value is exactly "yes".
            val shown = statementFacts[badge.field] == "yes"
            Row(verticalAlignment = Alignment.Top) {
                VerificationBadgeMark(badge, 34.dp, locked = !held)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        stringResource(VerificationBadgeArt.nameRes(badge)),
                        fontSize = AppType.bodyMedium, fontWeight = FontWeight.Medium,
                    )
                    Text(
                        stringResource(VerificationBadgeArt.meaningRes(badge)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium,
                    )
                    // Three cases: not held shows what is needed; held and stated shows the
                    // audience chooser; held but not stated is credited to the tier.
                    if (!held) {
                        Text(
                            stringResource(R.string.vbadge_needs),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium,
                        )
                    } else if (shown) {
                        // A fact stated in your own statement: choose who may see it.
                        Text(
                            stringResource(R.string.pass_show_on_profile), fontSize = AppType.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Keyed on bump, the stored audience is read again after each save;
                        // without the key, the chooser would keep the first value it read.
                        val current = remember(bump.intValue, badge) { SignalMessaging.factAudience(badge.field) }
                        // bump is incremented only after setFactAudience returns inside the same
                        // coroutine, so the re-read sees the saved choice.
                        FactAudienceChooser(current, { choice ->
                            scope.launch { SignalMessaging.setFactAudience(context, badge.field, choice); bump.intValue++ }
                        })
                    } else {
                        // Held through the trust tier rather than a stated fact.
                        Text(
                            stringResource(R.string.vbadge_via_tier), fontSize = AppType.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Status label at the end of the row, matching the held state that also decides
                // the dimmed mark.
                Text(
                    stringResource(if (held) R.string.vbadge_yours else R.string.vbadge_not_yet),
                    color = MaterialTheme.colorScheme.primary, fontSize = AppType.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Shown when mine has fewer items than there are entries; for example, holding one of
        // three badges shows the note.
        if (mine.size < VerificationBadges.entries.size) {
            Text(
                stringResource(R.string.vbadge_loft_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium,
            )
        }
        // Shown in every case, whatever badges are held.
        Text(
            stringResource(R.string.vbadge_who),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium,
        )
    }
}
