/*
 * Signs up, then runs the profile save helper with a name, a bio and two Compose state holders:
 * one for an error and one for the profile to show. It checks that the error stays null, that the
 * shown state holds both saved fields, and that the account's own profile reports the new name.
 */
package com.renvotro.midnightmessenger.signal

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

/** Own profile edit: a saved name and bio come back as the profile shown. */
@RunWith(AppRunner::class)
class SaveProfileAndRefreshTest {
    @Test
    fun savedProfileIsShown() = runBlocking {
        signUp()
        val error = mutableStateOf<String?>(null)
        // Starts null. The helper must fill it with the refreshed profile.
        val shown = mutableStateOf<com.renvotro.midnightmessenger.signalpilot.OwnProfile?>(null)
        saveProfileAndRefresh(ctx, com.renvotro.midnightmessenger.signalpilot.OwnProfile("Night Owl", bio = "Up late"), error, shown)
        assertNull(error.value)
        assertEquals("Night Owl" to "Up late", shown.value!!.displayName to shown.value!!.bio)
        // Read straight from SignalMessaging rather than from the state holder, to confirm the
        // save reached the account and not only the screen state.
        assertEquals("Night Owl", SignalMessaging.ownProfile().displayName)
    }
}
