/*
 * Supplies ready-made composable lambdas for buttons, a back icon and dialog texts. Each one
 * resolves its string resource when composed, so the labels follow the current locale. Those typed
 * RowScope.() -> Unit match button content slots, while the plain () -> Unit ones fit slots
 * without a row receiver, such as an icon, a title or a field label.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

object ComposableSingletonsVerificationCenterUiKt {
    internal val verifyLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ver_c_verify))
    }
    /**
     * The second argument is the icon's content description, which accessibility services read
     * aloud; the AutoMirrored arrow flips in right-to-left layouts.
     */
    internal val backIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.action_back)
        )
    }
    internal val checkAgainLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ver_c_check_again))
    }
    internal val howButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pass_how_button))
    }
    internal val ageLinkLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mid_age_link))
    }
    internal val sendCodeLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_send_code))
    }
    internal val confirmLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_confirm))
    }
    internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }
    internal val emailTitleLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.ver_c_email_title))
    }
    internal val emailLabelLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.onb_email_label))
    }
}
