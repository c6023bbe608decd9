/*
 * Shows the seal collection screen. It asks the directory once for the caller's invite tier and
 * turns the reply into a count through SealCollection. From that count it draws a progress bar, a
 * status line and a grid of seal tiles. SealCollectionScreen owns the loading, count, error and
 * invite-dialog state, while each SealTile gets only its seal and an earned flag and runs its own
 * squash and glint animations. SealTile passes the current animation values to SealArt, which
 * paints either coloured art with a clipped light band or a faint grey copy with an outline.
 * sealName turns a seal id into display text for the tiles and the next-seal hint.
 */
package com.renvotro.midnightmessenger.signal

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.SealColors
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.launch

/**
 * The Seal collection: the caller's own invite count, read from the
 * directory, decides which seals are earned.
 */
@Composable
fun SealCollectionScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(enabled = false, onBack = onBack)
    // Stays false until the directory call finishes, whether it succeeds or fails; while false the
    // status area shows nothing, so no message appears before the answer.
    var loaded by remember { mutableStateOf(false) }
    // Null until a successful reply sets it; every earned flag, the collected total and the status
    // branches are derived from this one value.
    var count by remember { mutableStateOf<Int?>(null) }
    // Set only when the directory call fails, and it is checked before the count branches, so an
    // error hides the count text.
    var problem by remember { mutableStateOf<String?>(null) }
    var showInvite by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on Unit, so the call runs once when the screen enters composition, not on each
    // recomposition, and it is cancelled with the effect if the screen leaves.
    LaunchedEffect(Unit) {
        SignalMessaging.directoryCall { client -> client.tierMe() }
            .onSuccess { count = SealCollection.ownCount(it) }
            .onFailure { problem = tierProblem(context, it) }
        // Reached after either outcome, so a failed call still ends the empty loading state and
        // lets the problem text show.
        loaded = true
    }

    // Dialog visibility is plain state: the invite button sets it and the dialog's dismiss
    // callback clears it.
    if (showInvite) {
        InviteFriendDialog(onDismiss = { showInvite = false })
    }

    val colors = CherAmi.colors
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
            Text(
                stringResource(R.string.seal_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
        }

        // weight(1f) gives this scrolling column all the height left after the header and the
        // invite area, so the invite button stays at the bottom while the seals scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Computed from count on every recomposition, so the header and bar update as soon as
            // the reply arrives.
            val collected = SealCollection.collected(count)
            Text(
                stringResource(R.string.seal_collected, collected, SealCollection.SEALS.size),
                style = MaterialTheme.typography.titleMedium,
                color = colors.text,
            )
            // The lambda form reads progress when drawing; if collected is 3 and SEALS holds 12
            // seals, the bar fills to 0.25.
            LinearProgressIndicator(
                progress = { collected.toFloat() / SealCollection.SEALS.size },
                modifier = Modifier.fillMaxWidth(),
                color = colors.brass,
                trackColor = colors.hairline,
            )

            // Order matters: nothing before loading ends, then an error, then an unknown count,
            // and only a known count reaches the friends line and the next-seal hint.
            when {
                !loaded -> Unit
                problem != null -> Text(
                    problem ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                count == null -> Text(
                    stringResource(R.string.seal_unknown),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> {
                    // count is a delegated var, so Kotlin cannot smart-cast it after the null
                    // check above, and the elvis is needed for this to compile.
                    Text(
                        stringResource(R.string.seal_friends, count ?: 0),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.text,
                    )
                    // A null result means no seal is left to earn, which shows the completion text
                    // instead of the next target.
                    val next = SealCollection.next(count)
                    if (next == null) {
                        Text(
                            stringResource(R.string.seal_complete),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.text,
                        )
                    } else {
                        Text(
                            stringResource(R.string.seal_next, sealName(next.id), next.invites),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.text,
                        )
                    }
                }
            }

            // Lays the seals out in rows of three; a shorter final row still splits its width
            // evenly among its tiles through weight(1f).
            SealCollection.SEALS.chunked(3).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each tile's earned flag comes from the same count, which is still null while
                    // the call is running.
                    row.forEach { seal ->
                        SealTile(
                            seal = seal,
                            earned = SealCollection.earned(seal, count),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            Text(
                stringResource(R.string.seal_how),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.heightIn(min = 8.dp))
        }

        // Invite action stays below the scrolling shelf.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The click only flips showInvite; the dialog itself is composed near the top of this
            // screen.
            Button(
                onClick = { showInvite = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                // The icon sits next to the label and carries no description of its own, so only
                // the label text describes the button.
                Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.seal_invite))
            }
            Text(
                stringResource(R.string.seal_invite_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * One seal on the shelf. An earned seal that moves plays once when shown
 * and again when tapped.
 */
@Composable
private fun SealTile(seal: SealCollection.Seal, earned: Boolean, modifier: Modifier) {
    val reducedMotion = rememberReducedMotion()
    val haptic = rememberAppHaptic()
    val scope = rememberCoroutineScope()
    // Bounce factor that rests at 1; under reduced motion the same value drives a fade instead of
    // a scale.
    val squash = remember { Animatable(1f) }
    // Position of the light band from -1 to 1; exactly -1 means no band is drawn, which is why it
    // rests there.
    val glint = remember { Animatable(-1f) }

    // Only an earned seal that moves can play.
    val plays = earned && seal.moves

    // Each call launches a new coroutine. A second tap during a run starts new animateTo calls,
    // and Animatable cancels the earlier run's animation, which ends that coroutine.
    fun play() {
        // Guards both the tap and the accessibility action, so a locked or still seal never
        // animates or triggers the haptic.
        if (!plays) return
        haptic(AppHaptic.SELECT)
        scope.launch {
            if (reducedMotion) {
                // Reduced motion: a short fade in place of squash and glint.
                squash.snapTo(0.6f)
                // Worked case: squash jumps to 0.6 and climbs back to 1 over 400 ms; SealArt reads
                // it as alpha while it is below 1 and keeps the scale at 1.
                squash.animateTo(1f, tween(400))
            } else {
                // These steps run in sequence because animateTo suspends: a 220 ms press to 0.9, a
                // 520 ms return to 1, then a 1200 ms glint, about 1.94 s in all.
                squash.animateTo(0.9f, tween(220, easing = FastOutSlowInEasing))
                squash.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
                // Resetting first makes the sweep start from the left edge, even if an earlier run
                // was cut off midway.
                glint.snapTo(-1f)
                glint.animateTo(1f, tween(1_200))
                // Snapping back to -1 removes the band, because SealArt only draws it above -1.
                glint.snapTo(-1f)
            }
        }
    }

    // Runs when the tile becomes playable, including when the count arrives and flips earned.
    // Under reduced motion it does not play by itself, so only a tap or the accessibility action
    // starts it.
    LaunchedEffect(plays) {
        if (plays && !reducedMotion) play()
    }

    val name = sealName(seal.id)
    val state = stringResource(if (earned) R.string.seal_state_earned else R.string.seal_state_locked)
    val needs = stringResource(R.string.seal_needs, seal.invites)
    val rarity = stringResource(
        when (seal.rarity) {
            SealCollection.Rarity.COMMON -> R.string.seal_rarity_common
            SealCollection.Rarity.UNCOMMON -> R.string.seal_rarity_uncommon
            SealCollection.Rarity.RARE -> R.string.seal_rarity_rare
            SealCollection.Rarity.LEGENDARY -> R.string.seal_rarity_legendary
        },
    )
    val playLabel = stringResource(R.string.seal_play)
    val movesLabel = stringResource(R.string.seal_moves)
    Column(
        modifier
            .widthIn(min = 48.dp)
            .padding(vertical = 6.dp)
            .then(
                // A playable seal can be replayed by touch.
                if (plays) Modifier.clickable(
                    role = Role.Button,
                    onClickLabel = playLabel,
                    onClick = { play() },
                ) else Modifier
            )
            .semantics(mergeDescendants = true) {
                // listOfNotNull drops the moves label for still seals, so the description has four
                // or five parts joined by commas.
                contentDescription = listOfNotNull(
                    name,
                    state,
                    rarity,
                    needs,
                    if (seal.moves) movesLabel else null,
                ).joinToString(", ")
                // Offers the same replay as a named accessibility action; returning true reports
                // the action as handled.
                if (plays) customActions = listOf(
                    CustomAccessibilityAction(playLabel) {
                        play()
                        true
                    }
                )
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Under reduced motion the squash value becomes alpha and the scale stays at 1; otherwise
        // the scale follows squash and alpha stays at 1.
        SealArt(
            earned = earned,
            glint = glint.value,
            alpha = if (reducedMotion && squash.value < 1f) squash.value else 1f,
            scale = if (reducedMotion) 1f else squash.value,
            lockedEdge = CherAmi.colors.muted,
            modifier = Modifier.size(76.dp),
        )
        Text(
            name,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = CherAmi.colors.text,
            textAlign = TextAlign.Center,
        )
        Text(
            needs,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** A collectible's display name; unknown ids fall back to the Cher Ami seal. */
@Composable
fun sealName(id: String): String = stringResource(
    when (id) {
        "flight" -> R.string.seal_name_flight
        "feather" -> R.string.seal_name_feather
        "antique" -> R.string.seal_name_antique
        "red" -> R.string.seal_name_red
        "drip" -> R.string.seal_name_drip
        "loft" -> R.string.seal_name_loft
        "brass" -> R.string.seal_name_brass
        "crest" -> R.string.seal_name_crest
        "fleck" -> R.string.seal_name_fleck
        "capsule" -> R.string.seal_name_capsule
        "telegraph" -> R.string.seal_name_telegraph
        else -> R.string.seal_name_cherami
    }
)

/**
 * The seal artwork: full colour with an optional passing glint when earned,
 * a faint grey image with an outline when locked.
 */
@Composable
private fun SealArt(
    earned: Boolean,
    glint: Float,
    alpha: Float,
    scale: Float,
    lockedEdge: Color,
    modifier: Modifier,
) {
    // One drawable is used for every seal; being earned or locked only changes how it is drawn.
    val picture = painterResource(R.drawable.invite_seal_art)

    // graphicsLayer scales the whole box, art and glint together, around its centre by default, so
    // the bounce does not move the layout.
    Box(
        modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        contentAlignment = Alignment.TopStart,
    ) {
        if (earned) {
            Image(
                picture,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
                alpha = alpha,
            )

            // Because -1 is the resting value, this canvas is only composed while a sweep is
            // running.
            if (glint > -1f) {
                Canvas(Modifier.fillMaxSize()) {
                    val side = size.minDimension
                    val clip = Path().apply {
                        // The clip oval is inset 3% on each side; on a 200 px tile it spans 6 to
                        // 194 px, which keeps the band inside the disc.
                        addOval(Rect(Offset(side * 0.03f, side * 0.03f), Size(side * 0.94f, side * 0.94f)))
                    }
                    clipPath(clip, ClipOp.Intersect) {
                        // A diagonal light band sweeping across the wax disc.
                        val centre = glint * 0.7f + 0.5f
                        val start = Offset((centre - 0.25f) * side, side * 0.95f)
                        val end = Offset((centre + 0.25f) * side, side * 0.05f)
                        // The band is 12% of the side wide, and its opacity is 40% of the alpha
                        // passed in, so it also fades during a reduced-motion replay.
                        drawLine(
                            color = SealColors.mark.copy(alpha = alpha * 0.4f),
                            start = start,
                            end = end,
                            strokeWidth = side * 0.12f,
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        } else {
            // Locked: the same art, desaturated and faint, with an outline.
            val gray = ColorMatrix().apply { setToSaturation(0f) }
            // Fixed 0.22 alpha keeps the locked art faint; the animated alpha is not used here
            // because a locked seal never plays.
            Image(
                picture,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
                colorFilter = ColorFilter.colorMatrix(gray),
                alpha = 0.22f,
            )
            // The outline radius of 0.47 of the side sits just outside the glint oval's 0.47
            // radius edge; the stroke is at least 1 px, for example 4 px on a 200 px tile.
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(
                    color = lockedEdge,
                    radius = size.minDimension * 0.47f,
                    style = Stroke(width = maxOf(1f, size.minDimension * 0.02f)),
                )
            }
        }
    }
}
