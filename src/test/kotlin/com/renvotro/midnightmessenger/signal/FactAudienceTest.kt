package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.Audience
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** Job: get verified — who may see each verified fact is chosen on the verified panel; and the account reads as not verified until a check is made. */
@RunWith(AppRunner::class)
class FactAudienceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun factAudienceIsSavedAndTheAccountIsNotYetVerified() = runBlocking {
        TestAccounts.signUp(context)
        assertEquals(Audience.CONTACTS, SignalMessaging.factAudience("age"))
        val reload = mutableStateOf(0)
        applyFactAudience(context, "age", Audience.MUTUAL, reload)
        assertEquals(1, reload.value)
        assertEquals(Audience.MUTUAL, SignalMessaging.factAudience("age"))
        assertEquals(Audience.CONTACTS, SignalMessaging.factAudience("country"))
        // No check has been made: the relay reports the account as not verified.
        assertFalse(CommunityDirectoryApi.verificationMe().getOrThrow()!!.verified)
    }
}
