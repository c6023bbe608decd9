package com.renvotro.midnightmessenger.signal

/**
 * Which rows go where on the Inbox home: the pin strip at the top, then
 * groups, then people — plus how many claimed communities are hidden.
 *
 * A pinned conversation renders only in its strip, so an id that is pinned
 * is dropped from both the group and the people lists.
 *
 * A claimed group stays visible when communities are shown here, or when
 * its id is in [unread]; otherwise it is folded into the hidden count.
 *
 * Pure and deterministic (inputs in, buckets + count out).
 */
object InboxSections {
  /**
   * A pinned row's id and whether it is a group.
   */
  data class Pinned(val id: String, val isGroup: Boolean)

  data class Split(
    /**
     * Pinned rows that exist among the groups or people, in pin order.
     * A pin naming neither is dropped.
     */
    val pinned: List<Pinned>,
    /** Visible groups, in the order the caller supplied, pins excluded. */
    val groups: List<String>,
    /** People, in the order the caller supplied, pins excluded. */
    val people: List<String>,
    /**
     * Claimed groups that were hidden: only their number is kept.
     */
    val communitiesElsewhere: Int,
  )

  /**
   * @param pins raw pin keys; duplicates and keys naming neither bucket are
   * ignored.
   * @param groups (id, claimed) pairs.
   * @param people ids of people, in caller order.
   * @param communitiesHere whether communities are shown here; when true no
   * group is hidden.
   * @param unread ids of groups that stay visible even when claimed.
   */
  fun split(
    pins: List<String>,
    groups: List<Pair<String, Boolean>>,
    people: List<String>,
    communitiesHere: Boolean = false,
    unread: Set<String> = emptySet(),
  ): Split {
    val groupIds = groups.map { it.first }.toSet()
    val peopleIds = people.toSet()
    val pinned = mutableListOf<Pinned>()
    /**
     * distinct() keeps each id's first position, so pins ["x","y","x"] give order x, y. An id
     * present in both groups and people becomes a group pin, because groupIds is checked first.
     */
    for (id in pins.distinct()) {
      val pin = when (id) {
        in groupIds -> Pinned(id, isGroup = true)
        in peopleIds -> Pinned(id, isGroup = false)
        else -> null
      }
      if (pin != null) pinned.add(pin)
    }
    /**
     * Built from resolved pins only, so a pin key naming neither bucket removes nothing from the
     * lists.
     */
    val pinnedIds = pinned.map { it.id }.toSet()
    var elsewhere = 0
    val kept = groups.filter { (id, claimed) ->
      when {
        // This check runs before the claimed check, so a pinned claimed group goes to the strip
        // and never adds to the hidden count.
        id in pinnedIds -> false
        !claimed || communitiesHere || id in unread -> true
        else -> {
          // Each group is visited once, so this counts exactly the hidden ones. Example: groups
          // (a, claimed), (b, unclaimed), (c, claimed), unread {c} gives groups [b, c] and a count
          // of 1.
          elsewhere++
          false
        }
      }
    }
    return Split(
      pinned = pinned,
      groups = kept.map { it.first },
      people = people.filterNot { it in pinnedIds },
      communitiesElsewhere = elsewhere,
    )
  }
}
