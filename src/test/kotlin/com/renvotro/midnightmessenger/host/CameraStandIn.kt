package com.renvotro.midnightmessenger.host

import android.graphics.ImageFormat
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The phone's camera in the tests (a Robolectric shadow of CameraX's ImageAnalysis, whose frames
 * Robolectric never delivers): the analyzer the app sets is kept, and [show] hands it one camera
 * frame, the gray (Y) plane of a picture of a QR code, as the camera would. Use with
 * `@Config(shadows = [CameraStandIn::class], instrumentedPackages = ["androidx.camera.core"])`.
 */
@Implements(ImageAnalysis::class)
class CameraStandIn {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        current = executor to analyzer
    }

    @Implementation
    fun clearAnalyzer() {
        current = null
    }

    companion object {
        @Volatile
        private var current: Pair<Executor, ImageAnalysis.Analyzer>? = null

        /** The camera sees a QR code of [text]; false when no analyzer is running. */
        fun show(text: String): Boolean {
            val (executor, analyzer) = current ?: return false
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
            val gray = ByteBuffer.wrap(ByteArray(code.width * code.height) { if (code[it % code.width, it / code.width]) 0 else -1 })
            fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
                type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> answer(method.name) })
            val plane = proxy(ImageProxy.PlaneProxy::class.java) {
                when (it) { "getBuffer" -> gray; "getRowStride" -> code.width; "getPixelStride" -> 1; else -> error(it) }
            }
            val frame = proxy(ImageProxy::class.java) {
                when (it) {
                    "getWidth" -> code.width; "getHeight" -> code.height; "getFormat" -> ImageFormat.YUV_420_888
                    "getPlanes" -> arrayOf(plane); "close" -> null; else -> error(it)
                }
            }
            executor.execute { analyzer.analyze(frame) }
            return true
        }
    }
}
