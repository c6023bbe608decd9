package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.personalai.PersonalAi
import com.renvotro.midnightmessenger.personalai.PersonalAiAvailability

// Reports which Personal AI runtime is available on this device.
fun aiAvailability(context: Context): PersonalAiAvailability = PersonalAi.availability(context)
