/*
 * Three tests of group administration against the relay, with peer accounts acting on other
 * phones. The first makes a group through `createGroupFromCard`, first with a bad member list and
 * then a messy one, and leaves it through `leaveGroupAndNotify`. The second has an owner peer
 * create a community with this account and bob in it; after both accept, a pin, a report and a
 * leave are each checked from the other side. The third creates a community here, then removes one
 * peer and bans another. Another account's changes are seen only after a sync, hence the
 * `syncUntil` and `eventually` loops.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.uniqueName
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: group admin from the group card and group info (create, leave), against the relay stand-in. */
@RunWith(AppRunner::class)
class GroupAdminTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun groupMadeFromTheCardThenLeft() = runBlocking {
        TestAccounts.signUp(context)
        val peer = TestAccounts.peer()
        val name = mutableStateOf("Hikers")
        // A leading space, an `@` and empty comma entries; the assertions after the second call
        // show that this list still makes the group with the peer.
        val members = mutableStateOf(" @${peer.username()},, ")
        val open = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        var created: String? = null
        // An unknown name fails and keeps the form.
        members.value = "nobody-${System.nanoTime()}"
        createGroupFromCard(context, name, members, { created = it }, open, error, busy)
        // On failure an error is set and the form stays open.
        assertNotNull(error.value)
        assertTrue(open.value)
        members.value = " @${peer.username()},, "
        // Cleared so that the next assertion judges the second call alone.
        error.value = null
        createGroupFromCard(context, name, members, { created = it }, open, error, busy)
        assertNull(error.value)
        // On success the form closes and the callback has received the new group's id.
        assertFalse(open.value)
        val group = SignalMessaging.group(created!!)!!
        assertEquals("Hikers", group.name)
        assertTrue(peer.accountId in group.members)

        val notice = mutableStateOf<String?>(null)
        // The dialog starts as "leave"; leaving clears it to null and sets the notice.
        val dialog = mutableStateOf<String?>("leave")
        leaveGroupAndNotify(context, group, notice, mutableStateOf(true), dialog)
        assertEquals(context.getString(R.string.comm_you_left), notice.value)
        assertNull(dialog.value)
    }

    /**
     * Each attempt syncs this phone's account once and then runs `check`. `eventually` repeats
     * this and returns a Boolean for `assertTrue`.
     */
    private fun syncUntil(check: () -> Boolean) = eventually { runBlocking { SignalMessaging.sync(ctx) }; check() }

    /** Job: an owner's pin for everyone, a member's report to moderators and a member's leave reach the other phones. */
    @Test
    fun communityChangesReachTheOtherMembers() = runBlocking {
        signUp()
        val me = SignalMessaging.myAccountId()!!
        val owner = Peer("owner")
        val bob = Peer("bob")
        val group = owner.account.createCommunity("Lido Swimmers", uniqueName("lido"), "Dawn lanes", true, CommunityRules())
        // Adds this account and bob by account id.
        owner.account.addGroupMembers(group, emptyList(), listOf(me, bob.id))
        assertTrue(syncUntil { SignalMessaging.group(group) != null })
        // A null from accepting the invitation means no error.
        assertNull(SignalMessaging.answerGroupInvitation(context, group, true))
        // Bob must sync before the group is visible to his account.
        assertTrue(eventually { bob.account.sync(); bob.account.group(group) != null })
        bob.account.answerGroupInvitation(group, true)
        owner.account.sendGroupText(group, "Pool opens at 7", null, emptyList(), null, null, false)
        // `single` fails if the message is missing or appears twice.
        owner.account.pinMessage(owner.account.groupConversation(group).single { it.text == "Pool opens at 7" }, true)
        assertTrue(syncUntil { SignalMessaging.pinnedMessage(group)?.text == "Pool opens at 7" })

        bob.account.sendGroupText(group, "cheap goggles, dm me", null, emptyList(), null, null, false)
        assertTrue(syncUntil { SignalMessaging.groupConversation(group).any { it.text == "cheap goggles, dm me" } })
        val error = mutableStateOf<String?>(null)
        // Reports bob's message with the reason "spam"; the close callback does nothing here.
        reportAndClose(context, SignalMessaging.groupConversation(group).single { it.text == "cheap goggles, dm me" }, mutableStateOf("spam"), error) {}
        assertNull(error.value)
        // The owner sees, after syncing, a report whose target author is bob.
        assertTrue(eventually { owner.account.sync(); owner.account.groupReports(group).any { it.targetAuthor == bob.id } })

        // Leaves with the latest local snapshot of the group.
        leaveGroupAndNotify(context, SignalMessaging.group(group)!!, mutableStateOf(null), mutableStateOf(true), mutableStateOf("leave"))
        assertTrue(eventually { owner.account.sync(); me !in owner.account.group(group)!!.members })
    }

    /** Job: a community's last other member, removed or banned from group info, is out on their own phone too. */
    @Test
    fun theLastMemberRemovedOrBannedIsOut() = runBlocking {
        signUp()
        // `getOrThrow` fails the test if the community can't be created.
        val group = SignalMessaging.createCommunity(context, "Canal Gardeners", uniqueName("canal"), "Towpath beds", true, CommunityRules()).getOrThrow()
        val notice = mutableStateOf<String?>(null)
        // Two rounds, remove and then ban, each with a new peer.
        for (ban in listOf(false, true)) {
            val member = Peer(if (ban) "banned" else "removed")
            assertNull(SignalMessaging.addGroupMembers(context, group, emptyList(), listOf(member.id)))
            assertTrue(eventually { member.account.sync(); member.account.group(group) != null })
            member.account.answerGroupInvitation(group, true)
            val info = SignalMessaging.group(group)!!
            if (ban) banMemberNotice(context, info, member.id, notice, mutableStateOf(true), mutableStateOf(member.id))
            else removeGroupMemberAndNotify(info, context, member.id, notice, mutableStateOf(true), mutableStateOf(member.id))
            assertEquals(context.getString(if (ban) R.string.comm_banned_member else R.string.comm_removed_member), notice.value)
            // Only this account is left after each round, so each peer is the last other member.
            assertEquals(listOf(SignalMessaging.myAccountId()), SignalMessaging.group(group)!!.members)
            // After syncing, the removed or banned peer no longer sees the group.
            assertTrue(eventually { member.account.sync(); member.account.group(group) == null })
        }
    }
}
