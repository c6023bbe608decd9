/*
 * Defines the stages of SMS alert readiness that can be shown to the user. Each stage has a fixed
 * English title and detail, plus matching string resource IDs for localized text. Nothing here
 * chooses a stage: callers pick one and read either the inline strings or titleRes and detailRes.
 */
package com.renvotro.midnightmessenger.notifications

import com.renvotro.midnightmessenger.R

/**
 * The constructor strings are fixed English and are not linked to the resource IDs below, so a
 * wording change has to be made in both places.
 */
enum class SmsAlertStage(
    val title: String,
    val detail: String
) {
    OFF(
        title = "Alerts off in CarrierMSG",
        detail = "Turn on SMS alerts here when you want them. Existing conversation mutes stay in place."
    ),
    PERMISSION(
        title = "Android permission needed",
        detail = "Allow notifications, or open phone notification settings if Android no longer offers the prompt."
    ),
    APP_BLOCKED(
        title = "App alerts blocked by Android",
        detail = "Allow CarrierMSG notifications in phone settings."
    ),
    CHANNEL_BLOCKED(
        title = "Text message alerts blocked",
        detail = "Enable the Text messages category in phone settings."
    ),
    CHANNEL_PENDING(
        title = "Text alert settings not ready",
        detail = "Open Text message sound & alerts to prepare and review the category. This does not post a notification."
    ),
    QUIET(
        title = "No alert sound configured",
        detail = "The Text messages category is quiet or has no sound selected. Vibration may still be enabled."
    ),
    UNKNOWN_SOUND(
        title = "Alert sound not checked",
        detail = "Open the Text messages category to review its sound and vibration settings."
    ),
    CONFIGURED(
        title = "SMS alerts configured",
        detail = "Android permits this category and a sound is selected. Phone volume, Do Not Disturb " +
            "and conversation mutes can still suppress alerts."
    );

    /**
     * This when is exhaustive with no else branch, so a new stage will not compile until it gets a
     * title resource here and a detail resource below.
     */
    val titleRes: Int
        get() = when (this) {
            OFF -> R.string.notif_sms_stage_off_title
            PERMISSION -> R.string.notif_sms_stage_permission_title
            APP_BLOCKED -> R.string.notif_sms_stage_app_blocked_title
            CHANNEL_BLOCKED -> R.string.notif_sms_stage_channel_blocked_title
            CHANNEL_PENDING -> R.string.notif_sms_stage_channel_pending_title
            QUIET -> R.string.notif_sms_stage_quiet_title
            UNKNOWN_SOUND -> R.string.notif_sms_stage_unknown_sound_title
            CONFIGURED -> R.string.notif_sms_stage_configured_title
        }

    /**
     * The value is resolved from the enum constant on each access rather than stored, and it
     * follows the same stage-to-resource pattern as titleRes.
     */
    val detailRes: Int
        get() = when (this) {
            OFF -> R.string.notif_sms_stage_off_detail
            PERMISSION -> R.string.notif_sms_stage_permission_detail
            APP_BLOCKED -> R.string.notif_sms_stage_app_blocked_detail
            CHANNEL_BLOCKED -> R.string.notif_sms_stage_channel_blocked_detail
            CHANNEL_PENDING -> R.string.notif_sms_stage_channel_pending_detail
            QUIET -> R.string.notif_sms_stage_quiet_detail
            UNKNOWN_SOUND -> R.string.notif_sms_stage_unknown_sound_detail
            CONFIGURED -> R.string.notif_sms_stage_configured_detail
        }
}
