/*
 * Launch overlay stages; finishing the intro moves the phase to EXIT.
 */
package com.renvotro.midnightmessenger.ui

internal enum class LaunchPhase { SCENE, INTRO, EXIT }
