/*
 * Telecom's entry point for this app's self-managed calls. PrivateTelecom.createConnection builds
 * both incoming and outgoing requests and is told the direction by a flag. Failed creations in
 * either direction go to PrivateTelecom.creationFailed.
 */
package com.renvotro.midnightmessenger.calling

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

class PrivateConnectionService : ConnectionService() {
    override fun onCreateOutgoingConnection(
        phoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection = PrivateTelecom.createConnection(this, request, false)

    override fun onCreateIncomingConnection(
        phoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection = PrivateTelecom.createConnection(this, request, true)

    override fun onCreateOutgoingConnectionFailed(
        phoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ) = PrivateTelecom.creationFailed(request)

    override fun onCreateIncomingConnectionFailed(
        phoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ) = PrivateTelecom.creationFailed(request)
}
