package com.renvotro.midnightmessenger.passport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * The hand-off to the ZKPassport app and its pure decisions.
 */
object ZkPassportHandoff {

    const val MINUTES = 2

    /** The store pages to fetch the app from. */
    const val PLAY_STORE_URL = "https://play.google.com/store/search?q=ZKPassport&c=apps"
    const val APP_STORE_URL = "https://apps.apple.com/app/id6477371975"

    /** Where the user is in handing it over. */
    enum class Step {
        /** Before anything: explaining the hand-off and confirming it. */
        EXPLAIN,
        /** The app has opened: waiting to hear back. */
        OPENED,
        /** There was no app to take it, so it still needs installing. */
        NEEDS_INSTALL,
    }

    /**
     * Where the hand-off stands after trying to open the link: it only needs an install when the
     * device could tell and no app took it.
     */
    fun afterOpen(openedInApp: Boolean, canTell: Boolean): Step =
        if (openedInApp || !canTell) Step.OPENED else Step.NEEDS_INSTALL

    /** Whether coming back should run the checks: not while the app still needs installing. */
    fun checksOnReturn(step: Step): Boolean = step != Step.NEEDS_INSTALL

    /**
     * Opens the link in an app other than a browser where the device can tell, and returns the
     * resulting step.
     */
    fun open(context: Context, url: String): Step {
        // BROWSABLE limits the match to apps that accept links from the web.
        val take = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Starting an activity from a context that is not an Activity needs a new task.
        if (context !is Activity) take.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Below Android 11 there is no way to tell whether an app took the link, so open it anyway.
        if (!canTell()) {
            // Not caught here, so an ActivityNotFoundException from this call reaches the caller.
            context.startActivity(take)
            // Assumed opened, so this path never yields NEEDS_INSTALL.
            return afterOpen(openedInApp = true, canTell = false)
        }

        return try {
            // Fails with ActivityNotFoundException when only a browser would handle the link.
            context.startActivity(take.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER))
            // Reached only when an app other than a browser accepted the link.
            afterOpen(openedInApp = true, canTell = true)
        } catch (e: ActivityNotFoundException) {
            // Only a browser or nothing would take the link, so the app is taken as not installed.
            afterOpen(openedInApp = false, canTell = true)
        }
    }

    /** Opens the link in whatever handles it, a browser included; false if nothing does. */
    fun openInBrowser(context: Context, url: String) = try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    /** Whether the device can tell that no app but a browser would take the link (Android 11+). */
    fun canTell(sdk: Int = Build.VERSION.SDK_INT) = sdk >= Build.VERSION_CODES.R
}
