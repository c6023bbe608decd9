/*
 * Holds composable lambdas that each draw one fixed piece of content. Most render a single Text
 * used as a button label, dialog title, field label or note; the others call AppDirection, call
 * LoftKeeperMedal, or draw a styled badge. Keeping them as vals of an object means each lambda is
 * built once and the same instance goes to every caller, so slot parameters stay equal between
 * recompositions. Lambdas typed with a RowScope receiver fit Row-based slots such as button
 * content, and the rest infer a plain @Composable () -> Unit. Resource strings are looked up with
 * stringResource each time a lambda is composed, so they follow the current locale, while a few
 * labels are fixed literals.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppDirection

/**
 * Static Compose content (button labels, dialog titles and field labels) used by the Founding UI screens.
 */
internal object ComposableSingletonsFoundingUiKt {
    /**
     * The RowScope receiver lets this be passed where a slot runs inside a Row, as Material 3
     * button content does; the body does not use the receiver itself.
     */
    internal val `lambda$-284085524`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_retry))
        }

    /**
     * This label is a literal rather than a string resource, so it reads the same in every locale.
     */
    internal val `lambda$-871384073`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text("Admin")
        }

    internal val `lambda$-568496682`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text("Reports")
        }

    internal val `lambda$-605559215`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.prof_phone_text_me))
        }

    internal val `lambda$1434304709`: @Composable RowScope.() -> Unit =
        @Composable
        {
            // Several vals in this object render the same cancel label, and each is its own
            // instance, so editing one leaves the others unchanged.
            Text(stringResource(R.string.action_cancel))
        }

    internal val `lambda$-1812202998` =
        @Composable
        {
            Text(stringResource(R.string.prof_phone_add_title))
        }

    internal val `lambda$238170715` =
        @Composable
        {
            Text(stringResource(R.string.prof_phone_number_label))
        }

    internal val `lambda$42332598` =
        @Composable
        {
            Text(stringResource(R.string.prof_phone_code_label))
        }

    internal val `lambda$1398574625`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_cancel))
        }

    internal val `lambda$-1938367044` =
        @Composable
        {
            Text(stringResource(R.string.prof_link_signup_title))
        }

    internal val `lambda$-2092894517` =
        @Composable
        {
            Text(stringResource(R.string.prof_link_code))
        }

    internal val `lambda$-875930313`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text("Refresh")
        }

    internal val `lambda$1771674041`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text("Close")
        }

    /**
     * This has the same text as the RowScope "Admin" val above but no receiver, so it fits slots
     * that take a plain composable instead.
     */
    internal val `lambda$1405697406` =
        @Composable
        {
            Text("Admin")
        }

    internal val `lambda$-1763416950`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text("Clear")
        }

    internal val `lambda$964868512`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_done))
        }

    internal val `lambda$-1009308377` =
        @Composable
        {
            Text(stringResource(R.string.prof_official_title))
        }

    internal val `lambda$-26728501`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_cancel))
        }

    internal val `lambda$985959329`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_change))
        }

    internal val `lambda$276475954`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_cancel))
        }

    internal val `lambda$-975189299` =
        @Composable
        {
            Text(stringResource(R.string.prof_username_change_title))
        }

    internal val `lambda$-1178639652` =
        @Composable
        {
            Text(stringResource(R.string.prof_username))
        }

    internal val `lambda$-326420817` =
        @Composable
        {
            Text(stringResource(R.string.prof_username_case_note))
        }

    internal val `lambda$614517665` =
        @Composable
        {
            Text(stringResource(R.string.prof_claim_code))
        }

    internal val `lambda$-847236172` =
        @Composable
        {
            Text(stringResource(R.string.prof_claim_code_note))
        }

    /**
     * The error color is read from MaterialTheme when this is composed, so it follows whatever
     * color scheme is active around the caller, unlike the default-colored labels here.
     */
    internal val `lambda$827840239`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(
                stringResource(R.string.prof_delete_row),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val `lambda$-1206313822`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_cancel))
        }

    internal val `lambda$5466855` =
        @Composable
        {
            Text(stringResource(R.string.prof_delete_title))
        }

    internal val `lambda$436962360` =
        @Composable
        {
            Text(stringResource(R.string.prof_delete_type))
        }

    internal val `lambda$-227964682` =
        @Composable
        {
            Text(stringResource(R.string.prof_give_to))
        }

    /**
     * This passes the give-to label val to AppDirection as its content. The body reads that
     * property only when invoked, so the declaration order of the two vals does not matter.
     */
    internal val `lambda$512710539` =
        @Composable
        {
            AppDirection(`lambda$-227964682`)
        }

    /**
     * A literal "@" with no receiver, so it is never translated and fits any plain composable
     * slot.
     */
    internal val `lambda$143407068` =
        @Composable
        {
            Text("@")
        }

    internal val `lambda$1420353777`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_cancel))
        }

    internal val `lambda$330849100` =
        @Composable
        {
            Text(stringResource(R.string.erase_title))
        }

    internal val `lambda$822307867` =
        @Composable
        {
            Text(stringResource(R.string.erase_type))
        }

    internal val `lambda$-2015938654`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.prof_sign_out))
        }

    internal val `lambda$1701952753`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_cancel))
        }

    internal val `lambda$1107387126` =
        @Composable
        {
            Text(stringResource(R.string.prof_sign_out_title))
        }

    internal val `lambda$1845881777`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.prof_sign_out_backup_first))
        }

    internal val `lambda$-274905442`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.prof_thank_you))
        }

    /**
     * This passes a fixed 56 dp size to LoftKeeperMedal rather than taking one from the caller.
     */
    internal val `lambda$-913062677` =
        @Composable
        {
            LoftKeeperMedal(size = 56.dp)
        }

    /**
     * TextAlign.Center centers each line within the Text's own width, so a title that wraps onto
     * several lines stays centered line by line.
     */
    internal val `lambda$1572001034` =
        @Composable
        {
            Text(stringResource(R.string.prof_cell_op_title), textAlign = TextAlign.Center)
        }

    /**
     * The 16 dp horizontal and 8 dp vertical padding sit inside the Text's bounds. In Material 3,
     * onPrimaryContainer is the content color meant for text on a primaryContainer surface, and
     * the bold weight sets this badge apart from the plain labels.
     */
    internal val `lambda$-114017160` =
        @Composable
        {
            Text(
                stringResource(R.string.prof_cell_op_badge),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
            )
        }
}
