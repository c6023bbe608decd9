/*
 * A tap handler for a phone number entry. It binds the number and its name together with the
 * caller's carrier flag, setup callback, context, scope, busy and error states and open callback.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.model.Conversation
import kotlinx.coroutines.CoroutineScope

class NumberOpenAction(
    private val contactNumber: ContactNumber,
    private val carrierReady: Boolean,
    private val onSetupTexting: () -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val onOpenText: (Conversation) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Every captured value is forwarded unchanged to openText, which decides what the tap
        // leads to; only number and name come from contactNumber.
        openText(
          carrierReady = carrierReady,
          onSetupTexting = onSetupTexting,
          context = context,
          scope = scope,
          busy = busyState,
          error = errorState,
          onOpenText = onOpenText,
          number = contactNumber.number,
          name = contactNumber.name,
        )
    }
}
