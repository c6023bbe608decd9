/*
 * Defines each user-facing error as a fixed bundle of a stable string key and Android string
 * resource ids for a title, a body, a primary button and an optional secondary button. Each code
 * string is its constant's name in lower case. Nothing here chooses which error to show or maps a
 * code back to an entry.
 */
package com.renvotro.midnightmessenger.ui

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R

/**
 * Because secondary defaults to null, entries that pass only four values (CONTACT_NOT_FOUND,
 * SERVER_BUSY) have a single action; TEST_WALLET passes null explicitly, with the same effect.
 */
enum class ErrorCode(
    val code: String,
    @StringRes val title: Int,
    @StringRes val body: Int,
    @StringRes val primary: Int,
    @StringRes val secondary: Int? = null,
) {
    OFFLINE(
        "offline",
        R.string.err_offline_title,
        R.string.err_offline_body,
        R.string.action_retry,
        R.string.err_btn_delete_message,
    ),
    /**
     * Uses the same retry and delete buttons as OFFLINE and differs only in its key and texts.
     */
    SEND_FAILED_2(
        "send_failed_2",
        R.string.err_send_failed_2_title,
        R.string.err_send_failed_2_body,
        R.string.action_retry,
        R.string.err_btn_delete_message,
    ),
    MEDIA_TOO_BIG(
        "media_too_big",
        R.string.err_media_too_big_title,
        R.string.err_media_too_big_body,
        R.string.err_btn_pick_another,
        R.string.action_cancel,
    ),
    PERMISSION_MIC(
        "permission_mic",
        R.string.err_permission_mic_title,
        R.string.err_permission_mic_body,
        R.string.perm_open_settings,
        R.string.action_not_now,
    ),
    /**
     * Shares the open-settings and not-now buttons with PERMISSION_MIC, so changing one permission
     * flow's buttons means editing both entries.
     */
    PERMISSION_CAMERA(
        "permission_camera",
        R.string.err_permission_camera_title,
        R.string.err_permission_camera_body,
        R.string.perm_open_settings,
        R.string.action_not_now,
    ),
    CONTACT_NOT_FOUND(
        "contact_not_found",
        R.string.err_contact_not_found_title,
        R.string.err_contact_not_found_body,
        R.string.action_retry,
    ),
    SERVER_BUSY(
        "server_busy",
        R.string.err_server_busy_title,
        R.string.err_server_busy_body,
        R.string.action_retry,
    ),
    CALL_NO_ANSWER(
        "call_no_answer",
        R.string.err_call_no_answer_title,
        R.string.err_call_no_answer_body,
        R.string.err_btn_call_again,
        R.string.err_btn_send_message,
    ),
    TEST_WALLET(
        "test_wallet",
        R.string.err_test_wallet_title,
        R.string.err_test_wallet_body,
        R.string.onb_got_it,
        null,
    ),
}
