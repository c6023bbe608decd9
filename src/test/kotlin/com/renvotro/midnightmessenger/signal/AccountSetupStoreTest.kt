package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Job: the first-run setup resumes where it stopped after a restart, as the setup screen loads it. */
@RunWith(AppRunner::class)
class AccountSetupStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("account_setup_flow", Context.MODE_PRIVATE)

    /** A new process: the store has not read its preferences yet. */
    private fun restart() {
        AccountSetupStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(AccountSetupStore, false)
        AccountSetupStore.clear(context)
    }

    @Test
    fun setupResumesAfterRestartAndSkipsOn() {
        restart()
        // The earlier run created the account and was on the email step with setup open.
        prefs.edit().putString("state_v1", "v1;EMAIL;1;USERNAME;;0").putBoolean("open", true).commit()
        AccountSetupStore.load(context, accountExists = true)
        assertEquals(AccountSetupStore.Mode.CREATE, AccountSetupStore.mode.value)
        assertEquals(SetupStep.EMAIL, AccountSetupStore.state.value?.step)
        assertEquals(8, AccountSetupStore.remaining())
        // Skipping email moves on and is written for the next start.
        AccountSetupStore.update(context, AccountSetupFlow.skip(AccountSetupStore.state.value!!))
        assertEquals("v1;MEDIA;1;USERNAME;EMAIL;0", prefs.getString("state_v1", null))
    }

    @Test
    fun savedProgressWithoutTheAccountStartsOver() {
        restart()
        prefs.edit().putString("state_v1", "v1;MEDIA;1;USERNAME;;0").putBoolean("open", true).commit()
        AccountSetupStore.load(context, accountExists = false)
        assertNull(AccountSetupStore.state.value)
        assertNull(AccountSetupStore.mode.value)
        assertNull(prefs.getString("state_v1", null))
        // A setup that never made the account is dropped when it is closed; one that did is kept.
        AccountSetupStore.open(context, AccountSetupStore.Mode.CREATE)
        AccountSetupStore.close(context)
        assertNull(AccountSetupStore.state.value)
        AccountSetupStore.open(context, AccountSetupStore.Mode.CREATE)
        AccountSetupStore.update(context, AccountSetupFlow.complete(AccountSetupFlow.complete(AccountSetupStore.state.value!!)))
        AccountSetupStore.close(context)
        assertEquals(SetupStep.EMAIL, AccountSetupStore.state.value?.step)
        // Once the account exists, Back never returns to the username step.
        assertNull(AccountSetupFlow.back(AccountSetupStore.state.value!!))
    }
}
