/*
 * Reads a best-effort snapshot of connectivity and carrier configuration for one subscription and
 * renders it as text. read queries ConnectivityManager for the active network, a TelephonyManager
 * scoped to the subscription, and CarrierConfigManager. Each lookup that fails or is missing
 * becomes null rather than an exception. summary then turns each flag into yes, no or unknown.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PersistableBundle
import android.telephony.CarrierConfigManager
import android.telephony.TelephonyManager

data class MmsConnectionSnapshot(
    val wifi: Boolean?,
    val validatedInternet: Boolean?,
    val mobileData: Boolean?,
    val mmsConfigured: Boolean?,
    val wifiCallingConfigured: Boolean?,
    val iwlanData: Boolean?,
) {
    fun summary(): String = "Wi-Fi active: ${summaryFlag(wifi)}; internet validated: ${summaryFlag(validatedInternet)}; " +
        "mobile data enabled: ${summaryFlag(mobileData)}; carrier MMS configured: ${summaryFlag(mmsConfigured)}; " +
        "carrier Wi-Fi calling configured: ${summaryFlag(wifiCallingConfigured)}; " +
        "default data reports IWLAN: ${summaryFlag(iwlanData)}. " +
        "Configuration only, not MMS delivery or IMS registration."

    /**
     * null marks a value that could not be read, so it is kept apart from a real false.
     */
    private fun summaryFlag(value: Boolean?) = when (value) {
        true -> "yes"
        false -> "no"
        null -> "unknown"
    }

    companion object {
        fun read(context: Context, subscriptionId: Int): MmsConnectionSnapshot {
            // A negative subscription id throws IllegalArgumentException before any system service
            // is touched.
            require(subscriptionId >= 0)
            // Any failure here, including a missing service, leaves capabilities null. That makes
            // both wifi and validatedInternet unknown.
            val capabilities = runCatching {
                val connectivity = requireNotNull(context.getSystemService(ConnectivityManager::class.java))
                connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            }.getOrNull()
            val telephony = context.getSystemService(TelephonyManager::class.java)
                ?.createForSubscriptionId(subscriptionId)
            // RuntimeExceptions such as SecurityException are caught, so a missing permission
            // yields unknown instead of crashing the diagnostic.
            val carrierConfig = try {
                context.getSystemService(CarrierConfigManager::class.java)?.getConfigForSubId(subscriptionId)
            } catch (e: RuntimeException) {
                null
            }
            val mobileData = try {
                telephony?.isDataEnabled
            } catch (e: RuntimeException) {
                null
            }
            // True only when the subscription's current data network type is IWLAN, meaning
            // cellular data carried over Wi-Fi.
            val iwlanData = try {
                telephony?.let { it.dataNetworkType == TelephonyManager.NETWORK_TYPE_IWLAN }
            } catch (e: RuntimeException) {
                null
            }
            return MmsConnectionSnapshot(
                wifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                validatedInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                mobileData = mobileData,
                mmsConfigured = carrierConfig.readConfigured("enabledMMS"),
                wifiCallingConfigured = carrierConfig.readConfigured(
                    CarrierConfigManager.KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL,
                ),
                iwlanData = iwlanData,
            )
        }

        /**
         * A null bundle or an absent key gives null, not getBoolean's default of false. So "not
         * configured" stays distinct from "unknown".
         */
        private fun PersistableBundle?.readConfigured(key: String): Boolean? = when {
            this == null || !containsKey(key) -> null
            else -> getBoolean(key)
        }
    }
}
