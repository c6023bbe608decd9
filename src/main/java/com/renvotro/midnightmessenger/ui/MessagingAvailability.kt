/*
 * Builds the fixed list of six messaging service rows. Each row has a name, a status and an
 * explanation, each given as literal text and as a resource id. Only the SMS and MMS statuses
 * depend on the setup snapshot; the other four are constant. A null snapshot means setup has not
 * been checked, and both SMS and MMS show that.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.SmsSetupSnapshot
import com.renvotro.midnightmessenger.carrier.SmsSetupStage

object MessagingAvailability {
    /**
     * The rows are always returned in the same order: SMS, MMS, Group Text, Private, RCS, then
     * encrypted voice and video.
     */
    internal fun services(setup: SmsSetupSnapshot?): List<MessagingServiceView> {
        // The SMS status looks only at the stage. CONFIGURED is ready, CHOOSE_LINE asks for a SIM,
        // a null snapshot is unchecked, and every other stage reads as setup needed.
        val sms = when (setup?.stage) {
            SmsSetupStage.CONFIGURED -> "Ready to try" to R.string.main_svc_ready
            SmsSetupStage.CHOOSE_LINE -> "Choose a SIM" to R.string.main_svc_choose_sim
            null -> "Not checked" to R.string.main_svc_not_checked
            else -> "Setup needed" to R.string.main_svc_setup_needed
        }
        // The MMS status checks the stage only for CHOOSE_LINE and otherwise follows canStart. So
        // the two statuses can disagree. A stage other than CONFIGURED with canStart true shows
        // SMS as setup needed but MMS as send and receive. CONFIGURED with canStart false shows
        // SMS ready but MMS needing setup.
        val mms = if (setup == null) {
            "Not checked" to R.string.main_svc_not_checked
        } else if (setup.stage == SmsSetupStage.CHOOSE_LINE) {
            "Choose a SIM" to R.string.main_svc_choose_sim
        } else if (setup.canStart) {
            "Send & receive · Testing" to R.string.main_svc_send_receive_testing
        } else {
            "Setup needed" to R.string.main_svc_setup_needed
        }
        // Group Text, Private, RCS and voice and video rows use fixed statuses that ignore the
        // snapshot. Every row sets its literal text next to its resource id, so changing the
        // wording means updating both.
        return listOf(
            MessagingServiceView(
                name = "SMS",
                nameRes = R.string.main_svc_sms,
                status = sms.first,
                statusRes = sms.second,
                explanation = "Text messages through your mobile line. Send and receive after setup. Not end-to-end encrypted. Carrier delivery is checked per message.",
                explanationRes = R.string.main_svc_sms_detail
            ),
            MessagingServiceView(
                name = "MMS",
                nameRes = R.string.main_svc_mms,
                status = mms.first,
                statusRes = mms.second,
                explanation = "Pictures, short videos and audio to one person. MMS over Wi-Fi calling depends on your carrier and phone. Not end-to-end encrypted.",
                explanationRes = R.string.main_svc_mms_detail
            ),
            MessagingServiceView(
                name = "Group Text",
                nameRes = R.string.main_svc_group_text,
                status = "Not available",
                statusRes = R.string.main_svc_not_available,
                explanation = "Group carrier messaging isn't available yet.",
                explanationRes = R.string.main_svc_group_text_detail
            ),
            MessagingServiceView(
                name = "Private",
                nameRes = R.string.main_svc_private,
                status = "Not connected",
                statusRes = R.string.main_svc_not_connected,
                explanation = "Messages and end-to-end encrypted delivery are not available yet. Nothing switches to SMS automatically.",
                explanationRes = R.string.main_svc_private_detail
            ),
            MessagingServiceView(
                name = "RCS",
                nameRes = R.string.main_svc_rcs,
                status = "Not connected",
                statusRes = R.string.main_svc_not_connected,
                explanation = "An optional carrier service. Not needed for CarrierMSG chats.",
                explanationRes = R.string.main_svc_rcs_detail
            ),
            MessagingServiceView(
                name = "Encrypted voice & video",
                nameRes = R.string.main_svc_voice_video,
                status = "Not connected",
                statusRes = R.string.main_svc_not_connected,
                explanation = "Private calls are in development. Calls in Phone use your carrier and aren't end-to-end encrypted.",
                explanationRes = R.string.main_svc_voice_video_detail
            )
        )
    }
}
