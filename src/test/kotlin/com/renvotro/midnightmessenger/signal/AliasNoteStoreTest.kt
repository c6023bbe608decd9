/*
 * Checks when the alias note shows on a community chip. Its seen-state lives in AliasNoteStore's
 * preferences, which are cleared first so no community starts marked as seen. A community created
 * before the first check gets the note until markSeen; one created afterwards never does.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: the one-time alias note on the community chip, for communities joined before aliases came. */
@RunWith(AppRunner::class)
class AliasNoteStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun noteShowsOnceForCommunitiesThatAlreadyExisted() = runBlocking {
        context.getSharedPreferences(AliasNoteStore.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        TestAccounts.signUp(context)
        val before = SignalMessaging.createCommunity(context, "Old Hall", TestAccounts.name("hall"), "", false, CommunityRules()).getOrThrow()
        assertTrue(AliasNoteStore.shows(context, before, showsUsername = false))
        // The note shows only while the chip is not showing the username.
        assertFalse(AliasNoteStore.shows(context, before, showsUsername = true))
        AliasNoteStore.markSeen(context, before)
        // markSeen stores the community, so the note does not come back.
        assertFalse(AliasNoteStore.shows(context, before, showsUsername = false))
        // A community made after the first look never had a username to miss.
        val after = SignalMessaging.createCommunity(context, "New Hall", TestAccounts.name("hall"), "", false, CommunityRules()).getOrThrow()
        // This community was created after shows() was first called, so the note never applies to
        // it.
        assertFalse(AliasNoteStore.shows(context, after, showsUsername = false))
    }
}
