package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONException
import org.json.JSONObject

/**
 * The fees-covered standing on the Preview network. Read only.
 */
class FeesCovered(
    val state: String,
    val hasLofts: Boolean,
    val ownerIdentity: Boolean,
    val hours30: Int,
    val countedHours: Int,
    val capHours: Int,
    val certifyAt: Int,
    val probation: Boolean,
    val certified: Boolean,
    /** Never negative; 0 when the JSON carries none. */
    val maxSlotNight: Int,
    /** Null when the JSON carries no dust address or an empty one. */
    val dustAddress: String?,
    /** Null when the JSON carries no designation. */
    val designation: Designation?,
) {
    class Designation(
        val night: Int,
        val slots: Int,
        val dustAddress: String,
        val pointedAtYou: Boolean,
    )

    val active: Boolean get() = state == ACTIVE

    companion object {
        const val ACTIVE = "active"
        const val NOT_SET_UP = "treasury_not_set_up"

        val DUST_ADDRESS = Regex("")

        @Throws(JSONException::class)
        fun parse(json: JSONObject): FeesCovered {
            // Only the Preview network is accepted.
            require(json.getString("network") == "preview") { "not the Preview network" }
            val hoursBlock = json.getJSONObject("hours")
            fun hour(name: String): Int {
                val value: Int = hoursBlock.getInt(name)
                require(value.toLong() in 0L..100_000L)
                return value.toInt()
            }
            // Both addresses are validated here, so later stages only ever see well-formed ones.
            val dustAddress: String? =
                json.optString("dustAddress").takeIf { !json.isNull("dustAddress") && it.isNotEmpty() }
            require(dustAddress == null || DUST_ADDRESS.matches(dustAddress))
            val designationBlock: JSONObject? = json.optJSONObject("designation")
            var designation: Designation? = null
            if (designationBlock != null) {
                val night: Int = designationBlock.getInt("night")
                require(night in 1..1_000_000)
                val slots: Int = designationBlock.getInt("slots")
                require(slots in 1..1_000)
                val designatedAddress: String = designationBlock.getString("dustAddress")
                require(DUST_ADDRESS.matches(designatedAddress))
                designation = Designation(night, slots, designatedAddress, designationBlock.optBoolean("pointedAtYou"))
            }
            val state: String = json.getString("state")
            // A closed vocabulary: any state other than the two known ones is rejected.
            require(state == ACTIVE || state == NOT_SET_UP)
            return FeesCovered(
                state = state,
                hasLofts = json.optBoolean("hasLofts"),
                ownerIdentity = json.optBoolean("ownerIdentity"),
                hours30 = hour(""),
                countedHours = hour("counted"),
                capHours = hour("cap"),
                certifyAt = hour("certifyAt"),
                probation = json.optBoolean("probation"),
                certified = json.optBoolean("certified"),
                maxSlotNight = json.optInt("maxSlotNight", 0).coerceAtLeast(0),
                dustAddress = dustAddress,
                designation = designation,
            )
        }
    }
}
