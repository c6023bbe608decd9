/*
 * Names the send and download stages that MmsTransportHealth records, with one success and two
 * failure kinds for each.
 */
package com.renvotro.midnightmessenger.carrier

enum class MmsTransportEvent {
    SEND_REQUESTED,
    SEND_FILE_OPENED,
    SEND_OK,
    SEND_NETWORK_ERROR,
    SEND_OTHER_ERROR,
    DOWNLOAD_REQUESTED,
    DOWNLOAD_FILE_OPENED,
    DOWNLOAD_COMMITTED,
    DOWNLOAD_OK,
    DOWNLOAD_NETWORK_ERROR,
    DOWNLOAD_OTHER_ERROR,
}
