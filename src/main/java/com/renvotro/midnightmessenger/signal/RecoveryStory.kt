/*
 * Holds the recovery story as string resource ids and lays it out in Compose. RecoveryStory
 * supplies the ids and the ordered list of tools. RecoveryStoryContent turns them into a column of
 * headline, intro, an optional backup-code line, one card per available tool and a closing note.
 * RecoveryStoryScreen shows that content full screen and fills in the code line only while
 * SignalMessaging is Ready. RecoveryStoryDialog shows the same content without the code line.
 * OnboardingDots draws the step indicator for the onboarding flow.
 */
package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import java.text.DateFormat
import java.util.Date

// The recovery story laid out once as string resources: the headline, the
// intro, the tools and what each brings, and what to keep safe.
object RecoveryStory {

    /**
     * One tool's title, what it brings back and its notes, each as a string resource id; coming
     * marks a tool that is shown as not yet available.
     */
    class Tool(
        @StringRes val title: Int,
        @StringRes val brings: Int,
        @StringRes val notes: Int,
        val coming: Boolean = false,
    )

    @StringRes val HEADLINE = R.string.onb_story_headline
    @StringRes val INTRO = R.string.onb_story_intro
    @StringRes val KEEP_SAFE = R.string.onb_story_keep_safe

    // The backup-code state in plain words: one line when a code has been
    // made, another when none exists yet.
    fun codeState(createdAt: Long?): Int =
        if (createdAt != null) R.string.onb_story_code_made else R.string.onb_story_code_none

    // The tools themselves, in one voice. The wallet tool is listed only when
    // asked for; guardians is marked as coming.
    fun tools(wallet: Boolean): List<Tool> = listOfNotNull(
        Tool(R.string.onb_story_code_title, R.string.onb_story_code_brings, R.string.onb_story_code_notes),
        Tool(R.string.onb_story_backup_title, R.string.onb_story_backup_brings, R.string.onb_story_backup_notes),
        if (wallet) {
            // Placed in the list only when wallet is true; listOfNotNull drops the null otherwise,
            // so the list has four entries with the wallet tool and three without it.
            Tool(R.string.onb_story_wallet_title, R.string.onb_story_wallet_brings, R.string.onb_story_wallet_notes)
        } else null,
        Tool(
            R.string.onb_story_guardians_title,
            R.string.onb_story_guardians_brings,
            R.string.onb_story_guardians_notes,
            coming = true,
        ),
    )
}

/**
 * Always asks for tools(true), so the wallet tool is included; the filter then drops guardians,
 * leaving the code, backup and wallet cards in that order. The codeCreatedAt value matters only
 * when showCodeState is true.
 */
