package com.renvotro.midnightmessenger.ui

import androidx.annotation.StringRes

// A messaging service row: display strings plus optional string resource ids (0 when unset).
data class MessagingServiceView(
  val name: String,
  val status: String,
  val explanation: String,
  @param:StringRes val nameRes: Int = 0,
  @param:StringRes val statusRes: Int = 0,
  @param:StringRes val explanationRes: Int = 0,
)
