package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.ProtectDialogWindow
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/** Group-or-community chooser. UI-free logic lives in [GroupOrCommunity]. */

/**
 * Modal bottom sheet offering the group-or-community choice. Two tappable cards with plain-language
 * descriptions and literal caps; a "Compare" toggle reveals the side-by-side capability table.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupOrCommunitySheet(onGroup: () -> Unit, onCommunity: () -> Unit, onClose: () -> Unit) {
    val colors = CherAmi.colors
    val reduceMotion = rememberReducedMotion()
    // rememberSaveable keeps the compare toggle open or closed across configuration changes, so
    // rotating the device does not collapse the table.
    val showCompare = rememberSaveable { mutableStateOf(false) }
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.background,
        properties = ModalBottomSheetProperties(securePolicy = appSecurePolicy()),
    ) {
        // ModalBottomSheet draws in its own window, so this call sits inside the sheet content,
        // where it applies to that window rather than the caller's.
        ProtectDialogWindow()
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The heading semantics let TalkBack heading navigation jump straight to the title.
            Text(stringResource(R.string.goc_title), modifier = Modifier.padding(horizontal = 4.dp).semantics(mergeDescendants = false) { heading() },
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = colors.text)
            ChooserCard(title = stringResource(R.string.comm_new_group),
                line = stringResource(R.string.goc_group_line, 49),
                onClick = onGroup)
            ChooserCard(title = stringResource(R.string.goc_new_community),
                line = stringResource(R.string.goc_community_line), onClick = onCommunity)
            // The 48 dp minimum height keeps the text button a full-size touch target.
            TextButton(onClick = { showCompare.value = !showCompare.value }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(if (showCompare.value) R.string.goc_hide_compare else R.string.goc_compare),
                    style = MaterialTheme.typography.labelLarge, color = colors.primary)
            }
            // The table's expand/collapse motion is decorative -- drop the size animation
            // under reduced motion while keeping the fade.
            AnimatedVisibility(
                visible = showCompare.value,
                enter = if (reduceMotion) fadeIn() else fadeIn() + expandVertically(),
                exit = if (reduceMotion) fadeOut() else fadeOut() + shrinkVertically(),
            ) { CompareTable() }
        }
    }
}

/**
 * One tappable choice row with a plain title and a literal cap. A [Surface] supplies the M3
 * pressed/disabled state cues; the card is at least 88 dp tall and its line wraps rather than clips.
 */
@Composable
private fun ChooserCard(title: String, line: String, onClick: () -> Unit) {
    val colors = CherAmi.colors
    // Passing onClick to Surface gives the card its click semantics and pressed feedback, so no
    // separate clickable modifier is needed.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.hairline),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = colors.text)
            // No maxLines is set, so a long line wraps and the card grows past its 88 dp minimum
            // height instead of clipping.
            Text(line, style = MaterialTheme.typography.bodyLarge, color = colors.muted)
        }
    }
}

/**
 * The side-by-side capability table. Each row reads as ONE unit to TalkBack: the merged
 * [clearAndSetSemantics] node *speaks* a single sentence pairing the capability with its group
 * value, then its community value -- not two lists, so the two caps never read out of order.
 * A literal column label is repeated per row's speech so the pairing survives a lost header.
 */
@Composable
internal fun CompareTable() {
    val colors = CherAmi.colors
    val groupLabel = stringResource(R.string.comm_group)
    val communityLabel = stringResource(R.string.comm_community)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.hairline),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Column header: a visual cue for sighted eyes only (each row also names its group).
            Row(modifier = Modifier.fillMaxWidth().clearAndSetSemantics { }, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both header cells take weight(1f), like the two value cells in each row, so each
                // label stays aligned over its column.
                Text(groupLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = colors.text)
                Text(communityLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = colors.text)
            }
            // The destructuring order is capability, then group, then community. It must match the
            // order of each COMPARE_ROWS entry, or the two values land under the wrong column.
            GroupOrCommunity.COMPARE_ROWS.forEach { (capabilityRes, groupRes, communityRes) ->
                val capability = stringResource(capabilityRes)
                val groupValue = stringResource(groupRes)
                val communityValue = stringResource(communityRes)
                // One sentence per capability: "<capability>. Group: <g>. Community: <c>."
                Column(
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                        // The clearAndSetSemantics on this Column hides the visible Texts from
                        // TalkBack, so this string is all that is spoken for the row. Any text
                        // added to the row's layout must also be added here, or screen-reader
                        // users never hear it.
                        contentDescription = "$capability. $groupLabel: $groupValue. $communityLabel: $communityValue."
                    },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(capability, style = MaterialTheme.typography.labelMedium, color = colors.muted)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        Text(groupValue, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = colors.text)
                        Text(communityValue, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = colors.text)
                    }
                }
            }
        }
    }
}
