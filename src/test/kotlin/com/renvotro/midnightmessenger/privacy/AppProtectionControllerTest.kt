/*
 * Builds AppProtectionController over real encrypted storage, a coroutine scope, a clock lambda
 * and a dispatcher. Dispatchers.Unconfined runs its work immediately in the calling thread, so
 * state reads right after each call see the result. The first test advances a mutable clock
 * between stopped and resume calls to probe the auto-lock delay. The second test corrupts the
 * settings file and checks that the app and its widgets both stay locked.
 */
package com.renvotro.midnightmessenger.privacy

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** App lock as MainActivity drives it: the saved setting, unlocking, and locking again after the chosen time away. */
@RunWith(AppRunner::class)
class AppProtectionControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theAppLocksAgainOnlyAfterTheChosenTimeAway() {
        // The settings are written before the controller exists, so its first resume loads them.
        AndroidAppProtectionStorage(app).write(AppProtectionSettings(enabled = true, delay = AutoLockDelay.ONE_MINUTE))
        var now = 1_000L
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val controller = AppProtectionController(AndroidAppProtectionStorage(app), scope, { now }, Dispatchers.Unconfined)
        controller.resume(deviceLocked = false)
        // With the lock enabled, the first resume is both ready and locked.
        assertTrue(controller.state.value.ready && controller.state.value.locked)

        // challenge() is non-null while locked; authenticating with it unlocks and shows content.
        controller.authenticated(controller.challenge()!!)
        assertTrue(controller.state.value.showContent)

        controller.stopped(changingConfiguration = false)
        now += 30_000
        controller.resume(deviceLocked = false)
        assertFalse("30 s away keeps a one-minute lock open", controller.state.value.locked)

        controller.stopped(changingConfiguration = false)
        // Stopped at 31 000 and resumed at 91 000, 60 000 ms away, which exactly reaches the
        // one-minute delay and locks again.
        now += 60_000
        controller.resume(deviceLocked = false)
        assertTrue(controller.state.value.locked)
        // Cancels the scope so the controller's coroutines don't outlive the test.
        scope.cancel()
    }

    @Test
    fun anUnreadableSettingsFileKeepsTheAppAndItsWidgetsLocked() {
        // Overwrites the sealed settings file with a repeated byte that storage cannot read.
        java.io.File(app.noBackupFilesDir, "app-protection.enc").writeBytes(ByteArray(40) { 7 })
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val controller = AppProtectionController(AndroidAppProtectionStorage(app), scope, { 0L }, Dispatchers.Unconfined)
        controller.resume(deviceLocked = false)
        // A failed load reports loadFailed and keeps the lock on, rather than falling back to
        // unlocked.
        assertTrue(controller.state.value.loadFailed && controller.state.value.locked)
        assertFalse(controller.state.value.showContent)
        // appLockOnForWidgets reads the same file and also answers on for it.
        assertTrue("widgets treat an unreadable lock as on", appLockOnForWidgets(app))
        scope.cancel()
    }
}
