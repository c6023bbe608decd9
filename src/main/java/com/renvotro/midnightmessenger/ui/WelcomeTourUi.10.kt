package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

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
    // stringResource is composable and the semantics block is not, so the spoken words are
    // resolved here and passed in.
    val yes = stringResource(R.string.tour_compare_yes)
    val no = stringResource(R.string.tour_compare_no)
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
            // Weight 1.6f matches the row label cell, so each header sits over its value column.
            Spacer(Modifier.weight(1.6f))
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
        // Rows arrive staggered, 140 apart after a base of 300: row 0 at 300, row 2 at 580. Each
        // row is keyed under replayKey.
        compare.rows.forEachIndexed { rowIndex, row ->
            val rowAlpha = rememberArrival("$replayKey/$rowIndex", rowIndex * 140 + 300, reduce)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = rowAlpha
                        // The row slides left as it fades in: at alpha 0 it sits 40px right, at
                        // 0.5 it sits 20px right, and at 1 it rests in place.
                        translationX = 40f * (1f - rowAlpha)
                    }
                    .semantics(mergeDescendants = true) {
                        // Merging reads the whole row as one TalkBack item instead of separate
                        // cells.
                        tourCompareSemantics(rowWord, row, compare, yes, no, this)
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
                // Each value cell has weight 1f like its header, so value i lines up under
                // columns[i].
                row.values.forEachIndexed { i, value ->
                    val mark = tourCompareMark(value)
                    // Only "yes", in any case, counts as supported. Every other value is drawn
                    // dimmed.
                    val supported = value.equals("yes", ignoreCase = true)
                    val markColor = when {
                        // The first column repeats the cyan of its header.
                        supported && i == 0 -> TOUR_CYAN
                        supported -> Color.White
                        else -> Color.White.copy(alpha = 0.45f)
                    }
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = mark,
                            modifier = Modifier.graphicsLayer {
                                // The mark pops as its row settles, from half size to full.
                                val s = 0.5f + 0.5f * rowAlpha
                                // With rowAlpha 0 the scale is 0.5, and with rowAlpha 1 it is 1.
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
