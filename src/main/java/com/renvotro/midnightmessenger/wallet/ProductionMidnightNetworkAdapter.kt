package com.renvotro.midnightmessenger.wallet

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The wallet dashboard's connection to the official Midnight wallet SDK through [port]. This build
 * ships no SDK runtime on the phone, so the default port is [MidnightWalletSdkUnavailable] and a
 * connect attempt ends in the ERROR phase with its reason.
 */
internal class ProductionMidnightNetworkAdapter(
    private val port: MidnightWalletSdkPort,
) : MidnightNetworkAdapter {
    constructor(context: Context) : this(MidnightWalletSdkUnavailable())

    private val current = MutableStateFlow(MidnightWalletSnapshot.disconnected())
    override val state: StateFlow<MidnightWalletSnapshot> = current

    override suspend fun connect(): Result<Unit> {
        current.value = current.value.copy(phase = MidnightConnectionPhase.CONNECTING, statusDetail = "Connecting")
        return port.connect().fold(
            onSuccess = { refresh().map { } },
            onFailure = { failed(it); Result.failure(it) },
        )
    }

    override suspend fun refresh(): Result<MidnightWalletSnapshot> =
        port.synchronizedSnapshot()
            .onSuccess { current.value = it }
            .onFailure { failed(it) }

    override suspend fun disconnect() {
        try {
            port.disconnect()
        } finally {
            current.value = MidnightWalletSnapshot.disconnected()
        }
    }

    /** Keeps the last values but marks them as not usable, with the reason in the status line. */
    private fun failed(error: Throwable) {
        current.value = current.value.copy(
            phase = MidnightConnectionPhase.ERROR,
            statusDetail = (error.message ?: "Midnight wallet unavailable").take(160),
        )
    }
}
