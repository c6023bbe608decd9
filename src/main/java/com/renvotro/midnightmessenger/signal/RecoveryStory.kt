package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R

// The recovery story laid out once as string resources: the headline, the
// intro, the tools and what each brings, and what to keep safe.
object RecoveryStory {

    /**
     * coming defaults to false; of the tools listed here, only guardians sets it.
     */
    class Tool(
        @StringRes val title: Int,
        @StringRes val brings: Int,
        @StringRes val notes: Int,
        val coming: Boolean = false,
    )

    /**
     * These are resource ids, not text; callers resolve them against their own Resources.
     */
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
            // When included, wallet sits between backup and guardians; otherwise listOfNotNull
            // drops the null, so there are three tools or four.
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
