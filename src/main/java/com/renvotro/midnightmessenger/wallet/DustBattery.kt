/*
 * Formats DUST rate and time estimates as localized strings and draws a battery-style gauge from a
 * DustBatteryReading. DustBattery asks DustBatteryMath for the fill fraction, trend and charge
 * level, then picks gradient colors from the level and the theme's brightness. It builds an amount
 * line, a percent label and a rate line. The rate line comes from localizedRateLabel, which calls
 * localizedDurationLabel for the time to full or empty. The same texts feed the visible layout and
 * one merged accessibility description.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Turns a duration in hours into one localized unit: under a minute, minutes, hours, or days. Each
 * step rounds up, so an estimate is never shown shorter than it is.
 */
fun localizedDurationLabel(context: Context, hours: BigDecimal): String {
    // Whole minutes, rounded up: 0.5 h gives 30, and 1.01 h gives 60.6, which becomes 61. Zero or
    // negative hours give 0 or less and fall into the first branch.
    val minutes = hours.multiply(BigDecimal(60)).setScale(0, RoundingMode.CEILING)
    return when {
        minutes <= BigDecimal.ONE -> context.getString(R.string.wal_dust_under_a_minute)
        minutes < BigDecimal(60) -> context.getString(R.string.wal_dust_minutes, minutes.toPlainString())
        // Below 48 hours the value is shown in hours, rounded up again: 61 minutes gives 2 hours.
        // 47.99 h becomes 2880 minutes, which fails this test and shows as 2 days.
        minutes < BigDecimal(48 * 60) -> context.getString(
            R.string.wal_dust_hours,
            minutes.divide(BigDecimal(60), 0, RoundingMode.CEILING).toPlainString()
        )
        else -> {
            // Days are rounded up, so 2881 minutes gives 3 days. Above 9999 days a fixed "over"
            // string replaces the number.
            val days = minutes.divide(BigDecimal(24 * 60), 0, RoundingMode.CEILING)
            if (days > BigDecimal(9999)) {
                context.getString(R.string.wal_dust_over_days)
            } else {
                context.getString(R.string.wal_dust_days, days.toPlainString())
            }
        }
    }
}

/**
 * Localized subtitle describing the rate trend, the time estimate and the
 * rate source. Null when no rate is known.
 */
fun localizedRateLabel(context: Context, reading: DustBatteryReading): String? {
    // Without a rate there is nothing to describe, so the caller falls back to its own placeholder
    // text.
    val rate = reading.rate ?: return null
    val source = when (rate.source) {
        DustRateSource.SDK -> context.getString(R.string.wal_dust_source_wallet)
        // Measured time is floored to whole minutes, with a minimum of 1. A missing duration, or
        // 90,000 ms, both read as 1 minute.
        DustRateSource.MEASURED -> context.getString(
            R.string.wal_dust_source_measured,
            ((rate.measuredOverMillis ?: 0L) / 60_000L).coerceAtLeast(1L)
        )
    }
    // The absolute value is used because the charging or draining string already gives the
    // direction. A rate of -0.4 and one of 0.4 print the same amount.
    val perHourLabel = DustBatteryMath.amountLabel(rate.perHour.abs())
    // The when has no else branch, so every trend value gets its own text.
    return when (DustBatteryMath.trend(rate)) {
        DustTrend.CHARGING -> {
            val amount = reading.amount
            val capacity = reading.capacity
            val hoursToFull = DustBatteryMath.hoursToFull(amount, capacity, rate)
            // A zero time-to-full means the battery is already at capacity, so only "full" and the
            // source are shown. A null estimate is dropped from the joined list below, leaving the
            // rate and the source.
            if (hoursToFull != null && hoursToFull.signum() == 0) {
                context.getString(R.string.wal_dust_full, source)
            } else {
                listOfNotNull(
                    context.getString(R.string.wal_dust_charging, perHourLabel),
                    hoursToFull?.let { context.getString(R.string.wal_dust_full_in, localizedDurationLabel(context, it)) },
                    source
                ).joinToString(" · ")
            }
        }
        DustTrend.DRAINING -> listOfNotNull(
            context.getString(R.string.wal_dust_draining, perHourLabel),
            DustBatteryMath.hoursToEmpty(reading.amount, rate)?.let { context.getString(R.string.wal_dust_empty_in, localizedDurationLabel(context, it)) },
            source
        ).joinToString(" · ")
        DustTrend.STEADY -> {
            val amount = reading.amount
            val capacity = reading.capacity
            // A steady rate counts as full only when a positive capacity is known and the amount
            // has reached it.
            if (amount != null && capacity != null && capacity.signum() > 0 && amount >= capacity) {
                context.getString(R.string.wal_dust_full, source)
            } else {
                context.getString(R.string.wal_dust_steady, source)
            }
        }
    }
}

