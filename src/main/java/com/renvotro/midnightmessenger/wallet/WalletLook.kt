/*
 * Builds the wallet screen's visual pieces in Jetpack Compose: a canvas-drawn brass coin, a
 * balance card with a sync ring, action buttons, an expandable asset list and "More" navigation
 * rows. Callers pass in values that are already prepared, such as formatted strings, a sync
 * fraction and flags, and get user actions back through callbacks. Apart from animations, the only
 * UI state kept here is the set of expanded asset rows. The asset list takes its rows from
 * WalletHome.rows and turns each row's asset, status and note enums into text through the private
 * helpers at the end. drawBrassSealCoin is a DrawScope extension, so BrassSealCoin and AssetMark
 * share one drawing, and every shape scales from the size it is given.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.Motion
import com.renvotro.midnightmessenger.ui.SealColors
import com.renvotro.midnightmessenger.ui.pressScale
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.max

/**
 * Wallet visual building blocks in the app's "wax-seal" look.
 *
 * These composables only change how the surfaces look. The balance panel is never color-only
 * (the sync state has a text label; the test-network badge has text).
 */

/**
 * Draws the brass seal coin into [rect]: a gold medallion with a rim, a wax seal in the middle
 * and a stroked mark on the seal.
 */
fun DrawScope.drawBrassSealCoin(rect: Rect) {
    // Every measurement below is a fraction of the width d, so the coin scales with its rect.
    // BrassSealCoin passes a square rect, so width and height agree.
    val d = rect.width
    // The gold fill runs diagonally from the rect's top-left to its bottom-right through three
    // colour stops.
    drawOval(
        Brush.linearGradient(
            listOf(SealColors.goldTop, SealColors.gold, SealColors.goldDeep),
            rect.topLeft,
            rect.bottomRight,
        ),
        topLeft = rect.topLeft,
        size = rect.size,
    )
    // The outer outline is 4.5% of d but never thinner than 1px. For example, d = 60px gives
    // 2.7px, while d = 20px would give 0.9px and is raised to 1px.
    drawOval(SealColors.goldDeep, rect.topLeft, rect.size, style = Stroke(max(1f, 0.045f * d)))
    // deflate pulls in each side by 11% of d, so the inner rim ring is 78% as wide as the coin.
    // For example, d = 100px gives a 78px ring.
    val rim = rect.deflate(0.11f * d)
    drawOval(
        SealColors.rimLight.copy(alpha = 0.8f), rim.topLeft, rim.size,
        style = Stroke(max(0.6f, 0.022f * d)),
    )
    // Rect(center, radius) builds a square centred on the coin with a radius of 0.2·d. The wax
    // seal is therefore 40% of the coin's width, so d = 100px gives a 40px seal.
    val seal = Rect(rect.center, d * 0.2f)
    drawOval(SealColors.seal, seal.topLeft, seal.size)
    drawOval(SealColors.sealDeep, seal.topLeft, seal.size, style = Stroke(max(0.6f, 0.026f * d)))
    // The mark's points are fractions of the seal's own width w, measured from the seal's top-left
    // corner, so the mark scales with the seal.
    val w = seal.width
    val start = Offset(seal.left + 0.22f * w, seal.top + 0.62f * w)
    val mark = Path().apply {
        moveTo(start.x, start.y)
        quadraticTo(seal.left + 0.42f * w, seal.top + 0.2f * w, seal.left + w * 0.8f, seal.top + 0.32f * w)
        // The second moveTo starts a new subpath at the same start point, so the straight stroke
        // branches from the curve's start instead of joining its far end.
        moveTo(start.x, start.y)
        lineTo(seal.left + 0.74f * w, seal.top + w * 0.7f)
    }
    // Round caps soften the stroke ends. The width is 3% of d, with a floor of 0.8px so the mark
    // stays visible on small coins.
    drawPath(mark, SealColors.mark, style = Stroke(max(0.8f, d * 0.03f), cap = StrokeCap.Round))
}

/**
 * The brass seal coin as a reusable, decorative Canvas icon.
 */
@Composable
fun BrassSealCoin(size: Dp, modifier: Modifier = Modifier) {
    // An empty clearAndSetSemantics block removes the coin from the accessibility tree, so screen
    // readers skip it.
    Canvas(modifier.size(size).clearAndSetSemantics { }) {
        // The coin rect is 1px smaller than the canvas on every side. Strokes are centred on the
        // oval's edge, so part of the outline's width falls into this margin.
        drawBrassSealCoin(Rect(1f, 1f, this.size.width - 1f, this.size.height - 1f))
    }
}

