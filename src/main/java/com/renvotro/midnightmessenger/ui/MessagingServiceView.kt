package com.renvotro.midnightmessenger.ui

import androidx.annotation.StringRes

// A messaging service row: display strings plus optional string resource ids (0 when unset).
data class MessagingServiceView(
  val name: String,
  val status: String,
  val detail: String,
  @param:StringRes val nameRes: Int = 0,
  @param:StringRes val statusRes: Int = 0,
  @param:StringRes val detailRes: Int = 0,
)
