package com.renvotro.midnightmessenger.calling

/**
 * The route cue shown to the user: exit region and tor state.
 */
object CallRouteLine {
    /** Known region ids; anything else maps to no region. */
    fun regionName(id: String?): RegionName? = when (id) {
        "gva" -> RegionName.EUROPE
        "sg" -> RegionName.SOUTHEAST_ASIA
        else -> null
    }

    class Parts(
        val throughTor: Boolean,
        val region: RegionName?,
        val group: Boolean,
    )

    enum class RegionName { EUROPE, SOUTHEAST_ASIA }

    /**
     * Unknown or null region ids give no region; the tor and group flags pass through unchanged.
     */
    fun of(region: String?, throughTor: Boolean, group: Boolean): Parts =
        Parts(throughTor = throughTor, region = regionName(region), group = group)
}
