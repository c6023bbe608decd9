package com.renvotro.midnightmessenger.data

import androidx.room.TypeConverter
import com.renvotro.midnightmessenger.model.ChannelSecurity

/**
 * Enums are stored by name, as ConversationEntity.channel holds ChannelSecurity.
 */
class EnumConverters {
    @TypeConverter
    fun fromChannelSecurity(value: ChannelSecurity): String = value.name

    @TypeConverter
    fun toChannelSecurity(value: String): ChannelSecurity = ChannelSecurity.valueOf(value)
}
