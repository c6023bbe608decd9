package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/**
 * One invite this device has minted. The link is reconstructible from the
 * record, so only the raw material is stored, never a second copy of the
 * formatted string.
 */
data class GroupInviteRecord(
    val groupId: String,
    val id: String,
    val secret: String,
    val approve: Boolean,
    val createdAt: Long,
    val expiresAt: Long?,
    val maxUses: Int?,
    val uses: Int = 0,
) {
    val parts: GroupInviteLink.Parts get() = GroupInviteLink.Parts(id, secret)
    val link: String get() = parts.link

    /**
     * Null means the invite never expires; an expiry exactly equal to now already counts as
     * expired.
     */
    fun expired(now: Long): Boolean = expiresAt != null && expiresAt <= now
    /**
     * Null means unlimited uses; with maxUses 3, the third use makes it used up.
     */
    fun usedUp(): Boolean = maxUses != null && uses >= maxUses
    fun usable(now: Long): Boolean = !expired(now) && !usedUp()

    /**
     * putOpt leaves out a null expiry or use limit, so the has() checks in fromJson read them back
     * as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("group", groupId).put("id", id).put("secret", secret)
        .put("approve", approve).put("createdAt", createdAt)
        .putOpt("expiresAt", expiresAt).putOpt("maxUses", maxUses)
        .put("uses", uses)

    companion object {
        /** Null when the record is malformed or its id or secret is not raw. */
        fun fromJson(j: JSONObject): GroupInviteRecord? = runCatching {
            // A failed require throws inside runCatching, so a non-raw id or secret yields null
            // instead of an exception.
            val id = j.getString("id").also { require(GroupInviteLink.isRaw(it)) }
            val secret = j.getString("secret").also { require(GroupInviteLink.isRaw(it)) }
            GroupInviteRecord(
                groupId = j.getString("group"), id = id, secret = secret,
                approve = j.getBoolean("approve"), createdAt = j.getLong("createdAt"),
                expiresAt = if (j.has("expiresAt")) j.getLong("expiresAt") else null,
                maxUses = if (j.has("maxUses")) j.getInt("maxUses") else null,
                uses = j.optInt("uses"),
            )
        }.getOrNull()
    }
}
