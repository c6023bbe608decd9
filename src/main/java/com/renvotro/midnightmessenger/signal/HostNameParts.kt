package com.renvotro.midnightmessenger.signal

/**
 * Splitting a host's display name into its name and its community part.
 *
 * A two-part display name reads "{name} · {community}". The whole string
 * stays as it is; this split is for DISPLAY only, so the name can lead and
 * the community part can sit after it.
 */
object HostNameParts {
  /** Name · community separator in a two-part display name. */
  const val SEPARATOR = " \u00B7 "

  /**
   * The name and the community as separate parts. When the display name
   * carries no separator, or either side is blank, the whole trimmed name
   * is returned with a null community.
   */
  fun split(displayName: String): Parts {
    // indexOf finds the first separator, so "a · b · c" gives name "a" and community "b · c".
    val at = displayName.indexOf(SEPARATOR)
    if (at < 0) return Parts(displayName.trim(), null)
    val name = displayName.substring(0, at).trim()
    // Text around the separator is trimmed, but the separator match itself is exact: a bare "·"
    // without both spaces never splits.
    val community = displayName.substring(at + SEPARATOR.length).trim()
    // Both sides must be non-empty for this to count as a two-part name.
    if (name.isEmpty() || community.isEmpty()) return Parts(displayName.trim(), null)
    return Parts(name, community)
  }

  data class Parts(
    /** the name part, or the whole trimmed display name */
    val name: String,
    /** the community part, or null when the name has none */
    val community: String?,
  )
}
