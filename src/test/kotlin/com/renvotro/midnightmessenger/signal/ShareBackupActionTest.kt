/*
 * Signs up through TestAccounts, sends a message to a test peer, and makes a backup key and its
 * code. The share action runs in a Robolectric activity and is expected to start a chooser. The
 * test takes the stream URI out of the wrapped intent, checks its authority and reads the file
 * through the content resolver. The bytes then fail to restore with a fresh key and restore with
 * the key rebuilt from the code.
 */
package com.renvotro.midnightmessenger.signal

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatBackup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job: an encrypted chat backup is shared as a file through the .backup-share provider and restored with its code. */
@RunWith(AppRunner::class)
class ShareBackupActionTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun backupSharedAsAFileThenRestoredWithItsCode() = runBlocking {
        TestAccounts.signUp(context)
        val peer = TestAccounts.peer()
        assertNull(SignalMessaging.sendText(context, peer.accountId, "worth keeping"))
        val key = ChatBackup.newKey()
        // The code is taken from the original key before a copy is handed on, so the successful
        // restore below depends only on this code.
        val code = ChatBackup.code(key)
        val error = mutableStateOf<String?>(null)
        val step = mutableStateOf(CreateStep.Saving)
        val shared = mutableStateOf(false)
        // The backup dialog runs in the app's activity.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Passes a copy of the key and the file name. The trailing () runs the action.
        ShareBackupAction(screen, 1, {}, error, step, key.copyOf(), "chats (1).msbak", mutableStateOf(0), shared)()
        assertNull(error.value)
        assertEquals(CreateStep.Done, step.value)
        assertTrue(shared.value)

        // The intent the activity started, which must be a chooser wrapping the real share intent.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI's authority must be the app's package name followed by .backup-share.
        assertEquals(context.packageName + ".backup-share", uri.authority)
        // (left open: closing a provider stream needs java.io opened to Robolectric on JDK 17)
        val file = context.contentResolver.openInputStream(uri)!!.readBytes()

        // A wrong code opens nothing; the spoken code restores it.
        val restored = mutableStateOf<Int?>(null)
        restoreBackup(ChatBackup.newKey(), context, mutableStateOf(file), error, mutableStateOf(true), restored)
        assertNotNull(error.value)
        assertNull(restored.value)
        error.value = null
        // keyFromCode must rebuild the key from the code. A null here means the code did not
        // parse.
        restoreBackup(ChatBackup.keyFromCode(code)!!, context, mutableStateOf(file), error, mutableStateOf(true), restored)
        assertNull(error.value)
        assertNotNull(restored.value)
    }
}
