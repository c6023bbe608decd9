/*
 * Four named motion settings; the enum itself carries no behavior.
 */
package com.renvotro.midnightmessenger.ui

enum class MomentsMotion {
    LIVELY,
    GENTLE,
    FADES,
    OFF
}