/**
 * Game-style DUST fuel bar: a rounded battery shell with percentage segment
 * ticks, a gradient fill whose color shifts with the charge level
 * (primary → amber → error as it drains), a shimmer sweeping the fill while
 * charging or draining, and a terminal nub. Shows the amount, fill percentage,
 * and the rate line.
 */
@Composable
fun DustBattery(reading: DustBatteryReading, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // The global animator scale is read once and remembered for as long as this composable stays
    // in the tree. A value of 0 means animations are turned off. A missing setting reads as 1, and
    // any exception counts as motion allowed.
    val reduceMotion = remember {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) == 0f
        }.getOrDefault(false)
    }

    val fraction = DustBatteryMath.fillFraction(reading.amount, reading.capacity)
    val trend = DustBatteryMath.trend(reading.rate)

    // Fill gradient by charge level and theme brightness.
    val dark = scheme.surface.luminance() < 0.5f
    val level = fraction?.let { DustBatteryMath.level(it) }
    // Critical fills in the theme's error color. Low uses an amber pair tuned for a dark or light
    // surface. Any other level, including no level when the fraction is unknown, uses the primary
    // color into green.
    val fillColors = when (level) {
        DustLevel.CRITICAL -> listOf(scheme.error, scheme.error)
        DustLevel.LOW -> if (dark) listOf(Color(0xFFFFB547), Color(0xFFF3C969))
            else listOf(Color(0xFFB86E00), Color(0xFFD08A1A))
        else -> if (dark) listOf(scheme.primary, Color(0xFF9DB487))
            else listOf(scheme.primary, Color(0xFF3E6A39))
    }

    val outline = scheme.onSurfaceVariant
    // This half-transparent surface color is drawn over the fill, so lit ticks show up as gaps in
    // the bar.
    val segmentLine = scheme.surface.copy(alpha = 0.55f)

    // No shimmer runs when motion is reduced, when the bar is empty or unknown, or when the trend
    // is steady. Otherwise a value loops linearly from 0 to 1 every 2.2 s, jumping back to 0 each
    // time.
    val shimmer = if (reduceMotion || fraction == null || fraction <= 0f || trend == DustTrend.STEADY) null else {
        val transition = rememberInfiniteTransition(label = "dust-battery")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "dust-shimmer"
        )
    }

    // With a known capacity the label reads "amount of capacity". Without one it shows only the
    // amount. It is null when the amount itself is unknown.
    val amountText = reading.amount?.let {
        reading.capacity?.let { cap ->
            context.getString(
                R.string.wal_dust_amount_of,
                DustBatteryMath.amountLabel(it),
                DustBatteryMath.amountLabel(cap)
            ) ?: context.getString(R.string.wal_dust_amount, DustBatteryMath.amountLabel(it))
        } ?: context.getString(R.string.wal_dust_amount, DustBatteryMath.amountLabel(it))
    }

    val rateLabel = localizedRateLabel(context, reading)
    val measuring = context.getString(R.string.wal_dust_measuring)
    // When the amount is null, the text comes from unavailableText, so the closing !! relies on
    // that text being present. A missing capacity adds a second line above the rate.
    val rateLine = (if (reading.amount == null) {
        // Localize the sync-waiting placeholder; other texts are shown as given.
        if (reading.unavailableText == "Waiting for the wallet to sync") {
            context.getString(R.string.wal_dust_waiting_sync)
        } else {
            reading.unavailableText
        }
    } else if (reading.capacity == null) {
        context.getString(R.string.wal_dust_capacity_unknown) + "\n" + (rateLabel ?: measuring)
    } else {
        rateLabel ?: measuring
    })!!

    // One spoken sentence for the merged node: title, amount, percent, rate.
    val spoken = listOfNotNull(
        context.getString(R.string.wal_dust_battery),
        amountText,
        fraction?.let { DustBatteryMath.percentLabel(it) },
        rateLine
    ).joinToString(", ")

    // mergeDescendants together with contentDescription makes screen readers announce the whole
    // gauge as one sentence instead of as separate texts.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = spoken
        },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The amount label takes all the width left over. The percent sits at the right end, in
        // the gradient's end color.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = amountText ?: "DUST",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            if (fraction != null) {
                Text(
                    text = DustBatteryMath.percentLabel(fraction),
                    style = MaterialTheme.typography.labelLarge,
                    color = fillColors.last()
                )
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
        ) {
            val strokeWidth = 2.dp.toPx()
            val nubWidth = 5.dp.toPx()
            // The nub is 5 dp wide and sits 1 dp past the shell. Example at 1 px per dp with a
            // width of 300: the shell ends at 294, and the nub spans 295 to 300.
            val shellRight = size.width - nubWidth - 1.dp.toPx()
            val shellWidth = shellRight
            val shellHeight = size.height
            val cornerRadius = 8.dp.toPx()

            // Shell outline + terminal nub.
            drawRoundRect(
                color = outline,
                topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                size = Size(shellWidth - strokeWidth, shellHeight - strokeWidth),
                cornerRadius = CornerRadius(cornerRadius),
                style = Stroke(width = strokeWidth)
            )
            // The nub covers the middle 40% of the height, from 30% to 70%.
            drawRoundRect(
                color = outline,
                topLeft = Offset(shellRight + 1.dp.toPx(), shellHeight * 0.3f),
                size = Size(nubWidth, shellHeight * 0.4f),
                cornerRadius = CornerRadius(2.dp.toPx())
            )

            // The fill sits 2 dp inside the stroke on every side. With a shell 294 px wide, the
            // inner width is 286.
            val inset = strokeWidth + 2.dp.toPx()
            val innerWidth = shellWidth - inset * 2
            val innerHeight = shellHeight - inset * 2

            if (fraction != null && fraction > 0f) {
                // Even a tiny positive fraction is drawn at least 2 dp wide, so it stays visible.
                val fillWidth = (innerWidth * fraction).coerceAtLeast(2.dp.toPx())
                // The gradient spans the whole inner width, not just the fill. A half-full bar
                // shows only the first half of the colors.
                val fillBrush = Brush.horizontalGradient(
                    colors = fillColors,
                    startX = inset,
                    endX = inset + innerWidth
                )
                drawRoundRect(
                    brush = fillBrush,
                    topLeft = Offset(inset, inset),
                    size = Size(fillWidth, innerHeight),
                    cornerRadius = CornerRadius(5.dp.toPx())
                )
                // Shimmer sweeping the fill, forward while charging, backward while draining.
                if (shimmer != null) {
                    val sweep = shimmer.value
                    val bandWidth = innerWidth * 0.25f
                    // The band starts fully to the left of the fill and ends at its right edge.
                    // Example: inner width 286 gives a band of 71.5; with a fill of 143 and a
                    // sweep of 0.5, charging puts x at 39.75. Draining runs the same path
                    // backwards.
                    val x = if (trend == DustTrend.CHARGING) {
                        inset - bandWidth + sweep * (fillWidth + bandWidth)
                    } else {
                        inset - bandWidth + (1f - sweep) * (fillWidth + bandWidth)
                    }
                    // Clipping keeps the band inside the filled part, so it never lights up the
                    // empty shell.
                    clipRect(inset, inset, inset + fillWidth, inset + innerHeight) {
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.35f), Color.Transparent),
                                startX = x,
                                endX = x + bandWidth
                            ),
                            topLeft = Offset(x, inset),
                            size = Size(bandWidth, innerHeight)
                        )
                    }
                }
            }

            // Segment ticks: nine 10% marks across the fill area.
            repeat(9) { i ->
                val x = inset + innerWidth * (i + 1) / 10f
                // A tick is lit once the fill reaches its mark. With a fraction of 0.35, the 10,
                // 20 and 30% ticks are lit and the rest stay faint. Ticks are drawn after the fill
                // so they sit on top of it.
                val litBg = fraction != null && ((i + 1) / 10f) <= fraction
                drawLine(
                    color = if (litBg) segmentLine else outline.copy(alpha = 0.25f),
                    start = Offset(x, inset + innerHeight * 0.2f),
                    end = Offset(x, inset + innerHeight * 0.8f),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }

        // The rate line can hold two lines when the capacity is unknown.
        Text(
            text = rateLine,
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant
        )
    }
}
