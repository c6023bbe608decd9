/*
 * Holds a fixed, hand-written catalog of project workstreams and their milestones, and derives
 * progress figures from it. A milestone is complete exactly when its evidence text is non-blank,
 * so editing that text is what moves the totals. The completed, total and percent getters sum over
 * the list on every read, and percent is built from the other two. The constants that follow are
 * literal descriptive values kept beside the computed figures and are never recalculated from the
 * list.
 */
package com.renvotro.midnightmessenger.progress

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Single shared instance; every computed figure below is read from the one workstreams list it
 * owns, so there is no other state to keep in step.
 */
object ProjectProgress {
    /**
     * Thirteen workstreams, each listing five milestones in order, so total comes to 65. A
     * milestone given a second argument with any non-space text counts toward completed. One left
     * with the default empty evidence, or given only whitespace, stays pending. Marking a
     * milestone done means filling in that argument. Adding or removing milestones changes the
     * denominator of percent. The list is exposed in the order written here, with no sorting
     * applied.
     */
    val workstreams: List<ProjectWorkstream> = listOf(
        ProjectWorkstream("android_ui", "Android interface", listOf(
            ProjectMilestone("Main navigation and compact chat layout", "MainActivity.kt; Avery reports 0.122 general phone operation works perfectly; Delete was initially hard to find. 0.123 makes the reviewed Delete entry prominent. Full accessibility, deletion/timer and private-service acceptance remain separate"),
            ProjectMilestone("Shared appearance, text-size and reset controls", "ui/MidnightTheme.kt; ui/AppearancePreferences.kt; codec tests"),
            ProjectMilestone("Phone smoke test of navigation and local map", "Avery reports 0.56.0 passed his Motorola phone test on 2026-09-14; prior local map acceptance retained"),
            ProjectMilestone("Accessibility, landscape and small-screen acceptance"),
            ProjectMilestone("Final UI regression on the release build"),
        )),
        ProjectWorkstream("sms", "SMS", listOf(
            ProjectMilestone("Default-SMS role, permissions and inbox integration", "carrier/CarrierInboxSync.kt; phone inbox screenshots"),
            ProjectMilestone("Basic carrier text-send implementation and phone evidence", "carrier/AndroidSmsSending.kt; prior delivered SMS screenshot; Avery confirms basic SMS send and receive on 2026-09-15; multipart, dual-SIM and background alert acceptance remain separate"),
            ProjectMilestone("Multipart and dual-SIM device acceptance"),
            ProjectMilestone("Incoming/background notifications and failure acceptance"),
            ProjectMilestone("Carrier regression and release acceptance"),
        )),
        ProjectWorkstream("mms", "MMS and carrier groups · Compatibility", listOf(
            ProjectMilestone("Local attachment staging and image/video preparation", "carrier/MediaAttachmentProcessor.kt; phone attachment screenshot"),
            ProjectMilestone("Transaction, retry and staging policy foundation", "carrier/MmsTransactions.kt; carrier/MmsRetryWorker.kt"),
            ProjectMilestone("Reviewed PDU codec and carrier delivery integration", "PDU/result/device tests; Avery confirms cellular image MMS send and receive on 2026-09-17. Wi-Fi MMS and group interoperability remain separate."),
            ProjectMilestone("Two-device picture and group-message interoperability"),
            ProjectMilestone("Carrier failure/retry and release acceptance"),
        )),
        ProjectWorkstream("rcs", "RCS · Deferred", listOf(
            ProjectMilestone("Platform-access research and carrier roadmap", "RCS_ROADMAP.md; official AOSP access requirements; Avery's September 21 direction prioritizes private internet messaging, with RCS deferred from the pilot's critical path"),
            ProjectMilestone("Authorized provider, provisioning and service adapter"),
            ProjectMilestone("Live text, typing and receipts across supported carriers"),
            ProjectMilestone("Live media/groups, privacy labels and confirmed fallback"),
            ProjectMilestone("Device interoperability and release acceptance"),
        )),
        ProjectWorkstream("private_chat", "Messaging", listOf(
            ProjectMilestone("Consent, session, delivery and retention policy foundation", "privacy/E2eeSessionPolicy.kt; messaging/PrivateDeliveryPolicy.kt"),
            ProjectMilestone("Reviewed E2EE provider and account/device authentication"),
            ProjectMilestone("Two-device messages with offline delivery"),
            ProjectMilestone("Live encrypted groups, membership and retention behavior"),
            ProjectMilestone("Independent security review and adversarial acceptance"),
        )),
        ProjectWorkstream("wallet", "Wallet, NIGHT and DUST", listOf(
            ProjectMilestone("Pinned SDK packages and guarded bridge/configuration foundation", "midnight-runtime/package-lock.json; Avery runtime check and 3 tests passed"),
            ProjectMilestone("Device-bound 24-word self-custody creation and recovery"),
            ProjectMilestone("Live NIGHT/DUST balances, regeneration and sponsorship"),
            ProjectMilestone("Successful Preprod proofs and wallet transactions"),
            ProjectMilestone("Independent wallet review and production acceptance"),
        )),
        ProjectWorkstream("community", "Verification and community", listOf(
            ProjectMilestone("Badge, verification and private-matching policy/UI foundation", "proofs/VerificationCenter.kt; connections/PrivateMatching.kt"),
            ProjectMilestone("Government-ID and photo verification issuer integration"),
            ProjectMilestone("Credential-bound selective proofs with expiry/revocation"),
            ProjectMilestone("Live mutual matching, discovery and communities"),
            ProjectMilestone("Safety, moderation and community pilot acceptance"),
        )),
        ProjectWorkstream("map", "Maps and location privacy", listOf(
            ProjectMilestone("Native map and foreground local GPS working on phone", "location/NativeMapSession.kt; Avery confirms map and location work"),
            ProjectMilestone("Saved local privacy controls and sharing-policy tests", "location/MapSharingPreferences.kt; 27 JVM location tests in 0.36.11"),
            ProjectMilestone("Authenticated encrypted sharing with approved people"),
            ProjectMilestone("Applied precision, safety zones and location proofs"),
            ProjectMilestone("Multi-device expiry, revoke and background acceptance"),
        )),
        ProjectWorkstream("calls", "Voice, video and private media", listOf(
            ProjectMilestone("Private-media and call-consent policy foundation", "media/SelectiveMediaAccess.kt; connections/PrivateCallPolicy.kt"),
            ProjectMilestone("Voice-note recording, playback and delivery"),
            ProjectMilestone("Live private one-to-one voice/video calls"),
            ProjectMilestone("Group calls, streaming and private-album integration"),
            ProjectMilestone("Permission, consent and media-quality acceptance"),
        )),
        ProjectWorkstream("ai", "On-device AI assistance", listOf(
            ProjectMilestone("Local writing assist and strict data boundary foundation", "ai/AiPrivacyPolicy.kt; ai/LocalTextAssistant.kt; AI policy tests"),
            ProjectMilestone("Supported on-device model with capability fallback"),
            ProjectMilestone("Optional cloud gateway with per-request preview and redaction"),
            ProjectMilestone("Private discussion, summary, rewrite and translation"),
            ProjectMilestone("Safety, privacy, performance and device acceptance"),
        )),
        ProjectWorkstream("growth", "Founders, treasury and growth", listOf(
            ProjectMilestone("Founder dashboard, invite and sponsorship policy foundation", "admin/FounderDashboard.kt; wallet/FoundingPrivacyPass.kt"),
            ProjectMilestone("Verified invitations and activation backend"),
            ProjectMilestone("Treasury-funded DUST automation and adjustable cohort"),
            ProjectMilestone("Privacy-preserving growth and regional reporting"),
            ProjectMilestone("Funded pilot, abuse resistance and operational acceptance"),
        )),
        ProjectWorkstream("ios", "iOS", listOf(
            ProjectMilestone("iOS-specific architecture and platform constraints review", "IOS_ARCHITECTURE_0.47.0.md; Apple MessageUI/IdentityLookup/SwiftUI/LocalAuthentication boundaries"),
            ProjectMilestone("iOS app shell, appearance and accessibility", "ios/MidnightSelectIOS.xcodeproj; 9 SwiftUI sources; scripts/check-ios-foundation.py"),
            ProjectMilestone("Messaging, community and approved location sharing"),
            ProjectMilestone("Self-custody wallet and selective-proof integration"),
            ProjectMilestone("Physical-device, security and App Store acceptance"),
        )),
        ProjectWorkstream("release", "Infrastructure and release", listOf(
            ProjectMilestone("Windows setup and local build/test tooling used on computer", "COMPUTER_SETUP.md; Android Studio/runtime evidence; 0.114 Windows updater 12/12, including real junction rejection"),
            ProjectMilestone("Production authentication, relay, push and operations"),
            ProjectMilestone("Monitoring, backup/recovery and deletion validation"),
            ProjectMilestone("Independent review and store/permission readiness"),
            ProjectMilestone("Load, battery, carrier matrix and release sign-off"),
        )),
    )

