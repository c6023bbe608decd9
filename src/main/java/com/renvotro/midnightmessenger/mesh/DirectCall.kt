/*
 * Runs a one-to-one WebRTC audio call with optional camera video, exchanging complete SDP strings
 * instead of trickled ICE candidates. The caller runs offer() and sends the returned SDP to the
 * peer, then passes the peer's reply to accept(). The callee runs answer() on the received offer.
 * Each of these steps runs inside busy(), which counts running steps under lock. This lets close()
 * mark the call done at once while the last running step disposes the native objects. The observer
 * completes the gathered deferred that offer() and answer() wait on, and reports connection state
 * through the constructor callbacks.
 */
package com.renvotro.midnightmessenger.mesh

import android.content.Context
import android.media.AudioManager

import com.renvotro.midnightmessenger.signalpilot.DirectCallMedia

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class DirectCall(
    private val context: Context,
    private val onConnected: () -> Unit,
    private val onFailed: () -> Unit,
    private val onRemoteVideo: (VideoTrack) -> Unit = {}
) {
    private var pc: PeerConnection? = null
    private var factory: PeerConnectionFactory? = null
    private var track: AudioTrack? = null
    // Set once by close() under lock, but read without the lock from WebRTC callbacks and from
    // running steps, so it must be volatile.
    @Volatile
    private var done = false
    // Completed when ICE gathering reaches COMPLETE, or by close(). offer() and answer() wait on
    // it so the SDP they return already lists the gathered candidates, because onIceCandidate
    // discards trickled ones.
    private val gathered = CompletableDeferred<Unit>()
    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
        }

        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}

        override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) {
            val video = receiver.track() as? VideoTrack ?: return
            // Remote video tracks are only handed to onRemoteVideo while the call is still open.
            if (!done) onRemoteVideo(video)
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            // CONNECTED is passed on whatever the done flag is, while FAILED is reported only
            // while the call is open.
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> onConnected()
                PeerConnection.PeerConnectionState.FAILED ->
                    if (!done) onFailed()

                else -> {}
            }
        }
    }

    // Builds the audio device module, EGL context, factory, peer connection and local audio track,
    // storing each in its field so dispose() can release it. It throws on a closed call, and
    // busy() turns that throw into a null result.
    private fun setUp() {
        check(!done) { "closed" }
        ensureInitialized(context)
        val module = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        adm = module
        val base = EglBase.create()
        egl = base
        val peerFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(base.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(base.eglBaseContext))
            .createPeerConnectionFactory()
        factory = peerFactory
        // No ICE servers are given, so candidates come only from the device's own interfaces.
        // GATHER_ONCE lets gathering finish and fire COMPLETE, which the gathered deferred depends
        // on.
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        }
        val connection = peerFactory.createPeerConnection(config, observer)
            ?: error("no peer connection")
        pc = connection
        val source = peerFactory.createAudioSource(MediaConstraints())
        audioSource = source
        val audio = peerFactory.createAudioTrack(
            "ms-audio", source
        )
        track = audio
        connection.addTrack(audio, listOf("ms"))
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // close() may run between the done check and the mode change, so this restores the mode
        // that close() already reset.
        if (done) audioManager.mode = AudioManager.MODE_NORMAL
    }

    // Order: setUp, optional camera, create offer, set local description, wait for gathering, then
    // read back the local SDP. Returns null if any step fails, times out, or the call closes in
    // between.
    suspend fun offer(video: Boolean = false): String? = busy {
        setUp()
        val connection = pc ?: return@busy null
        if (video && !addCamera(connection)) return@busy null
        val offer = describe { connection.createOffer(it, MediaConstraints()) } ?: return@busy null
        if (done) return@busy null
        // Only video offers go through DirectCallMedia.trimVideoCodecs. Audio-only offers are used
        // exactly as created.
        val munged = if (video) SessionDescription(
            offer.type,
            DirectCallMedia.trimVideoCodecs(offer.description)
        ) else offer
        // If the trimmed SDP is rejected, the untouched offer is tried once. There is no retry if
        // the call closed, or if munged is the very same object as offer, meaning nothing was
        // trimmed.
        if (!setDesc { connection.setLocalDescription(it, munged) }) {
            if (done || munged === offer) return@busy null
            if (!setDesc { connection.setLocalDescription(it, offer) }) return@busy null
        }
        // Waits at most GATHER_MS (3 s). On timeout the SDP still goes out, carrying only the
        // candidates gathered so far.
        withTimeoutOrNull(GATHER_MS) { gathered.await() }
        if (done) return@busy null
        // Reads localDescription rather than offer, because only the applied description includes
        // the gathered candidates.
        connection.localDescription?.description
    }

    suspend fun answer(remoteOffer: String, video: Boolean = false): String? = busy {
        setUp()
        val connection = pc ?: return@busy null
        // The remote offer is applied before the camera is added and before the answer is created.
        val gotOffer = setDesc {
            connection.setRemoteDescription(
                it, SessionDescription(SessionDescription.Type.OFFER, remoteOffer)
            )
        }
        if (!gotOffer) return@busy null
        if (done || (video && !addCamera(connection))) return@busy null
        val answer = describe { connection.createAnswer(it, MediaConstraints()) } ?: return@busy null
        if (done) return@busy null
        if (!setDesc { connection.setLocalDescription(it, answer) }) return@busy null
        withTimeoutOrNull(GATHER_MS) { gathered.await() }
        if (done) return@busy null
        connection.localDescription?.description
    }

    // Returns false when no offer was made here (pc is null), when the answer is rejected or times
    // out, or when the call closes meanwhile. On a closed call busy() yields null, and the == true
    // check turns that into false.
    suspend fun accept(remoteAnswer: String): Boolean = busy {
        val connection = pc ?: return@busy false
        val ok = setDesc {
            connection.setRemoteDescription(
                it, SessionDescription(SessionDescription.Type.ANSWER, remoteAnswer)
            )
        }
        ok && !done
    } == true

    // Runs one signalling step; a failing step yields null. No step starts once
    // the call is closed, and close() leaves disposing the native objects to the
    // last running step.
    private suspend fun <T> busy(block: suspend () -> T): T? {
        synchronized(lock) {
            if (done) return null
            inFlight++
        }
        // Any throw from block, including the check in setUp or the error for a missing peer
        // connection, is kept here and turned into null below.
        val result = runCatching { block() }
        val after = synchronized(lock) {
            inFlight--
            disposePending && inFlight == 0
        }
        // If close() ran while steps were in flight, the last step to finish disposes outside the
        // lock.
        if (after) dispose()
        return result.getOrNull()
    }

    fun setMuted(muted: Boolean) {
        track?.setEnabled(!muted)
    }

    fun setSpeaker(on: Boolean) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = on
    }

    // Uses the first front-facing camera, or else the first camera listed. Returns false when the
    // call is closed, setUp has not run, no camera exists, or no capturer can be made.
    private fun addCamera(connection: PeerConnection): Boolean {
        if (done) return false
        val peerFactory = factory ?: return false
        val eglContext = egl ?: return false
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull()
            ?: return false
        frontCamera = enumerator.isFrontFacing(name)
        val captured = enumerator.createCapturer(name, null) ?: return false
        // Frames from the capturer reach the video source's capturerObserver through this texture
        // helper, which shares the call's EGL context.
        val textures = SurfaceTextureHelper.create("ms-direct-camera", eglContext.eglBaseContext)
        val source = peerFactory.createVideoSource(false)
        captured.initialize(textures, context, source.capturerObserver)
        cam = captured
        textureHelper = textures
        videoSource = source
        val video = peerFactory.createVideoTrack("ms-video", source)
        localVideo = video
        connection.addTrack(video, listOf("ms"))
        startCapture()
        return true
    }

    // The capturing flag stops a second start, and it is only set when startCapture did not throw.
    private fun startCapture() {
        if (capturing || done) return
        if (runCatching {
                cam?.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
            }.isSuccess
        ) capturing = true
    }

    // The flag is cleared before stopping, so a throwing stopCapture still leaves the capturer
    // marked stopped.
    private fun stopCapture() {
        if (!capturing) return
        capturing = false
        runCatching { cam?.stopCapture() }
    }

    // Toggles the already-negotiated video track without re-negotiating;
    // the capturer is started or stopped along with it.
    fun setCamera(on: Boolean) {
        localVideo?.setEnabled(on)
        if (on) startCapture() else stopCapture()
    }

    // Turns the camera off; the local track stays attached but is disabled.
    fun stopVideo() = setCamera(false)

    // The callback runs only on a successful switch, and switch errors are ignored. The parameter
    // named done hides the class field inside this method.
    fun switchCamera(done: (Boolean) -> Unit) {
        val capturer = cam ?: return
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                frontCamera = isFrontCamera
                done(isFrontCamera)
            }

            override fun onCameraSwitchError(errorDescription: String?) {}
        })
    }

    // Marks the call done under lock and records whether steps are running. It then tears down
    // media, unblocks waiters and restores audio routing. A second call returns at once.
    fun close() {
        val busy = synchronized(lock) {
            if (done) return
            done = true
            (inFlight > 0).also { disposePending = it }
        }
        stopCapture()
        runCatching { track?.setEnabled(false) }
        runCatching { pc?.close() }
        // Releases any offer() or answer() waiting on gathering, so it sees done and returns null
        // without waiting for the timeout.
        gathered.complete(Unit)
        runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        // With steps still running, disposal is left to busy() in the last one to finish.
        if (!busy) dispose()
    }

    // The disposed flag makes the native objects be released exactly once, even if close() and
    // busy() both reach here.
    private fun dispose() {
        synchronized(lock) {
            if (disposed) return
            disposed = true
        }
        runCatching { pc?.dispose() }
        runCatching { track?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { cam?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { textureHelper?.dispose() }
        runCatching { factory?.dispose() }
        runCatching { adm?.release() }
        runCatching { egl?.release() }
        pc = null
        track = null
        audioSource = null
        factory = null
        adm = null
        egl = null
        localVideo = null
        cam = null
        videoSource = null
        textureHelper = null
    }

    // Waits up to STEP_MS (5 s) for the create callback. Returns null on failure or timeout.
    private suspend fun describe(start: (SdpObserver) -> Unit): SessionDescription? {
        val deferred = CompletableDeferred<SessionDescription?>()
        start(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                deferred.complete(description)
            }

            override fun onCreateFailure(error: String?) {
                deferred.complete(null)
            }

            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        })
        return withTimeoutOrNull(STEP_MS) { deferred.await() }
    }

    // Returns true only if onSetSuccess arrives within STEP_MS. A failure or a timeout gives
    // false.
    private suspend fun setDesc(start: (SdpObserver) -> Unit): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        start(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetSuccess() {
                deferred.complete(true)
            }

            override fun onSetFailure(error: String?) {
                deferred.complete(false)
            }
        })
        return withTimeoutOrNull(STEP_MS) { deferred.await() } == true
    }

    private var adm: JavaAudioDeviceModule? = null
    private var egl: EglBase? = null
    private val lock = Any()
    // Counts steps running inside busy(). It is read and changed only under lock, together with
    // done, disposed and disposePending.
    private var inFlight = 0
    private var disposed = false
    private var disposePending = false
    private var cam: CameraVideoCapturer? = null
    // Set by addCamera once a camera track is attached, and cleared by dispose().
    var localVideo: VideoTrack? = null
        private set
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var capturing = false
    var frontCamera: Boolean = true
        private set

    // Null before setUp() has run and after dispose() has released the EGL base.
    val eglContext: EglBase.Context? get() = egl?.eglBaseContext

    companion object {
        const val STEP_MS = 5_000L
        const val GATHER_MS = 3_000L
        const val CONNECT_MS = 20_000L
        const val CAPTURE_WIDTH = 640
        const val CAPTURE_HEIGHT = 480
        const val CAPTURE_FPS = 24

        @Volatile
        private var initialized = false

        /**
         * Double-checked locking makes PeerConnectionFactory.initialize run once per process, with
         * the application context.
         */
        fun ensureInitialized(context: Context) {
            if (initialized) return
            synchronized(this) {
                if (initialized) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions
                        .builder(context.applicationContext)
                        .createInitializationOptions()
                )
                initialized = true
            }
        }
    }
}
