/*
 * A fixed set of categories a community group can belong to.
 */
package com.renvotro.midnightmessenger.messaging

enum class CommunityGroupType {
    RELATIONSHIPS, INVESTMENT_DISCUSSION, TRAVEL, LOCAL, BUSINESS, HOBBIES, CLUB, ORGANIZATION, EVENT
}
