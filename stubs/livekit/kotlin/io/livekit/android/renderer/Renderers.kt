package io.livekit.android.renderer

// Part of the LiveKit stand-in (see io/livekit/android/LiveKit.kt). Views a video track is drawn
// into; no frames ever come (no media flows), so they stay blank.

import android.content.Context
import android.view.SurfaceView
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setMirror(mirror: Boolean) { scaleX = if (mirror) -1f else 1f }
    fun release() {}
    override fun onFrame(frame: VideoFrame) {}
}

open class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun release() {}
    override fun onFrame(frame: VideoFrame) {}
}