/**
 * The combined balance panel: no-money-involved label, tNIGHT total, and a sync stage whose
 * completion is a determinate ring AND a text label. The balance comes in pre-formatted.
 */
@Composable
fun WalletBalanceCard(
    nightText: String?,
    syncFraction: Float?,
    synced: Boolean,
    syncText: String,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    // Reduced motion sets the ring's tween to 0ms, so the arc jumps straight to its target.
    // Otherwise it eases there over 900ms. A null syncFraction animates toward 0.
    val colors = CherAmi.colors
    val reducedMotion = rememberReducedMotion()
    val animatedFraction by animateFloatAsState(
        targetValue = syncFraction ?: 0f,
        animationSpec = tween(if (reducedMotion) 0 else 900),
        label = "sync-ring",
    )
    // Both cards in this file use 22dp corners and the theme surface colour, so the balance and
    // asset cards look alike.
    Card(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Header: no-money-involved label + sync ring + sync text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // RoundedCornerShape(50) means 50 percent corners, which turns the label
                // background into a pill.
                Surface(shape = RoundedCornerShape(50), color = colors.raised) {
                    Text(
                        stringResource(R.string.wal_look_no_money),
                        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = colors.brass,
                        fontSize = AppType.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The weighted spacer takes up all free width, pushing the ring and the sync text
                // to the row's end.
                Spacer(Modifier.weight(1f))
                // The thin ring: track + determinate arc. Decorative — the text label carries
                // the meaning, so the ring is hidden from TalkBack.
                Canvas(Modifier.size(26.dp).clearAndSetSemantics { }) {
                    // Strokes are centred on the arc's path, so the arc box shrinks by one stroke
                    // width and starts half a stroke in. At 3x density the stroke is 10.5px, the
                    // 78px canvas gives a 67.5px box, and the inset is 5.25px.
                    val stroke = 3.5.dp.toPx()
                    val inset = stroke / 2f
                    val box = Size(size.width - stroke, size.height - stroke)
                    // The full 360° track is always drawn in the hairline colour, even when the
                    // progress is unknown.
                    drawArc(
                        color = colors.hairline,
                        startAngle = 0f, sweepAngle = 360f, useCenter = false,
                        topLeft = Offset(inset, inset), size = box,
                        style = Stroke(stroke),
                    )
                    // Synced takes priority and draws a complete circle in the success colour
                    // whatever the fraction is. Otherwise the arc starts at 12 o'clock (-90°) and
                    // sweeps clockwise by 360·fraction, so 0.25 gives a 90° quarter ring. If the
                    // state is not synced and there is no fraction, only the track shows.
                    if (synced || syncFraction != null) {
                        drawArc(
                            color = if (synced) colors.success else SealColors.rim,
                            startAngle = -90f,
                            sweepAngle = 360f * (if (synced) 1f else animatedFraction),
                            useCenter = false,
                            topLeft = Offset(inset, inset), size = box,
                            style = Stroke(stroke, cap = StrokeCap.Round),
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                // This text carries the sync state in words, because the ring beside it is hidden
                // from accessibility.
                Text(syncText, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
            // The tNIGHT total, read as one TalkBack stop.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // mergeDescendants joins the label, the amount and the unit into one accessibility
                // node. The empty block adds nothing else.
                Column(Modifier.weight(1f).semantics(mergeDescendants = true) { }) {
                    Text(
                        stringResource(R.string.wal_look_total),
                        color = colors.muted, style = MaterialTheme.typography.labelLarge,
                    )
                    Row(verticalAlignment = Alignment.Bottom) {
                        // A null balance shows an em dash. weight(1f, fill = false) lets the
                        // amount take only the width it needs but makes it give way first, so a
                        // long amount ends in an ellipsis while the unit label stays whole.
                        Text(
                            nightText ?: "—",
                            Modifier.weight(1f, fill = false),
                            color = colors.text,
                            fontSize = AppType.headlineLarge,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The two leading spaces separate the unit from the amount. Because the
                        // Row aligns children to the bottom, the 6dp bottom padding raises the
                        // smaller unit text off the row's bottom edge.
                        Text(
                            "  tNIGHT",
                            Modifier.padding(bottom = 6.dp),
                            color = colors.brass,
                            fontSize = AppType.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // The divider is drawn even when footer is the default empty lambda, which renders
            // nothing.
            HorizontalDivider(color = colors.hairline)
            footer()
        }
    }
}

/**
 * Send/Receive-style wallet action button: one visual style → consistent size and shape.
 * `selected` fills the button with the primary color.
 */
@Composable
fun WalletBigButton(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = CherAmi.colors
    val reducedMotion = rememberReducedMotion()
    // The same interaction source goes to pressScale and to the Surface, so the scale effect
    // reacts to the presses the Surface receives.
    val interaction = remember { MutableInteractionSource() }
    val haptic = rememberAppHaptic()
    // One spec drives both colour animations, so fill and ink change together when selected flips.
    val motionSpec = Motion.standard<Color>(reducedMotion, 150)
    // The colours swap roles by state: selected uses a primary fill with onPrimary ink, and
    // unselected uses a surface fill with primary ink.
    val fill by animateColorAsState(
        targetValue = if (selected) colors.primary else colors.surface, animationSpec = motionSpec,
        label = "wallet-big-fill",
    )
    val ink by animateColorAsState(
        targetValue = if (selected) colors.onPrimary else colors.primary, animationSpec = motionSpec,
        label = "wallet-big-ink",
    )
    // The selection haptic fires before the caller's onClick runs.
    Surface(
        onClick = { haptic(AppHaptic.SELECT); onClick() },
        modifier = modifier.pressScale(interaction),
        shape = RoundedCornerShape(18.dp),
        color = fill,
        shadowElevation = 2.dp,
        interactionSource = interaction,
    ) {
        Column(
            Modifier.padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no description because the label text right below it names the action.
            Icon(
                icon, contentDescription = null, Modifier.size(26.dp),
                tint = ink,
            )
            Text(
                label, color = ink,
                style = MaterialTheme.typography.labelLarge, maxLines = 1,
            )
        }
    }
}

/**
 * The asset rows, each expandable, with a status chip and a status note. The tUSD split line
 * is shown only when one is given.
 */
@Composable
fun WalletAssetList(
    testDollarDeployed: Boolean,
    balance: ((WalletHome.Asset) -> String?)?,
    testDollarSplit: String?,
    working: Boolean,
    modifier: Modifier = Modifier,
    onOpen: ((WalletHome.Section) -> Unit)? = null,
) {
    val colors = CherAmi.colors
    // The keys are asset enum names, a set of plain strings kept by rememberSaveable so the
    // expanded rows survive configuration changes. Several rows can be open at once.
    var expanded by rememberSaveable { mutableStateOf(setOf<String>()) }
    Card(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                stringResource(R.string.wal_assets_title),
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            // The active network's label is formatted into the note, so the text follows
            // MidnightNetworkConfig.ACTIVE.
            Text(
                stringResource(R.string.wal_assets_test_note, MidnightNetworkConfig.ACTIVE.label),
                color = colors.wax,
                style = MaterialTheme.typography.bodySmall,
            )
            // Which rows appear depends on testDollarDeployed. A divider goes between rows only,
            // never above the first.
            WalletHome.rows(testDollarDeployed).forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = colors.hairline)
                val key = row.asset.name
                val isOpen = key in expanded
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // This toggles the row's key in the set. Starting from {NIGHT},
                            // tapping the DUST row gives {NIGHT, DUST}, and tapping NIGHT again
                            // gives {DUST}. isOpen is read at composition, and the state change
                            // recomposes with the new value.
                            expanded = if (isOpen) expanded - key else expanded + key
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AssetMark(row.asset)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                assetName(row.asset), color = colors.text,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                assetSymbol(row.asset) + " · " + assetPrivacy(row.asset),
                                color = colors.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Balance stacks above its status chip so the chip can never compress
                        // the amount; the amount stays on one line.
                        Column(
                            horizontalAlignment = Alignment.End,
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // A null balance lambda hides the amount line entirely. Otherwise a
                            // row with showsBalance false, or a lambda result of null, shows an em
                            // dash.
                            if (balance != null) {
                                val shown = if (row.showsBalance) balance(row.asset) ?: "—" else "—"
                                Text(
                                    shown,
                                    color = colors.text,
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                )
                            }
                            // Every row shows a status chip, whether or not a balance is shown.
                            Surface(shape = RoundedCornerShape(50), color = colors.raised) {
                                Text(
                                    statusLabel(row.status),
                                    Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                    color = colors.muted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // The chevron points up while the row is open. It has no description, so
                        // screen readers do not read it.
                        Icon(
                            if (isOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = null, tint = colors.muted,
                        )
                    }
                    // The split line appears only on rows flagged privateSplit and only when the
                    // caller supplies the text.
                    if (row.privateSplit && testDollarSplit != null) {
                        Text(testDollarSplit, color = colors.text, style = MaterialTheme.typography.bodySmall)
                    }
                    // A NONE note maps to null, so no text is added. The dust note uses the muted
                    // colour, and every other note uses the warning colour.
                    noteText(row.note)?.let { note ->
                        Text(
                            note,
                            color = if (row.note == WalletHome.Note.DUST_NOT_SENDABLE)
                                colors.muted else colors.warning,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The explanation appears only for expanded rows. The tUSD wording depends on
                    // whether it is deployed.
                    if (isOpen) {
                        Text(
                            aboutText(row.asset, testDollarDeployed),
                            color = colors.muted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Buttons appear only on rows flagged ownButtons, and only when a callback is
                    // given.
                    if (row.ownButtons && onOpen != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Send is disabled while working is true or the row's buttons are
                            // disabled. Send passes true to WalletHome.testDollarSection, and a
                            // null result means onOpen is not called.
                            Button(
                                onClick = {
                                    WalletHome.testDollarSection(true, testDollarDeployed)?.let(onOpen)
                                },
                                modifier = Modifier.weight(1f),
                                enabled = row.buttonsEnabled && !working,
                            ) { Text(stringResource(R.string.wallet_send)) }
                            // Receive passes false to testDollarSection. Unlike Send, it depends
                            // only on buttonsEnabled, so it stays enabled while working is true.
                            OutlinedButton(
                                onClick = {
                                    WalletHome.testDollarSection(false, testDollarDeployed)?.let(onOpen)
                                },
                                modifier = Modifier.weight(1f),
                                enabled = row.buttonsEnabled,
                            ) { Text(stringResource(R.string.wallet_receive)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One "More" navigation row: full-width, title + optional one-line description, chevron
 * affordance.
 */
@Composable
fun WalletMoreRow(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole card is the click target. With a null subtitle, only the title line is shown.
    val colors = CherAmi.colors
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = colors.text, style = MaterialTheme.typography.titleSmall)
                if (subtitle != null) {
                    Text(subtitle, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The AutoMirrored chevron flips in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null, tint = colors.muted,
            )
        }
    }
}

/**
 * This marks the "More" section title as a heading, so screen readers can jump to it. The 4dp top
 * padding separates it from the content above.
 */
@Composable
fun WalletMoreHeading() {
    Text(
        stringResource(R.string.action_more),
        Modifier.padding(top = 4.dp).semantics { heading() },
        color = CherAmi.colors.text,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * NIGHT reuses the brass coin at 36dp. Every other asset gets a gradient disc with a mark drawn on
 * a 36-unit grid, where s is pixels per unit. A 108px canvas gives s = 3.
 */
@Composable
private fun AssetMark(asset: WalletHome.Asset) {
    when (asset) {
        WalletHome.Asset.NIGHT -> BrassSealCoin(36.dp)
        else -> Canvas(Modifier.size(36.dp).clearAndSetSemantics { }) {
            val s = size.minDimension / 36f
            // SHIELD_USD uses the carrier colours, and the remaining non-NIGHT assets use gold,
            // for both gradient ends.
            val c1 = if (asset == WalletHome.Asset.SHIELD_USD) SealColors.carrierTop else SealColors.goldTop
            val c2 = if (asset == WalletHome.Asset.SHIELD_USD) SealColors.carrierBottom else SealColors.goldDeep
            drawCircle(Brush.linearGradient(listOf(c1, c2)))
            drawCircle(SealColors.goldDeep.copy(alpha = 0.6f), style = Stroke(1.dp.toPx()))
            // The else branch covers TEST_DOLLAR and SHIELD_USD, because NIGHT never reaches this
            // canvas.
            if (asset == WalletHome.Asset.DUST) {
                // A small filled spark mark.
                val spark = Path().apply {
                    // The spark's points are offsets from the centre in grid units. It runs from
                    // (2, -9) at the top to (-2, 9) at the bottom, so it is 18 units tall.
                    moveTo(center.x + 2 * s, center.y - 9 * s)
                    lineTo(center.x - 5 * s, center.y + 1 * s)
                    lineTo(center.x, center.y + 1 * s)
                    lineTo(center.x - 2 * s, center.y + 9 * s)
                    lineTo(center.x + 5 * s, center.y - 1 * s)
                    lineTo(center.x, center.y - 1 * s)
                    close()
                }
                drawPath(spark, SealColors.mark)
            } else {
                // A stroked "S" with a vertical line through it.
                val letter = Path().apply {
                    // Three cubic curves trace the S between about x = -5.5 and x = 5 units. The
                    // vertical line drawn below spans -10 to +10 units.
                    moveTo(center.x + 5 * s, center.y - 5 * s)
                    cubicTo(center.x + 3 * s, center.y - 8 * s, center.x - 6 * s, center.y - 7 * s,
                        center.x - 5 * s, center.y - 3 * s)
                    cubicTo(center.x - 4 * s, center.y, center.x + 5 * s, center.y - 1 * s,
                        center.x + 5 * s, center.y + 3.5f * s)
                    cubicTo(center.x + 5 * s, center.y + 8 * s, center.x - 4 * s, center.y + 8 * s,
                        center.x - 5.5f * s, center.y + 5 * s)
                }
                drawPath(letter, SealColors.mark, style = Stroke(2.4f * s, cap = StrokeCap.Round))
                drawLine(
                    SealColors.mark,
                    Offset(center.x, center.y - 10 * s), Offset(center.x, center.y + 10 * s),
                    strokeWidth = 2f * s, cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Like the other helpers below, this is an exhaustive when with no else branch, so adding a
 * WalletHome.Asset constant stops compiling until each helper gets a branch. shieldUSD uses a
 * literal instead of a string resource.
 */
@Composable
private fun assetName(asset: WalletHome.Asset): String = when (asset) {
    WalletHome.Asset.NIGHT -> stringResource(R.string.wal_look_name_night)
    WalletHome.Asset.DUST -> stringResource(R.string.wal_look_name_dust)
    WalletHome.Asset.TEST_DOLLAR -> stringResource(R.string.wal_look_name_tusd)
    WalletHome.Asset.SHIELD_USD -> "shieldUSD"
}

private fun assetSymbol(asset: WalletHome.Asset): String = when (asset) {
    WalletHome.Asset.NIGHT -> "tNIGHT"
    WalletHome.Asset.DUST -> "DUST"
    WalletHome.Asset.TEST_DOLLAR -> "tUSD-MS"
    WalletHome.Asset.SHIELD_USD -> "shieldUSD"
}

/**
 * TEST_DOLLAR and SHIELD_USD share one privacy string.
 */
@Composable
private fun assetPrivacy(asset: WalletHome.Asset): String = when (asset) {
    WalletHome.Asset.NIGHT -> stringResource(R.string.wal_look_priv_public)
    WalletHome.Asset.DUST -> stringResource(R.string.wal_look_priv_not_sendable)
    WalletHome.Asset.TEST_DOLLAR, WalletHome.Asset.SHIELD_USD -> stringResource(R.string.wal_look_priv_either)
}

/**
 * Each status maps to the chip text shown under the row's balance.
 */
@Composable
private fun statusLabel(status: WalletHome.Status): String = when (status) {
    WalletHome.Status.TEST_NETWORK -> stringResource(R.string.label_test_network)
    WalletHome.Status.FEES_ONLY -> stringResource(R.string.wal_look_status_fees)
    WalletHome.Status.NOT_DEPLOYED -> stringResource(R.string.wal_look_status_not_deployed)
    WalletHome.Status.COMING -> stringResource(R.string.wal_look_status_coming)
}

/**
 * A null result tells the caller to skip the note line. Every other note maps to a string
 * resource.
 */
@Composable
private fun noteText(note: WalletHome.Note): String? = when (note) {
    WalletHome.Note.NONE -> null
    WalletHome.Note.DUST_NOT_SENDABLE -> stringResource(R.string.wal_dust_receive_note)
    WalletHome.Note.TEST_DOLLAR_NOT_DEPLOYED -> stringResource(R.string.wal_look_tusd_off)
    WalletHome.Note.SHIELD_USD_COMING -> stringResource(R.string.cell_spons_not_available)
}

/**
 * Only TEST_DOLLAR depends on testDollarDeployed, choosing between the live and off explanations.
 */
@Composable
private fun aboutText(asset: WalletHome.Asset, testDollarDeployed: Boolean): String = when (asset) {
    WalletHome.Asset.NIGHT -> stringResource(R.string.wal_look_about_night)
    WalletHome.Asset.DUST -> stringResource(R.string.wal_look_about_dust)
    WalletHome.Asset.TEST_DOLLAR ->
        if (testDollarDeployed) stringResource(R.string.wal_look_about_tusd_live)
        else stringResource(R.string.wal_look_about_tusd_off)
    WalletHome.Asset.SHIELD_USD -> stringResource(R.string.wal_look_about_susd)
}
