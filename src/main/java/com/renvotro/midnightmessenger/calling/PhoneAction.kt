/*
 * Names the call commands checked by PhoneCallPolicy.allowed and sent to the service.
 */
package com.renvotro.midnightmessenger.calling

enum class PhoneAction { ANSWER, REJECT, END, HOLD, RESUME, TONE }
