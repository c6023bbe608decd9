package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.MidnightSelectLinks
import com.renvotro.midnightmessenger.signal.PreparedMedia
import com.renvotro.midnightmessenger.signal.SignalMessaging.PushRegistration
import java.io.File

/**
 * The signed-in account: its identity and keys ([store]), its relay client, and everything it
 * keeps on this phone (chats, people, groups, stories, profile, settings), sealed under [sealer]
 * in [dir]. Opened with [open], made by [register] / [registerOpen] / [recover] / [signIn].
 * Used only under SignalMessaging's lock.
 */
class SignalAccount private constructor(
    val dir: File,
    private val sealer: RecordSealer,
    relayUrl: String,
    val store: ProtectedSignalStore,
    token: String,
) {
    val accountId: String get() = store.identity.accountId
    val deviceId: Int get() = store.identity.deviceId

    @Volatile
    var relayUrl: String = relayUrl
        private set

    @Volatile
    var relay: RelayClient = RelayClient(relayUrl, token)
        private set

    /** The relay client for founding, directory and sign-in settings. */
    val founding: RelayClient get() = relay

    /** The relay client for cell-owner calls. */
    val owners: RelayClient get() = relay

    /** Bumped on every change to what the screens show. */
    @Volatile
    var changeCount = 0
        private set

    /** The privacy setting's send delay, set before each call. */
    @Volatile
    var sendJitter: Boolean = false

    /** Called once a delayed send has gone out. */
    @Volatile
    var onDelayedSendDone: (() -> Unit)? = null

    fun close() { TODO() }

    // ---------------------------------------------------------------- nested types

    enum class CoverResult { SENT, UNSUPPORTED, FAILED }

    class BackupResult(val uploaded: Boolean, val messages: Int, val at: Long)

    class RestoreResult(val messages: Int, val groups: Int, val contacts: Int)

    class RecoverResult(val account: SignalAccount, val canRestore: Boolean)

    class AutoBackupStatus(val on: Boolean, val uploadedAt: Long?, val problem: String?)

    class LinkedDevice(val id: Int, val lastSeen: Long, val isThisDevice: Boolean)

    class UsernamePeek(val username: String, val accountId: String?, val available: Boolean, val displayName: String?)

    sealed interface ScheduleResult {
        class Held(val relayId: String, val sentAt: Long, val timer: Int?, val stamp: String?, val blob: ScheduledBlob?) : ScheduleResult
        data object IdentityChanged : ScheduleResult
        data object Unsupported : ScheduleResult
    }

    enum class GroupReseal { RESEALED, RELEASED, CANCELLED, NOT_NOW }

    class GroupResealResult(val outcome: GroupReseal, val stamp: String?)

    /** A photo held on the relay with a scheduled message: its attachment and caption. */
    class ScheduledBlob(val attachmentId: String, val key: ByteArray, val digest: ByteArray, val mime: String, val size: Long, val caption: String?) {
        fun withCaption(text: String?): ScheduledBlob = TODO()
        fun encode(): String = TODO()

        companion object {
            fun decode(text: String): ScheduledBlob? = TODO()
        }
    }

    sealed interface InviteLinkPreview {
        class Ready(val groupId: String, val name: String, val members: Int, val invite: String, val token: String, val ownerAccountId: String) : InviteLinkPreview
        class Problem(val message: String) : InviteLinkPreview
    }

    sealed interface InPersonResult {
        class ShowHello(val helloCode: String, val username: String?) : InPersonResult
        class Connected(val username: String?) : InPersonResult
        class Failed(val reason: String) : InPersonResult
    }

    /** Receives guardian messages as they arrive. */
    interface GuardianInbox {
        fun onGuardian(from: String, fromIdentity: String, payload: GuardianPayload)
    }

    class SealedSenderStatus(
        val enabled: Boolean,
        val hasKey: Boolean,
        val refused: Boolean,
        val multiDevice: Boolean,
        val waiting: Int,
        val lastSentSealed: Boolean?,
        val lastReceivedSealed: Boolean?,
    )

    class SealedGroupStatus(
        val enabled: Boolean,
        val offered: Boolean?,
        val planned: SealedGroupSplit.Receipt,
        val lastPost: SealedGroupSplit.Receipt?,
    )

    /** One of our own messages for the offline mesh to carry. */
    class MeshOutgoing(
        val body: ByteArray,
        val peerIdentityKey: ByteArray,
        val sentAt: Long,
        val expiresAt: Long?,
        val vaccineHash: ByteArray?,
        val blobId: String?,
    )

    companion object {
        /** Signature check for official-account statements, installed at start. */
        @Volatile
        var officialCheck: CellFailover.SignatureCheck? = null

        /** Decides whether to follow a move pointer: the new home's origin, or null. */
        @Volatile
        var moveFollower: ((CellFailover.MovePointer, String, String) -> String?)? = null

        fun open(dir: File, sealer: RecordSealer, relayBaseUrl: String): SignalAccount? = TODO()

        fun register(
            dir: File,
            sealer: RecordSealer,
            relayBaseUrl: String,
            invite: String?,
            username: String,
            claimCode: String?,
        ): SignalAccount = TODO()

        fun registerOpen(
            dir: File,
            sealer: RecordSealer,
            relayBaseUrl: String,
            username: String,
            challenge: String,
            nonce: String,
        ): SignalAccount = TODO()

        fun recover(dir: File, sealer: RecordSealer, relayBaseUrl: String, username: String, code: String): RecoverResult = TODO()

        fun passwordTicket(relayBaseUrl: String, username: String, password: String, ticket: String?): Pair<SignInApi.SignInTicket, ByteArray?> = TODO()

        fun signIn(
            dir: File,
            sealer: RecordSealer,
            relayBaseUrl: String,
            ticket: SignInApi.SignInTicket,
            recoveryCode: String?,
            backupSecret: ByteArray?,
        ): SignalAccount = TODO()
    }
}
