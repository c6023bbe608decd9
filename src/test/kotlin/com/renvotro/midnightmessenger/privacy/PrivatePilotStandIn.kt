package com.renvotro.midnightmessenger.privacy

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.renvotro.midnightmessenger.host.AppRule
import com.renvotro.midnightmessenger.host.NewUser.settle
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * The private-account app (PrivateAccountPilotLauncher.PACKAGE), which is not part of this project
 * (tests): installed beside this app, signed by the same key, with its entry alias and the
 * permission that guards it. Its person route looks the asked username up among its own accounts
 * (an account is opened on the first ask) and hands back the username, the request's nonce and the
 * account id; a request that expects another account is cancelled.
 */
class PrivatePilotStandIn(private val app: AppRule) {
    private val accounts = mutableMapOf<String, String>()

    init {
        val activity = app.activity
        val pm = shadowOf(activity.packageManager)
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(7, 7, 7)))) }
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo = signing
        val pilot = ApplicationInfo().apply { packageName = PrivateAccountPilotLauncher.PACKAGE; enabled = true }
        fun entry(name: String) = ActivityInfo().apply {
            packageName = pilot.packageName; this.name = name; applicationInfo = pilot; exported = true; enabled = true
        }
        pm.installPackage(PackageInfo().apply {
            packageName = pilot.packageName; longVersionCode = 30; applicationInfo = pilot; signingInfo = signing
            activities = arrayOf(entry("com.renvotro.midnightmessenger.privatepilot.PrivateEnrollmentActivity"), entry(PrivateAccountPilotLauncher.ENTRY_ALIAS).apply {
                permission = PrivateAccountPilotLauncher.ENTRY_PERMISSION; targetActivity = "com.renvotro.midnightmessenger.privatepilot.PrivateEnrollmentActivity"
            })
        })
        pm.addPermissionInfo(PermissionInfo().apply {
            name = PrivateAccountPilotLauncher.ENTRY_PERMISSION; packageName = "app.midnightselect.android.full"; protectionLevel = PermissionInfo.PROTECTION_SIGNATURE
        })
    }

    /** Answers the person request the app has started for a result, once it has. */
    fun answerPerson() {
        val shadow = shadowOf(app.activity)
        // The app starts it once the screen's work (the link written off the main thread) is done.
        app.waitUntil(10_000) { app.settle(1); shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult.intent
        check(request.getStringExtra("section") == "person")
        val username = request.getStringExtra("username")!!
        val account = accounts.getOrPut(username) { UUID.randomUUID().toString().replace("-", "") }
        val expected = request.getStringExtra("expected_account_id")
        if (expected != null && expected != account) return shadow.receiveResult(request, Activity.RESULT_CANCELED, null)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("username", username)
            .putExtra("request_nonce", request.getStringExtra("request_nonce"))
            .putExtra("account_id", account))
    }
}
