package com.renvotro.midnightmessenger.personalai

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File

object PersonalAiDevice {

    /**
     * Only a 64-bit process on an arm64-v8a device whose CPU reports the dot-product and fp16
     * SIMD features is supported.
     */
    fun processorSupported(): Boolean {
        if (!android.os.Process.is64Bit()) return false
        // Only the primary 64-bit ABI counts, so a device that lists arm64-v8a second is rejected.
        if (Build.SUPPORTED_64_BIT_ABIS.firstOrNull() != "arm64-v8a") return false
        val features = runCatching {
            File("/proc/cpuinfo").readLines().firstOrNull { it.startsWith("Features") }
        }.getOrNull() ?: return false
        return cpuFeaturesSupported(features)
    }

    /** Checks a cpuinfo "Features" line for the required SIMD extensions. */
    fun cpuFeaturesSupported(featuresLine: String): Boolean {
        // Example: "Features : fp asimd asimdhp asimddp" gives the set {fp, asimd, asimdhp,
        // asimddp}; flags must match whole words.
        val flags = featuresLine.substringAfter(':').trim().split(Regex("\\s+")).toSet()
        return "asimddp" in flags && "asimdhp" in flags
    }

    /**
     * Null when the ActivityManager is missing or the query throws.
     */
    fun memory(context: Context): ActivityManager.MemoryInfo? = runCatching {
        ActivityManager.MemoryInfo().also {
            context.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(it)
        }
    }.getOrNull()

    /** Low-RAM devices are never offered a model; a failed check counts as low RAM. */
    fun isLowRam(context: Context): Boolean =
        runCatching { context.getSystemService(ActivityManager::class.java)!!.isLowRamDevice }.getOrDefault(true)

    /** Storage the download needs: the model file plus extra headroom. */
    fun neededFreeBytes(model: OpenModel): Long = model.size + 350_000_000L

    /** Works out what the personal AI can do on this device right now. */
    fun availability(
        context: Context,
        catalog: OpenModelCatalog?,
        store: OpenModelStore,
        engine: Boolean = LlamaNative.available(),
    ): PersonalAiAvailability {
        // The engine and catalog are checked before any memory query.
        if (catalog == null || !engine) return PersonalAiAvailability.NoEngine
        // Unknown RAM is passed to pick as 0.
        val totalRam = memory(context)?.totalMem ?: 0L
        val model = (if (isLowRam(context)) null else catalog.pick(totalRam))
            ?: return PersonalAiAvailability.NotEnoughMemory(totalRam)
        val file = store.installed(model)
        return if (file != null) PersonalAiAvailability.Ready(model, file)
        else PersonalAiAvailability.NeedsDownload(model)
    }
}
