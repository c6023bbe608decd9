/*
 * Holds one shared instance of each small composable that the saved-messages screen passes into
 * Material slots, so each lambda is created once when the object initializes and the same instance
 * is reused on every composition. There are two shapes. Lambdas built with
 * composableLambdaInstance are cast to @Composable () -> Unit for slots that take no receiver, and
 * plain RowScope extension lambdas serve as button content. Every body looks up its string
 * resource when it composes, so nothing here holds state and the order of use does not matter.
 */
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
 * As a Kotlin object, all of its properties are initialized together on first access to any of
 * them, and every caller shares those instances.
 */
object ComposableSingletonsSavedMessagesScreenKt {
    /**
     * The string is the icon's content description, which accessibility services read. The cast
     * exposes the wrapper as an ordinary composable function so it fits parameters of that type.
     */
    internal val backIcon =
        composableLambdaInstance(1170113901, false) @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
        } as @Composable () -> Unit

    /**
     * The RowScope receiver matches button content slots, and these bodies never use it. The
     * string is resolved during composition, so a locale or configuration change still shows the
     * new text even though the lambda is shared. Row-slot labels are plain composable lambdas:
     * held in composableLambdaInstance they were wrapped twice, and the outer wrapper's call took
     * the inner one for a two-argument function (ClassCastException).
     */
    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    /**
     * Like the other RowScope properties below, it can only be invoked with a RowScope receiver.
     * It therefore fits button content slots and not the receiverless slots that the
     * composableLambdaInstance values fill.
     */
    internal val collectionNoteText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_collection_note))
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val organizeTitleText =
        composableLambdaInstance(-1137250674, false) @Composable {
            Text(stringResource(R.string.chat_saved_organize_title))
        } as @Composable () -> Unit

    internal val privateNoteText =
        composableLambdaInstance(-1499012897, false) @Composable {
            Text(stringResource(R.string.chat_saved_private_note))
        } as @Composable () -> Unit

    internal val reviewCurrentText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_review_current))
    }

    internal val discardText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_discard))
    }

    internal val keepEditingText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_keep_editing))
    }

    internal val discardTitleText =
        composableLambdaInstance(-1029541975, false) @Composable {
            Text(stringResource(R.string.chat_saved_discard_title))
        } as @Composable () -> Unit

    internal val discardBodyText =
        composableLambdaInstance(-765844950, false) @Composable {
            Text(stringResource(R.string.chat_saved_discard_body))
        } as @Composable () -> Unit

    internal val useSavedText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_use_saved))
    }

    internal val keepDraftText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_keep_draft))
    }

    internal val currentTitleText =
        composableLambdaInstance(620842720, false) @Composable {
            Text(stringResource(R.string.chat_saved_current_title))
        } as @Composable () -> Unit

    internal val searchText =
        composableLambdaInstance(1140448958, false) @Composable {
            Text(stringResource(R.string.chat_saved_search))
        } as @Composable () -> Unit

    /**
     * Icons.Default refers to the same icon set as Icons.Filled. The resolved string is the
     * content description, so screen readers announce this label instead of nothing.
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

    internal val selectShownText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_select_shown))
    }

    internal val moveToText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_move_to))
    }

    internal val removeBookmarksText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_remove_bookmarks))
    }

    /**
     * This shows the same string as retryText but is a separate instance. The same holds for
     * cancelLabelText and cancelText.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    internal val cancelLabelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val removeBodyText =
        composableLambdaInstance(-1479521003, false) @Composable {
            Text(stringResource(R.string.chat_saved_remove_body))
        } as @Composable () -> Unit

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    internal val openChatText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_open_chat))
    }

    internal val replyQuoteText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_saved_reply_quote))
    }

    /**
     * Despite the word title in its name, it has the RowScope receiver, so it fits button content
     * rather than a receiverless title slot. It also reads a chat_new_ string rather than a
     * chat_saved_ one.
     */
    internal val newForwardTitleText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_new_forward_title))
    }
}
