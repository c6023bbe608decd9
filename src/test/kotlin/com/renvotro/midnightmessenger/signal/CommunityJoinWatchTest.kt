/*
 * Drives the real MainActivity through a Compose test rule to check how joins are followed. In the
 * first test the Community tab announces a community once the owner's side has let this user in.
 * In the second, the setup's communities step joins two communities and its summary shows the
 * count. Each test calls signedIn, which starts the app as a new user, signs up, skips the tour if
 * it appears, and makes a peer that owns the communities. Both accounts sync inside eventually,
 * because admission needs the owner's side to handle the request and this phone to pick up the new
 * group.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.uniqueName
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Communities you asked to join: announced once you're in, and counted by the setup. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CommunityJoinWatchTest {
    /**
     * Launches MainActivity; NewUser and the tap, text and wait helpers all act through this rule.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun signedIn(): Peer {
        NewUser.start(app)
        runBlocking { signUp() }
        // The tour may not appear, so it waits at most three seconds and taps only when the text
        // shows.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        // Made after sign-up; its account owns the communities in both tests.
        return Peer("owner")
    }

    /** Job: a join request that went through is watched, and the Community tab announces the community once in. */
    @Test
    fun aJoinedCommunityIsAnnounced() {
        val owner = signedIn()
        val handle = uniqueName("owls")
        val group = owner.account.createCommunity("Night Owls", handle, "Late walks", true, CommunityRules(CommunityRules.OPEN))
        // Goes through the directory lookup, as a join screen would, to get the listing that
        // requestToJoin takes.
        val found = runBlocking { CommunityDirectoryApi.joinDetails(handle) } as CommunityDirectoryApi.JoinLookup.Found
        assertNull(runBlocking { SignalMessaging.requestToJoin(ctx, found.listing, null) })
        // The tab is opened before the owner syncs, so the announcement has to appear on a tab
        // already on screen.
        assertTrue(app.tap("Community"))
        // An open community lets people in as their request reaches the owner's phone.
        assertTrue(eventually { owner.account.sync(); runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.group(group) != null })
        // The screen text is the failure message, so a failed wait prints what was showing.
        assertTrue(app.screenText().toString(), app.waitForText("You're in Night Owls"))
    }

    /** Job: the communities joined at the setup's communities step are counted in its summary. */
    @Test
    fun theSetupSummaryCountsTheCommunitiesJoined() {
        val owner = signedIn()
        // Two open communities with empty descriptions, each wrapped as a DirectoryCommunity from
        // the returned group id, handle and name, as the step's picks.
        val picks = listOf("Night Owls", "Early Birds").map { name ->
            val handle = uniqueName("c")
            DirectoryCommunity(owner.account.createCommunity(name, handle, "", true, CommunityRules(CommunityRules.OPEN)), handle, name, "")
        }
        // joining starts false and problems starts non-empty, so the wait below passes only after
        // communitiesJoin has run and emptied problems.
        val joining = mutableStateOf(false)
        val problems = mutableStateOf<List<String>>(listOf("not yet"))
        // The join runs on an IO scope, not the test thread, so the test waits for it by watching
        // joining and problems.
        communitiesJoin(null, picks, {}, CoroutineScope(Dispatchers.IO), joining, ctx, problems)
        assertTrue(eventually { !joining.value && problems.value.isEmpty() })
        // The count read by the summary; two picks must give two.
        assertEquals(2, AccountSetupResults.joined)
        AccountSetupStore.open(ctx, AccountSetupStore.Mode.CREATE)
        // Opening the store in CREATE mode and moving to DONE with USERNAME and COMMUNITIES marked
        // done lets the running activity show the summary with the count above.
        AccountSetupStore.update(ctx, SetupState(SetupStep.DONE, accountCreated = true, done = setOf(SetupStep.USERNAME, SetupStep.COMMUNITIES)))
        assertTrue(app.screenText().toString(), app.waitForText("Joined 2 communities"))
    }
}
