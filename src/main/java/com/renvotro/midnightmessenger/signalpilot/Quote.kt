package com.renvotro.midnightmessenger.signalpilot

/** Alıntılanan mesajın yazarı, gönderim zamanı ve kısa özeti. */
class Quote(val author: String, val sentAt: Long, val snippet: String, val update: Boolean = false)
