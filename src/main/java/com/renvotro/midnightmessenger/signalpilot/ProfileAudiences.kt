package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/** Per-field audience choices; a field without a choice uses its default. */
class ProfileAudiences(private val chosen: Map<ProfileField, Audience> = emptyMap()) {
    operator fun get(field: ProfileField): Audience = chosen[field] ?: field.default

    /**
     * Returns a new instance; this one is unchanged.
     */
    fun with(field: ProfileField, audience: Audience): ProfileAudiences =
        ProfileAudiences(chosen + (field to audience))

    /** Is [level] allowed to receive [field]? Never when either side is ONLY_ME; otherwise
     *  [level] must be at least as restrictive as the field's audience. */
    fun allows(field: ProfileField, level: Audience): Boolean {
        val policy = get(field)
        if (policy == Audience.ONLY_ME || level == Audience.ONLY_ME) return false
        return level.restrictiveness >= policy.restrictiveness
    }

    /** Only non-default choices are written. */
    fun toJson(): JSONObject = JSONObject().apply {
        // Skipping defaults means a field whose default later changes follows the new default.
        for ((field, audience) in chosen)
            if (audience != field.default) put(field.name, audience.name)
    }

    companion object {
        fun fromJson(json: JSONObject?): ProfileAudiences {
            val map = mutableMapOf<ProfileField, Audience>()
            // A null object yields all defaults.
            json?.keys()?.forEach { name ->
                // Unknown field or audience: drop rather than guess; default applies.
                val field = ProfileField.entries.firstOrNull { it.name == name } ?: return@forEach
                val audience = Audience.entries.firstOrNull { it.name == json.optString(name) }
                    ?: return@forEach
                map[field] = audience
            }
            return ProfileAudiences(map)
        }
    }

    /**
     * Compares resolved audiences, so an explicit default choice equals having no choice at all;
     * hashCode hashes the same resolved list.
     */
    override fun equals(other: Any?) =
        other is ProfileAudiences && ProfileField.entries.all { get(it) == other[it] }

    override fun hashCode(): Int = ProfileField.entries.map { get(it) }.hashCode()
}
