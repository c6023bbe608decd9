package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import com.renvotro.midnightmessenger.host.AppRule
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertNull
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** Test-side helpers for the signal/ tests. */
object SignalHarness {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** A username no other test of this JVM took (the relay stand-in lives as long as the JVM). */
    fun uniqueName(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(10)

    /** Signs this phone up through the app's own open registration (relay stand-in, solved puzzle). */
    suspend fun signUp(prefix: String = "me", delaySends: Boolean = false, loftHop: Boolean = false): String {
        val name = uniqueName(prefix)
        // Sends go out at once unless asked for the "delay sends" jitter (a privacy trick, on by default).
        PrivacyTricksStore.setDelaySends(ctx, delaySends)
        // Mail is waited for on the relay unless asked for the Loft hop (on by default), under
        // which the app looks for mail every 10 s.
        com.renvotro.midnightmessenger.privacy.LoftHopSetting.set(ctx, loftHop)
        assertNull(SignalMessaging.register(ctx, null, name, name.replaceFirstChar { it.uppercase() }))
        return name
    }

    /** Someone else, on another phone: an account of their own on the same relay. */
    class Peer(prefix: String = "peer") {
        val dir = File(ctx.cacheDir.parentFile, "peer-" + UUID.randomUUID()).apply { mkdirs() }
        val account: SignalAccount
        val username: String
        init {
            val puzzle = kotlinx.coroutines.runBlocking { SignalMessaging.solveSignupPuzzle() }.getOrThrow()!!
            username = uniqueName(prefix)
            account = SignalAccount.registerOpen(dir, SignalMessaging.sealer(), "https://relay.example", username, puzzle.challenge, puzzle.nonce)
        }
        val id: String get() = account.accountId
        fun say(toUsername: String, text: String) {
            val to = account.findContact(toUsername)!!.accountId
            account.sendText(to, text, null, null, null, null, false, false, null)
        }
        fun inbox(): List<ChatEntry> { account.sync(); return account.conversation(SignalMessaging.myAccountId()!!) }
        /** Sends [payload] to this phone as their app does, for kinds the test's account has no call for. */
        fun sendToMe(payload: ChatPayload, at: Long) {
            SignalAccount::class.java.getDeclaredMethod(
                "send", String::class.java, String::class.java, ByteArray::class.java, Long::class.javaPrimitiveType, Long::class.javaObjectType,
            ).apply { isAccessible = true }.invoke(account, SignalMessaging.myAccountId(), null, payload.encode(), at, null)
        }
    }

    /** Runs [worker] once as WorkManager would (its own parameters), and gives its result. */
    suspend fun <W : ListenableWorker> runWorker(make: (Context, WorkerParameters) -> W): ListenableWorker.Result {
        val wm = WorkManager.getInstance(ctx) as WorkManagerImpl
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default, wm.workTaskExecutor,
            wm.configuration.workerFactory, { _, _, _ -> com.google.common.util.concurrent.Futures.immediateVoidFuture() }, { _, _, _ -> com.google.common.util.concurrent.Futures.immediateVoidFuture() },
        )
        val worker = make(ctx, params)
        return (worker as androidx.work.CoroutineWorker).doWork()
    }

    /** Polls [check] on real time (work runs on IO threads) for up to [seconds]. */
    fun eventually(seconds: Int = 15, check: () -> Boolean): Boolean {
        repeat(seconds * 10) { if (check()) return true; Thread.sleep(100) }
        return check()
    }

    /** Lets the app's clock run until [text] shows (background work runs on real threads). */
    fun AppRule.waitForText(text: String, seconds: Int = 20): Boolean {
        repeat(seconds * 2) {
            if (screenText().any { text in it }) return true
            settle(1)
            Thread.sleep(250)
        }
        return screenText().any { text in it }
    }

    /** Taps the last node showing [label] (a dialog's button sits after the screen's). */
    fun AppRule.tapLast(label: String): Boolean {
        val nodes = onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes()
        if (nodes.isEmpty()) return false
        onAllNodes(hasText(label) and hasClickAction())[nodes.size - 1].performSemanticsAction(SemanticsActions.OnClick)
        settle()
        return true
    }
}
