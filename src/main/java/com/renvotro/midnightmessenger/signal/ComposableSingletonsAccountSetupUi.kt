/*
 * Holds Compose content lambdas kept as top-level values, created once, for the onboarding and
 * account-setup screens. The RowScope lambdas fit a button's content slot, and each reads its
 * label from string resources when it composes. welcomeCardPage runs in a PagerScope for each page
 * index, looks up the matching entry in WELCOME_CARDS and draws its icon, title and body as one
 * card.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette

/**
 * Only the color is set here, so font size and weight come from the surrounding text style.
 */
internal val actionNotNowLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.action_not_now), color = MidnightPalette.ice) } 

/**
 * Uses the larger body size and semibold weight, unlike the plain not-now and terms labels.
 */
internal val createAccountButtonContent: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.onb_create_account), fontSize = AppType.bodyLarge, fontWeight = FontWeight.SemiBold) } 

/**
 * White text at the body-large size, matching the create-account label's size but without its
 * semibold weight.
 */
internal val haveAccountButtonContent: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.onb_have_account), color = Color.White, fontSize = AppType.bodyLarge) } 

internal val termsLinkButtonContent: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.onb_terms_link), color = MidnightPalette.ice) } 

/**
 * The pager passes the page index, which must be a valid index into WELCOME_CARDS. The spoken
 * position is one-based, so page 0 of three cards reads as 1 of 3.
 */
internal val welcomeCardPage: @Composable PagerScope.(page: Int) -> Unit = { page: Int ->
        val card = WELCOME_CARDS[page]
        val title = stringResource(card.title)
        val body = stringResource(card.body)
        // Whole card is read out as one spoken description
        val spoken = stringResource(
            R.string.onb_card_spoken,
            page + 1,
            WELCOME_CARDS.size,
            title,
            body,
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) { contentDescription = spoken },
            shape = RoundedCornerShape(18.dp),
            color = Color.White.copy(alpha = 0.10f),
        ) {
            // The 16 dp padding sits inside the rounded surface, so the icon badge and text stay
            // clear of the 18 dp corners.
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Clipping to a circle before the background gives a round 44 dp badge tinted with
                // the glow color at 25 percent alpha.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(MidnightPalette.glow.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null description keeps the icon silent, since the merged card description
                    // already names the card.
                    Icon(
                        imageVector = card.icon,
                        contentDescription = null,
                        tint = MidnightPalette.ice,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The text column starts after the 44 dp badge and the 12 dp gap, so its text
                // begins 56 dp in from the padded edge.
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        title,
                        color = Color.White,
                        fontSize = AppType.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The fixed 20 sp line height keeps the spacing of multi-line body text even
                    // within each card.
                    Text(
                        body,
                        color = MidnightPalette.ice,
                        fontSize = AppType.bodyMedium,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    } 

/**
 * The 18 dp icon and the 8 dp gap sit before the label, and the icon has no description because
 * the label text already names the action.
 */
internal val exploreCommunitiesButtonContent: (@Composable RowScope.() -> Unit) = {
                    Icon(
                        Icons.Default.Groups,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.onb_explore_communities))
                } 

/**
 * Plain text with no color or size set, so it takes its style from the enclosing button.
 */
internal val createCommunityButtonContent: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.onb_create_community)) } 

/**
 * Also unstyled, taking its color and size from the enclosing button.
 */
internal val haveLinkButtonContent: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.glink_have_link)) }
