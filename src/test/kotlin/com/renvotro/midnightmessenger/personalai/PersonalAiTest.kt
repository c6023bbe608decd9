package com.renvotro.midnightmessenger.personalai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.TestAccounts.name
import com.renvotro.midnightmessenger.signal.TestAccounts.peer
import com.renvotro.midnightmessenger.signal.SignalMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

/** The on-device Personal AI as the composer, the settings and the erase screens call it. */
@RunWith(AppRunner::class)
class PersonalAiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Job: writing help rewrites a draft; with no model downloaded the rules drafter does it, and "my style" needs the model. */
    @Test fun rewriteWithoutAModel() = runBlocking {
        val assistant = PersonalAi.assistant(context)
        val shorter = assistant.assist("i am really very sorry but i cant make it to dinner tonight", AssistTone.SHORTER, PersonalAiProfile())
        assertFalse(shorter.byModel)
        assertTrue(shorter.text.isNotBlank())
        try { assistant.assist("hello", AssistTone.MY_STYLE, PersonalAiProfile()); fail() } catch (e: PersonalAiError.NoModel) {}
        try { assistant.cowrite(emptyList(), "say yes", "", PersonalAiProfile()); fail() } catch (e: PersonalAiError.NoModel) {}
    }

    /** Job: style learning from my own sent 1:1 texts, kept sealed across a restart of the app's memory. */
    @Test fun learnsFromSentTexts() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("lu"), "Lu"))
        val peer = peer()
        assertNull(SignalMessaging.sendText(context, peer.accountId, "omg yes!! see u at 8 :)"))
        assertTrue(PersonalAi.update(context) { it.copy(profile = it.profile.copy(learnFromSent = true)) })
        assertEquals(1, PersonalAi.learnNow(context))
        PersonalAi.forget()
        assertEquals(1, PersonalAi.load(context)!!.profile.learned!!.samples)
    }

    /** Job: wiping the Personal AI drops its profile, and Cher Ami (same folder and key) keeps working after. */
    @Test fun wipeDropsTheProfile() = runBlocking {
        assertTrue(PersonalAi.update(context) { it.copy(onboarded = true) })
        PersonalAi.wipe(context)
        PersonalAi.forget()
        assertFalse(PersonalAi.load(context)!!.onboarded)
        CherAmiCompanion.send(context, "remember that I take the 7:40 train")
        CherAmiCompanion.forget()
        assertTrue(CherAmiCompanion.load(context).facts.any { "7:40" in it.text })
    }
}
