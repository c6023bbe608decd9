package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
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
        SigaAccounts.signUp(context)
        val peer = SigaAccounts.peer()
        val name = mutableStateOf("Hikers")
        val members = mutableStateOf(" @${peer.username()},, ")
        val open = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        var created: String? = null
        // An unknown name fails and keeps the form.
        members.value = "nobody-${System.nanoTime()}"
        createGroupFromCard(context, name, members, { created = it }, open, error, busy)
        assertNotNull(error.value)
        assertTrue(open.value)
        members.value = " @${peer.username()},, "
        error.value = null
        createGroupFromCard(context, name, members, { created = it }, open, error, busy)
        assertNull(error.value)
        assertFalse(open.value)
        val group = SignalMessaging.group(created!!)!!
        assertEquals("Hikers", group.name)
        assertTrue(peer.accountId in group.members)

        val notice = mutableStateOf<String?>(null)
        val dialog = mutableStateOf<String?>("leave")
        leaveGroupAndNotify(context, group, notice, mutableStateOf(true), dialog)
        assertEquals(context.getString(R.string.comm_you_left), notice.value)
        assertNull(dialog.value)
    }
}
