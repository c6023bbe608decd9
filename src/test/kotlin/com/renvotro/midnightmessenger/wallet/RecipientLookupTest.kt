/*
 * Calls lookUpUsername and sendWalletRequestFromSheet directly with Compose state holders, on a
 * phone where chats are not set up. Each call must clear busy, leave found and asked untouched,
 * and put the matching string resource into message.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Picking a recipient by @username and asking for a wallet, before chats are set up on this phone. */
@RunWith(AppRunner::class)
class RecipientLookupTest {
    @Test
    fun withoutChatsTheUsernameIsNotFoundAndTheRequestIsRefusedWithTheButtonReleased() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Busy starts true so the test can see the lookup release it.
        val busy = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        val found = mutableStateOf<Pair<String, String>?>(null)
        val asked = mutableStateOf(false)
        lookUpUsername(context, "midnight", "preview", mutableStateOf("alice"), busy, message, found,
            mutableStateOf(emptyList()), asked)
        assertFalse(busy.value)
        assertNull(found.value)
        assertEquals(context.getString(R.string.wal_username_not_found, "alice"), message.value)

        // Busy is raised again, so the request's own release is what the next assertion checks.
        busy.value = true
        sendWalletRequestFromSheet(context, "acct-1" to "@alice", "midnight", "preview", busy, asked, message)
        assertFalse(busy.value)
        assertFalse(asked.value)
        assertEquals(context.getString(R.string.notif_err_set_up_chats_first), message.value)
    }
}