    /**
     * Sums each workstream's own completed count. As a getter it is recomputed on every access
     * rather than cached, so it reflects the list contents at the moment of the read.
     */
    val completed: Int get() = workstreams.sumOf { it.completed }
    /**
     * Counts every milestone whatever its state; with this catalog that is 13 times 5, or 65, and
     * an empty catalog would make it 0. Because pending milestones count here, adding a
     * placeholder milestone lowers percent even though completed is unchanged: 10 of 65 is about
     * 15.38, while 10 of 66 is about 15.15.
     */
    val total: Int get() = workstreams.sumOf { it.milestones.size }
    /**
     * Multiplying by 100f first keeps the fraction, and roundToInt then rounds to the nearest
     * whole percent: 10 of 65 gives 1000/65 ≈ 15.38, which becomes 15. coerceAtLeast(1) covers an
     * empty catalog, where total is 0. The division then yields 0 rather than NaN, which
     * roundToInt would reject with an exception.
     */
    val percent: Int get() = (completed * 100f / total.coerceAtLeast(1)).roundToInt()

    /**
     * States what percent measures: a share of checkpoints, not a schedule estimate or a security
     * claim.
     */
    const val BASIS = "Completed checkpoints, not time remaining or security certification."
    /**
     * Literal marker, not derived from any milestone; it changes only when edited by hand.
     */
    const val AS_OF = "2026-10-02"
    /**
     * Fixed label for an earlier build; nothing in this object reads or updates it.
     */
    const val PREVIOUS_BUILD = "0.169.0"
    /**
     * Constant and independent of the catalog. Percent moves as milestones change, while this
     * value stays fixed until it is edited by hand.
     */
    const val PREVIOUS_PERCENT = 34
    /**
     * Free-text summary whose checkpoint count is written into the string itself. It is not built
     * from completed or total, so it does not follow edits to the workstreams list.
     */
    const val CURRENT_BATCH = "An already-open chat can save text offline into its encrypted outbox. Reconnect, review the saved text, then explicitly Send; nothing sends automatically. Exact account, person, room and encryption keys remain required. Direct person navigation is retained. Automatic offline sending, real gallery acceptance, background delivery, combined history and independent security review remain pending. All release gates remain;22/65 checkpoints are complete."
}
