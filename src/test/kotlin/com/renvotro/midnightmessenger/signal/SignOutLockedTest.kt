/*
 * Checks that signing out removes this phone's account and that the recovery code brings the same
 * account back. The test signs up and takes a recovery code while signed in. It then signs out and
 * checks the messaging state, the account folder and the background sync work. Last, it recovers
 * with the same username and code.
 */
package com.renvotro.midnightmessenger.signal

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Sign out and recover: signing out wipes this phone's account; the recovery code brings it back. */
@RunWith(AppRunner::class)
class SignOutLockedTest {
    @Test
    fun signOutThenRecoverWithTheCode() = runBlocking {
        val me = signUp()
        val id = SignalMessaging.myAccountId()
        // The code is taken while the account still exists; the !! fails the test at once when no
        // code comes back.
        val code = SignalMessaging.createRecoveryCode(ctx)!!
        assertNull(signOutLocked(false, ctx))
        assertEquals(SignalState.NeedsSetup, SignalMessaging.state.value)
        assertFalse(SignalMessaging.dir(ctx).exists())
        // single() fails unless exactly one work entry is recorded under the unique name
        // "signal-sync-v1", so sign-out must leave that one entry, in the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("signal-sync-v1").get().single().state)
        assertNull(SignalMessaging.recover(ctx, me, code))
        // Recovery with the username and code restores the account id read before sign-out.
        assertEquals(id, SignalMessaging.myAccountId())
    }
}
