/*
 * Fetches an attachment's bytes from SignalMessaging by the reference's id; the result can be
 * null.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.signalpilot.AttachmentRef

suspend fun fetchAttachmentBytes(context: Context, ref: AttachmentRef): ByteArray? =
    SignalMessaging.attachmentBytes(context, ref.id)
