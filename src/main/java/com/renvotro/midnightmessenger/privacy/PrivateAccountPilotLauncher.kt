/*
 * Gates launches into the companion package named by PACKAGE and parses replies coming back from
 * it. open and personIntent both read the host's and the companion's signing certificates and
 * require PrivatePilotIdentityPolicy to accept them. They then read the target ActivityInfo and
 * require it to be exported and enabled before building an explicit Intent. Routed destinations
 * also need the entry permission's owner and protection level accepted, and they go through
 * ENTRY_ALIAS instead of ACTIVITY. Each public method wraps its work in runCatching, so a failed
 * lookup or check becomes false or null rather than an exception.
 */
package com.renvotro.midnightmessenger.privacy

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import java.util.Collections
import java.util.IdentityHashMap

object PrivateAccountPilotLauncher {
    const val PACKAGE = "com.renvotro.midnightmessenger.privatepilot.liveprobe"
    const val ENTRY_ALIAS = "com.renvotro.midnightmessenger.privatepilot.PrivateInboxEntry"
    private const val ACTIVITY =
        "com.renvotro.midnightmessenger.privatepilot.PrivateEnrollmentActivity"
    const val ENTRY_ACTION =
        "com.renvotro.midnightmessenger.OPEN_PRIVATE_SECTION"
    val ENTRY_PERMISSION =
        "app.midnightselect.android.full.permission.PRIVATE_ACCOUNT_ENTRY"

    /**
     * Returns true only once startActivity returns. A missing package, null signingInfo, a refused
     * policy check or a launch error all give false.
     */
    fun open(
        context: Context,
        destination: PrivateAccountDestination = PrivateAccountDestination.HOME
    ): Boolean = runCatching {
        val host = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val pilot = context.packageManager.getPackageInfo(
            PACKAGE,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val hostSigner = requireNotNull(
            host.signingInfo
        ).apkContentsSigners
        val pilotSigner = requireNotNull(
            pilot.signingInfo
        ).apkContentsSigners
        check(
            PrivatePilotIdentityPolicy.accepts(
                pilot.packageName,
                pilot.longVersionCode,
                hostSigner.map { it.toByteArray() },
                pilotSigner.map { it.toByteArray() }
            )
        )
        // HOME starts ACTIVITY directly with no action or extras. Any other destination goes
        // through the alias, which is guarded by the permission.
        val usesRoute = destination != PrivateAccountDestination.HOME
        if (usesRoute) {
            val permission = context.packageManager.getPermissionInfo(ENTRY_PERMISSION, 0)
            check(
                PrivatePilotIdentityPolicy.acceptsRoute(
                    pilot.longVersionCode,
                    permission.packageName,
                    permission.protectionLevel
                )
            )
        }
        val component = ComponentName(
            PACKAGE,
            if (usesRoute) ENTRY_ALIAS else ACTIVITY
        )
        val entry = context.packageManager.getActivityInfo(component, 0)
        check(entry.exported && entry.enabled && entry.applicationInfo.enabled)
        check(entry.packageName == PACKAGE)
        // The alias must also be guarded by ENTRY_PERMISSION and point at ACTIVITY.
        if (usesRoute) {
            check(
                entry.permission == ENTRY_PERMISSION &&
                    entry.targetActivity == ACTIVITY
            )
        }
        val intent = Intent().setComponent(component)
        if (usesRoute) intent.action = ENTRY_ACTION
        if (usesRoute) intent.putExtra("section", destination.wire)
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // and runCatching would turn that into false.
        if (!activityContext(context)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    }.getOrElse { false }

    /**
     * Builds, but does not start, the routed person Intent, and null means some check failed. It
     * gives null outside an Activity context and, unlike open, never adds FLAG_ACTIVITY_NEW_TASK.
     */
    fun personIntent(context: Context, route: PrivatePersonRoute): Intent? = runCatching {
        check(activityContext(context))
        val host = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val pilot = context.packageManager.getPackageInfo(
            PACKAGE,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val permission = context.packageManager.getPermissionInfo(
            ENTRY_PERMISSION,
            0
        )
        // This route needs acceptsPersonRoute, not the acceptsRoute check that open uses.
        check(
            PrivatePilotIdentityPolicy.accepts(
                pilot.packageName,
                pilot.longVersionCode,
                requireNotNull(host.signingInfo).apkContentsSigners.map { it.toByteArray() },
                requireNotNull(pilot.signingInfo).apkContentsSigners.map { it.toByteArray() }
            ) &&
                PrivatePilotIdentityPolicy.acceptsPersonRoute(
                    pilot.longVersionCode,
                    permission.packageName,
                    permission.protectionLevel
                )
        )
        val entry = context.packageManager.getActivityInfo(
            ComponentName(PACKAGE, ENTRY_ALIAS),
            0
        )
        check(
            entry.exported &&
                entry.enabled &&
                entry.applicationInfo.enabled &&
                entry.permission == ENTRY_PERMISSION &&
                entry.targetActivity == ACTIVITY
        )
        Intent(ENTRY_ACTION).setComponent(ComponentName(PACKAGE, ENTRY_ALIAS))
            .putExtra("section", "person")
            .putExtra("username", route.username)
            .putExtra("request_nonce", route.nonce)
            .apply {
                // When the route has no account id, expected_account_id is left out rather than
                // sent as null.
                if (route.accountId != null) putExtra("expected_account_id", route.accountId)
            }
    }.getOrNull()

    /**
     * Opens HOME only when the installed companion's version code is at least 29. A lower version
     * or a missing package gives false without calling open.
     */
    fun openWelcome(context: Context): Boolean = runCatching {
        val version = context.packageManager.getPackageInfo(PACKAGE, 0).longVersionCode
        check(version >= 29L)
        open(context)
    }.getOrDefault(false)

    /**
     * Takes a reply only if it has no data, clip data, selector, flags or categories, and its
     * extras hold exactly username, request_nonce and account_id. Null extras, a missing key or
     * any extra key fail the check and give null.
     */
    fun personReply(intent: Intent?): PrivatePersonReply? = runCatching {
        check(
            intent != null &&
                intent.data == null &&
                intent.clipData == null &&
                intent.selector == null &&
                intent.flags == 0 &&
                intent.categories.isNullOrEmpty() &&
                intent.extras?.keySet() == setOf(
                    "username",
                    "request_nonce",
                    "account_id"
                )
        )
        // Each key must hold a String. A key of another type reads as null and fails
        // requireNotNull.
        PrivatePersonReply(
            requireNotNull(
                intent.getStringExtra(
                    "username"
                )
            ),
            requireNotNull(
                intent.getStringExtra(
                    "request_nonce"
                )
            ),
            requireNotNull(
                intent.getStringExtra(
                    "account_id"
                )
            )
        )
    }.getOrNull()

    // Follows the ContextWrapper chain (at most 16 levels, no cycles) looking for an Activity.
    private fun activityContext(context: Context): Boolean {
        // Membership is by reference, not equals, so a chain that returns to an earlier object
        // ends the walk with false.
        val seen = Collections.newSetFromMap(IdentityHashMap<Context, Boolean>())
        // Each step follows baseContext, and the sequence ends at the first context that is not a
        // ContextWrapper. For example, a wrapper around an Activity gives true on the second
        // element.
        generateSequence(context) { current ->
            (current as? ContextWrapper)?.baseContext
        }.take(16).forEach { current ->
            if (!seen.add(current)) return false
            if (current is Activity) return true
        }
        // Reached when the chain ends, or 16 contexts have been checked, without finding an
        // Activity.
        return false
    }
}
