package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/** Duration of one tour page, in milliseconds. */
const val TOUR_PAGE_MS = 6500L

/** Tour slides for the Android platform, in their full form. */
fun androidTourSlides(tour: WelcomeTour): List<WelcomeTour.Slide> =
    tour.slidesFor("android", full = true)

/**
 * Composable only because stringResource needs a composition. "Official" in any letter case
 * becomes the tour_official string resource; every other label is shown unchanged.
 */
@Composable
private fun tourAuthorLabel(tour: WelcomeTour): String =
    if (tour.authorLabel.equals("Official", ignoreCase = true))
        stringResource(R.string.tour_official)
    else tour.authorLabel

/** True when the target is an Android tour target and has a screen to open. */
fun androidCanOpen(target: String): Boolean =
    target in WelcomeTour.ANDROID_TARGETS &&
        TourNavigation.screenFor(target, full = true) != null
