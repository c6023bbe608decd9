package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

// Shared button labels, icons and titles used by the chat history pane.
internal object `ComposableSingletons$ChatHistoryPaneKt` {

    /**
     * Each value is built once and shared, so every recomposition gets the same lambda instance.
     * The text is still looked up through stringResource when it composes, so it follows locale
     * and configuration changes. The RowScope receiver lets it go straight into a Material 3
     * button's content slot, which lays its children out in a row.
     */
    internal val `lambda$1032751212`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_details))
    }

    /**
     * This close icon appears without visible text, so its description is the only label
     * accessibility services can announce for dismissing the notice.
     */
    internal val `lambda$-1978287393`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.main_history_dismiss_notice))
    }

    internal val `lambda$936356339`: @Composable () -> Unit = {
        Text(stringResource(R.string.main_history_search_messages))
    }

    /**
     * A null description makes screen readers skip this icon, leaving the accompanying text to
     * name the action.
     */
    internal val `lambda$-1267081420`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * This icon has no text beside it, so the description is what makes closing the search
     * reachable by accessibility services.
     */
    internal val `lambda$657320658`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.main_close_search))
    }

    internal val `lambda$-888037521`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_clear_text))
    }

    internal val `lambda$637076995`: @Composable () -> Unit = {
        Text(stringResource(R.string.main_history_saved_only))
    }

    internal val `lambda$-1818386352`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_retry_library))
    }

    internal val `lambda$-1828861895`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_reset))
    }

    internal val `lambda$341207945`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_retry))
    }

    internal val `lambda$1532953038`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_load_earlier))
    }

    internal val `lambda$-408000554`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_retry_cleanup))
    }

    internal val `lambda$-1541824620`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_close))
    }

    internal val `lambda$1602137711`: @Composable () -> Unit = {
        Text(stringResource(R.string.main_history_cleanup_title))
    }

    internal val `lambda$871373426`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_retry))
    }

    internal val `lambda$2110556311`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    internal val `lambda$-1314444112`: @Composable () -> Unit = {
        Text(stringResource(R.string.action_message))
    }

    internal val `lambda$-158464834`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_retry_text))
    }

    internal val `lambda$-613521488`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_reply))
    }

    internal val `lambda$1379911911`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_forward))
    }

    internal val `lambda$-1014214872`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_delete))
    }

    internal val `lambda$-1035336072`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_review_new_draft))
    }

    internal val `lambda$-917845236`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_select_messages))
    }

    internal val `lambda$1710193796`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_show_in_conversation))
    }

    /**
     * In the button's row, the 8 dp spacer keeps the label off the icon. The icon has no
     * description because the text beside it already names the action.
     */
    internal val `lambda$-1751842939`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AutoAwesome, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.main_history_reply_ideas))
    }
}
