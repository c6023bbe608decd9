package com.renvotro.midnightmessenger.ai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Writing style learned from sent texts, as the SMS send coordinator feeds it once a send is confirmed. */
@RunWith(AppRunner::class)
class WritingStyleTest {
    @Test
    fun confirmedSendsTeachTheStyleButSecretsDoNot() = runBlocking {
        val store = AndroidWritingStyleStore.get(ApplicationProvider.getApplicationContext<Application>())
        // the store drops changes asked for before its file is loaded
        withTimeout(5_000) { store.state.first { it.loaded } }
        store.setEnabled(true)
        withTimeout(5_000) { store.state.first { it.enabled } }
        store.observeConfirmedSent("Hey! Are we still on for tonight?")
        store.observeConfirmedSent("My password is hunter2, keep it safe")
        val profile = store.state.value.profile
        assertEquals(1, profile.sampleCount)
        assertEquals(1, profile.exclamationSamples)
        assertEquals(1, profile.greetingSamples)
    }
}
