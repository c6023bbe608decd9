package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Job: after a sync, 1:1 conversations with accepted people are measured toward a connection attestation. */
@RunWith(AppRunner::class)
class ConnectionMeterStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aConversationBothWaysIsMeasuredAndEraseForgetsIt() = runBlocking {
        SigaAccounts.signUp(context)
        val peer = SigaAccounts.peer()
        assertNull(SignalMessaging.sendText(context, peer.accountId, "hi"))
        peer.sync()
        peer.sendText(SignalMessaging.myAccountId()!!, "hi back", null, null, null, null, false, false, null)
        SignalMessaging.sync(context)
        assertTrue(SignalMessaging.isAccepted(peer.accountId))
        ConnectionMeterStore.afterSync(context, freshOneToOne = true)
        assertEquals(1, ConnectionMeterStore.status.value.measuring)
        val stored = File(context.noBackupFilesDir, "connection-meter-v1.bin")
        assertTrue(stored.exists())
        ConnectionMeterStore.erase(context)
        assertFalse(stored.exists())
        assertEquals(0, ConnectionMeterStore.status.value.measuring)
    }
}
