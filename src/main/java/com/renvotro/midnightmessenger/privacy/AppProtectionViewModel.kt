/*
 * Holds the app-lock controller and a prompt session for as long as the view model lives. The
 * controller is given device storage, the view-model coroutine scope, a monotonic clock and a
 * live-call check.
 */
package com.renvotro.midnightmessenger.privacy

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvotro.midnightmessenger.calling.PhoneCalls
import com.renvotro.midnightmessenger.signal.SignalCalls

class AppProtectionViewModel(application: Application) : AndroidViewModel(application) {
    val promptSession = AppAuthenticationSession()
    /**
     * A call counts as live while a Signal call state is set or any phone call is listed.
     */
    val controller = AppProtectionController(
        storage = AndroidAppProtectionStorage(application),
        scope = viewModelScope,
        clock = SystemClock::elapsedRealtime,
        inCall = { SignalCalls.state.value != null || PhoneCalls.state.value.isNotEmpty() }
    )
}
