/*
 * Draws the brand logo drawable, stretched to fill its bounds, under one shape shared by its
 * shadow, its clip and its hairline border; that shape is a rounded rectangle unless the caller
 * passes another.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/**
 * The Int is a percentage of the shorter side, so a 48dp square gets corners of about 11dp.
 */
val BrandLogoShape: Shape = RoundedCornerShape(23)

/**
 * The brand mark. The clip plus a hairline border in the same shape hold the edge
 * whatever shape is handed in.
 */
@Composable
fun BrandLogo(modifier: Modifier = Modifier, shape: Shape = BrandLogoShape) {
    val colors = CherAmi.colors
    // The shadow comes before the clip so it can show outside the clipped image. A null
    // contentDescription leaves the logo out of accessibility readouts.
    Image(
        painter = painterResource(R.drawable.ic_brand_logo),
        contentDescription = null,
        modifier = modifier
            .shadow(3.dp, shape, clip = false, ambientColor = colors.shadow, spotColor = colors.shadow)
            .clip(shape)
            .border(1.dp, colors.hairline, shape),
        contentScale = ContentScale.FillBounds,
    )
}
