package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Holds composable lambdas that capture nothing, so every call site can share one instance instead
 * of rebuilding it on each recomposition. Each integer is that lambda's group key and must stay
 * distinct from the others. Passing false marks the lambda as untracked, since it reads no
 * captured state.
 */
object ComposableSingletonsSavedMessagesScreenKt {
    /** A row-slot type without Kotlin's `as` arity check, which counts a composable lambda as two-argument. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> slot(lambda: Any): T = lambda as T

    /**
     * AutoMirrored flips the arrow in right-to-left layouts. The content description gives the
     * icon a label for accessibility services.
     */
    internal val backIcon =
        composableLambdaInstance(1170113901, false) @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
        } as @Composable () -> Unit

    /**
     * The RowScope receiver matches button content slots, and these bodies never use it. The
     * string is resolved during composition, so a locale or configuration change still shows the
     * new text even though the lambda is shared.
     */
    internal val retryText =
        composableLambdaInstance(692240157, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.action_retry))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val collectionNoteText =
        composableLambdaInstance(-1127955975, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_collection_note))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val cancelText =
        composableLambdaInstance(777532233, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.action_cancel))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    /**
     * Lambdas with no receiver fit slots typed as plain composable content, such as titles and
     * dialog text. A lambda's receiver type must match the slot it is passed to.
     */
    internal val organizeTitleText =
        composableLambdaInstance(-1137250674, false) @Composable {
            Text(stringResource(R.string.chat_saved_organize_title))
        } as @Composable () -> Unit

    internal val privateNoteText =
        composableLambdaInstance(-1499012897, false) @Composable {
            Text(stringResource(R.string.chat_saved_private_note))
        } as @Composable () -> Unit

    internal val reviewCurrentText =
        composableLambdaInstance(1507914269, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_review_current))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val discardText =
        composableLambdaInstance(580772258, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_discard))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val keepEditingText =
        composableLambdaInstance(1108166308, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_keep_editing))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val discardTitleText =
        composableLambdaInstance(-1029541975, false) @Composable {
            Text(stringResource(R.string.chat_saved_discard_title))
        } as @Composable () -> Unit

    internal val discardBodyText =
        composableLambdaInstance(-765844950, false) @Composable {
            Text(stringResource(R.string.chat_saved_discard_body))
        } as @Composable () -> Unit

    internal val useSavedText =
        composableLambdaInstance(1944594073, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_use_saved))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val keepDraftText =
        composableLambdaInstance(1964135195, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_keep_draft))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val currentTitleText =
        composableLambdaInstance(620842720, false) @Composable {
            Text(stringResource(R.string.chat_saved_current_title))
        } as @Composable () -> Unit

    internal val searchText =
        composableLambdaInstance(1140448958, false) @Composable {
            Text(stringResource(R.string.chat_saved_search))
        } as @Composable () -> Unit

    /**
     * Icons.Default refers to the same set as Icons.Filled. The description labels this icon for
     * accessibility services.
     */
    internal val clearSearchIcon =
        composableLambdaInstance(-1049453959, false) @Composable {
            Icon(Icons.Default.Close, stringResource(R.string.chat_saved_clear_search))
        } as @Composable () -> Unit

    internal val searchHintText =
        composableLambdaInstance(-321304879, false) @Composable {
            Text(stringResource(R.string.chat_saved_search_hint))
        } as @Composable () -> Unit

    internal val allCollectionsText =
        composableLambdaInstance(998784510, false) @Composable {
            Text(stringResource(R.string.chat_saved_all_collections))
        } as @Composable () -> Unit

    internal val selectShownText =
        composableLambdaInstance(-1091460956, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_select_shown))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val moveToText =
        composableLambdaInstance(2066218398, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_move_to))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val removeBookmarksText =
        composableLambdaInstance(2111523917, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_remove_bookmarks))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    /**
     * This shows the same string as retryText but is a separate instance with its own key. The
     * same holds for cancelLabelText and cancelText.
     */
    internal val retryButtonText =
        composableLambdaInstance(-60857978, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.action_retry))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val cancelLabelText =
        composableLambdaInstance(-1886208165, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.action_cancel))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val removeBodyText =
        composableLambdaInstance(-1479521003, false) @Composable {
            Text(stringResource(R.string.chat_saved_remove_body))
        } as @Composable () -> Unit

    internal val doneText =
        composableLambdaInstance(455580381, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.action_done))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val openChatText =
        composableLambdaInstance(-613180343, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_open_chat))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val replyQuoteText =
        composableLambdaInstance(-739040052, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_saved_reply_quote))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }

    internal val newForwardTitleText =
        composableLambdaInstance(1058410411, false) @Composable { _: RowScope ->
            Text(stringResource(R.string.chat_new_forward_title))
        }.let { slot<@Composable RowScope.() -> Unit>(it) }
}
