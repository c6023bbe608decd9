package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Job: every relay call runs on the one warm account, opened from its files when needed and dropped while private chats are off. */
@RunWith(AppRunner::class)
class LockedBodyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun callsReopenTheAccountFromItsFilesAndStopWhileOff() = runBlocking {
        val me = TestAccounts.signUp(context)
        val id = SignalMessaging.myAccountId()
        SignalMessaging.setEnabled(context, false)
        assertEquals(SignalState.Off, SignalMessaging.state.value)
        assertEquals(emptyList<Any>(), SignalMessaging.sync(context))
        assertNull(SignalMessaging.myAccountId())
        // Switched back on, the next call opens the same account from its files.
        context.getSharedPreferences("signal_messaging", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        SignalMessaging.sync(context)
        assertEquals(id, SignalMessaging.myAccountId())
        assertEquals(me, (SignalMessaging.state.value as SignalState.Ready).let { SignalMessaging.myUsername() })
    }
}
