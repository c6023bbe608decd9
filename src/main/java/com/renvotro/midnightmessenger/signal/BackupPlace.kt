/*
 * Defines the backup destinations, each with inline English title and detail text plus matching
 * string resource IDs; usesSavePicker separates the save-picker places from SHARE.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * Where to put the encrypted backup.
 */
enum class BackupPlace(val title: String, val detail: String, titleRes: Int, detailRes: Int) {
    GOOGLE_DRIVE_OR_FOLDER(
        "Google Drive or a folder",
        "Pick Google Drive or a folder on this phone in the save screen.",
        R.string.onb_backup_place_drive,
        R.string.onb_backup_place_drive_detail,
    ),
    /**
     * Like GOOGLE_DRIVE_OR_FOLDER, this uses the save picker; its detail names SHARE as the
     * fallback.
     */
    PROTON_OR_FILES(
        "Proton Drive or another place (via Files)",
        "In the save screen, open the menu (☰) and pick Proton Drive. Needs the Proton " +
            "Drive app. If it isn't listed, use Share backup file.",
        R.string.onb_backup_place_proton,
        R.string.onb_backup_place_proton_detail,
    ),
    SHARE(
        "Share backup file…",
        "Send the encrypted file to Proton Drive or another app from the share sheet.",
        R.string.onb_backup_place_share,
        R.string.onb_backup_place_share_detail,
    ),
    /**
     * This semicolon ends the entry list so properties and the companion can follow.
     */
    ;

    val titleRes: Int = titleRes
    val detailRes: Int = detailRes

    /** Save straight to a place via the system picker (vs. share sheet). */
    val usesSavePicker: Boolean get() = this != SHARE

    /**
     * shown lists all three entries, in declaration order.
     */
    companion object {
        /** The places offered, in display order. */
        val shown: List<BackupPlace> = listOf(GOOGLE_DRIVE_OR_FOLDER, PROTON_OR_FILES, SHARE)
    }
}
