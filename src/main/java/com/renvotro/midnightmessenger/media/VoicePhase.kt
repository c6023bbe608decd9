/*
 * Recording, playback and saving phases a voice note UI can be in.
 */
package com.renvotro.midnightmessenger.media

enum class VoicePhase { IDLE, STARTING, RECORDING, READY, LOADING, PLAYING, PAUSED, SAVING, SAVED }
