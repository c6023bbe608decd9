package com.renvotro.midnightmessenger.personalai

import java.io.File

/**
 * Result of PersonalAiDevice.availability; its checks run in order, so NoEngine outranks
 * NotEnoughMemory, which outranks the download state.
 */
sealed interface PersonalAiAvailability {

    /** There is no engine or no model catalog to run the personal AI with. */
    data object NoEngine : PersonalAiAvailability

    /** No model fits this phone's RAM, or the device is a low-RAM device. */
    data class NotEnoughMemory(val totalBytes: Long) : PersonalAiAvailability

    /** A model is chosen and its file is installed. */
    data class Ready(val model: OpenModel, val file: File) : PersonalAiAvailability

    /** A model is chosen, but its weights are not on the device yet. */
    data class NeedsDownload(val model: OpenModel) : PersonalAiAvailability
}
