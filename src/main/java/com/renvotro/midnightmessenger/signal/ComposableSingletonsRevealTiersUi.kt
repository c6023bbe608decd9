/*
 * Holds ready-made composable blocks as fields of one object, so every reader of a field gets the
 * same lambda instance. Blocks with a RowScope receiver fit only slots that supply a row scope,
 * such as button content. The rest take no receiver and suit title, text or label slots. All
 * wording comes from string resources, so text changes belong in the resources rather than here.
 * The fields share no state and need no call order.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Composable lambdas shared by the reveal-tier UI.
 */
object ComposableSingletonsRevealTiersUiKt {
    /**
     * Reveal tiers explainer card content
     */
    internal val `lambda$-1553745530`: @Composable () -> Unit = @Composable {
        // spacedBy puts an 8 dp gap between each pair of children, so no explicit Spacer is
        // needed. Child order fixes the reading order: title, three tiers, then footer.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // onSecondaryContainer suits a secondary-container background. If the card's
            // background changes, this color and the footer's should change with it.
            Text(
                text = stringResource(R.string.prof_tiers_title),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.SemiBold
            )
            // Each TierLine call gets an emoji, a tier name and a tier body, in that argument
            // order.
            TierLine(
                "🔭",
                stringResource(R.string.prof_tier_discovery),
                stringResource(R.string.prof_tier_discovery_body)
            )
            TierLine(
                "💫",
                stringResource(R.string.prof_tier_mutual),
                stringResource(R.string.prof_tier_mutual_body)
            )
            // The connected tier takes the _wallet variant of its body string, not a plain
            // connected body.
            TierLine(
                "🤝",
                stringResource(R.string.prof_tier_connected),
                stringResource(R.string.prof_tier_connected_body_wallet)
            )
            // The footer's size comes from AppType.labelMedium passed as fontSize. The title
            // instead keeps the default size and uses SemiBold weight.
            Text(
                text = stringResource(R.string.prof_tiers_footer),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = AppType.labelMedium
            )
        }
    }

    /**
     * Withdraw-interest button content
     */
    internal val `lambda$-1439466304`: @Composable RowScope.() -> Unit = @Composable {
        // Because the receiver is RowScope, this block fits only row-scoped slots. It renders a
        // single Text and nothing else.
        Text(text = stringResource(R.string.prof_interest_withdraw_button))
    }

    /**
     * Interest button content
     */
    internal val `lambda$-824756455`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_interest_button))
    }

    /**
     * Withdraw button content
     */
    internal val `lambda$-858018557`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_withdraw))
    }

    /**
     * Keep button content
     */
    internal val `lambda$-1402891131`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_keep))
    }

    /**
     * Withdraw confirmation title
     */
    internal val `lambda$-1089035318`: @Composable () -> Unit = @Composable {
        // Unlike the button blocks, this one has no receiver, so it fits a plain composable slot
        // such as a dialog title.
        Text(text = stringResource(R.string.prof_withdraw_title))
    }

    /**
     * Withdraw confirmation text
     */
    internal val `lambda$-1361471605`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_withdraw_text))
    }

    /**
     * Remove button content
     */
    internal val `lambda$1946313865`: @Composable RowScope.() -> Unit = @Composable {
        // Draws on action_remove rather than a prof_ resource.
        Text(text = stringResource(R.string.action_remove))
    }

    /**
     * Add-area button content
     */
    internal val `lambda$1395674345`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_area_add))
    }

    /**
     * Cancel button content
     */
    internal val `lambda$-1002313493`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.action_cancel))
    }

    /**
     * Area confirmation title
     */
    internal val `lambda$-1986765968`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_area_confirm_title))
    }

    /**
     * Area confirmation text
     */
    internal val `lambda$-1038276239`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_area_confirm_text))
    }

    /**
     * Meetup place label
     */
    internal val `lambda$-1996919895`: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.prof_meetup_place_label))
    }

    /**
     * Tap-to-view overlay content for adult media
     */
    internal val `lambda$-917854436`: @Composable () -> Unit = @Composable {
        // Padding is 14 dp on the sides and 18 dp above and below. Children are centered
        // vertically so the 20 dp icon lines up with the text.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so accessibility services skip the icon and rely on the
            // text beside it.
            Icon(
                Icons.Default.VisibilityOff,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A fixed 10 dp gap separates the icon from the text. Both use onSurfaceVariant as
            // their color.
            Spacer(Modifier.width(10.dp))
            Text(
                text = stringResource(R.string.prof_adult_tap_to_view),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