@Composable
fun RecoveryStoryContent(
    modifier: Modifier = Modifier,
    codeCreatedAt: Long? = null,
    /** Show the recovery code state line? */
    showCodeState: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(RecoveryStory.HEADLINE), fontSize = AppType.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(stringResource(RecoveryStory.INTRO), fontSize = AppType.bodyMedium)
        if (showCodeState) {
            // The resource is chosen by whether a creation time exists. When one does, it is
            // formatted as a medium-length date in the device's default locale and passed as the
            // format argument; for example, a non-null time picks onb_story_code_made with that
            // date filled in.
            val code = stringResource(
                RecoveryStory.codeState(codeCreatedAt),
                codeCreatedAt?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) }.orEmpty(),
            )
            // The colour mirrors the chosen text: the error colour when no code has been made,
            // primary once one exists.
            Text(
                code,
                fontSize = AppType.bodySmall,
                color = if (codeCreatedAt == null) scheme.error else scheme.primary,
            )
        }
        // Only the tools that are already available are listed.
        RecoveryStory.tools(true).filter { !it.coming }.forEach { item ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = scheme.surface,
                border = BorderStroke(
                    1.dp,
                    if (item.coming) scheme.outlineVariant else scheme.primary.copy(alpha = 0.35f),
                ),
            ) {
                // With mergeDescendants, a screen reader reads the card's title, what it brings
                // and its notes as one item instead of three.
                Column(
                    modifier = Modifier.padding(12.dp).semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight 1f lets the title take the row's remaining width, so anything
                        // after it sits at the row's end.
                        Text(
                            stringResource(item.title),
                            fontSize = AppType.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = if (item.coming) scheme.onSurfaceVariant else scheme.onSurface,
                            modifier = Modifier.weight(1f),
                        )
                        if (item.coming) {
                            Text(
                                stringResource(R.string.onb_story_coming),
                                fontSize = AppType.labelMedium,
                                color = scheme.onSurfaceVariant,
                            )
                        }
                    }
                    // The tool's own brings text is resolved first and then fed as the argument to
                    // the shared onb_story_brings_back format, so every card uses the same wording
                    // around it.
                    Text(
                        stringResource(R.string.onb_story_brings_back, stringResource(item.brings)),
                        fontSize = AppType.bodySmall,
                    )
                    Text(
                        stringResource(item.notes),
                        fontSize = AppType.labelMedium,
                        color = scheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Follows the last card, so it is the final line of the story.
        Text(
            stringResource(RecoveryStory.KEEP_SAFE),
            fontSize = AppType.labelMedium,
            color = scheme.onSurfaceVariant,
        )
    }
}

/** Full-screen recovery story with a back button; system back calls [onBack]. */
@Composable
fun RecoveryStoryScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Routes system back to the same onBack that the arrow button uses.
    BackHandler(onBack = onBack)
    val state by SignalMessaging.state.collectAsState()
    // Recomputed only when state changes. recoveryCreatedAt is asked for only in the Ready state;
    // in every other state createdAt stays null.
    val createdAt = remember(state) {
        (state as? SignalState.Ready)?.let { SignalMessaging.recoveryCreatedAt() }
    }
    Column(modifier = modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.onb_story_screen_title), style = MaterialTheme.typography.titleLarge)
        }
        // The code line is shown only when Ready, matching when createdAt can be non-null. Padding
        // is applied after verticalScroll, so the 32dp bottom space scrolls with the content and
        // ends up below the last line.
        RecoveryStoryContent(
            codeCreatedAt = createdAt,
            showCodeState = state is SignalState.Ready,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 32.dp),
        )
    }
}

/**
 * Uses the content's defaults, so no backup-code line appears here. Both the OK button and
 * dismissing the dialog call onClose.
 */
@Composable
fun RecoveryStoryDialog(onClose: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.cd_close_ok)) } },
        title = { Text(stringResource(R.string.onb_story_screen_title)) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { RecoveryStoryContent() } },
    )
}

/** Number of onboarding steps. */
internal const val ONBOARDING_STEPS = 4

/**
 * Step indicator for the onboarding: one dot per step, the current one wider.
 * The position is also exposed as a content description.
 */
@Composable
fun OnboardingDots(active: Int, total: Int = ONBOARDING_STEPS) {
    // Active is zero-based, so it is shifted by one for the spoken position; active 1 with total 4
    // formats onb_step_of with 2 and 4.
    val description = stringResource(R.string.onb_step_of, active + 1, total)
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
    ) {
        // For example, with active 1 and total 4: dot 0 is primary at 45% alpha and 8dp wide, dot
        // 1 is full primary and 22dp wide, and dots 2 and 3 use outlineVariant at 8dp.
        for (i in 0 until total) {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = if (i <= active) {
                    MaterialTheme.colorScheme.primary.copy(alpha = if (i == active) 1f else 0.45f)
                } else {
                    MaterialTheme.colorScheme.outlineVariant
                },
                modifier = Modifier.size(width = if (i == active) 22.dp else 8.dp, height = 8.dp),
            ) {}
        }
    }
}
