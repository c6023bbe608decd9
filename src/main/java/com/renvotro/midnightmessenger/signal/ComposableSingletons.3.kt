package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Each lambda is held in a val of an object, so it is built once on first access and the same
 * instance is passed on every recomposition.
 */
internal object ComposableSingletons {

    internal object GetVerifiedScreenKt {
        /**
         * Back arrow icon for the top bar.
         */
        internal val `lambda$679927136` = @Composable {
            // The description is looked up during composition, so it follows the current locale
            // rather than one fixed at load.
            Icon(
                imageVector        = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back)
            )
        }

        /**
         * Bullet points describing the verification flow.
         */
        internal val `lambda$1901862256` = @Composable {
            // Column stacks its children, so the order of the Point calls below is the display
            // order, top to bottom.
            Column(
                modifier            = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Markers are Strings, not Chars, because several of them, like "🗂️" and "1️⃣",
                // span more than one code point.
                Point("🪪", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_app))
                Point("🙂", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_face))
                Point("🔞", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_age))
                Point("🗂️", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_stored))
                Point("1️⃣", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_one))
            }
        }

        internal val `lambda$-543981406`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_start))
        }

        internal val `lambda$1183831215`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.pass_how_button))
        }

        internal val `lambda$505630816`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_finished))
        }

        internal val `lambda$-2061523859`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_open_again))
        }

        /**
         * AppType.labelMedium is passed as fontSize, so it has to be a TextUnit, not a TextStyle.
         */
        internal val `lambda$-1647057345`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.zkh_install_small), fontSize = AppType.labelMedium)
        }

        internal val `lambda$708283391`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove))
        }

        internal val `lambda$1792972096`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_start_again))
        }

        internal val `lambda$1992844738`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_check_again))
        }

        internal val `lambda$1757895613`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_check_again))
        }

        internal val `lambda$840414445`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.action_cancel))
        }

        internal val `lambda$-144038030` = @Composable {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove_title))
        }

        internal val `lambda$804451699` = @Composable {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove_text))
        }

        internal val `lambda$643387147`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.action_retry))
        }

        internal val `lambda$2124948803`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove))
        }
    }

}
