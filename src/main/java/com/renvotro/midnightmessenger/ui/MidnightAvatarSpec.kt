package com.renvotro.midnightmessenger.ui

import java.security.MessageDigest

/**
 * Shared avatar generator specification.
 */
object MidnightAvatarSpec {
  /**
   * Hashed into every spec; changing it changes every generated avatar.
   */
  const val VERSION = "midnight-select/avatar/v1"

  const val PERSON = "person"
  const val COMMUNITY = "community"

  // 16 three-colour palettes.
  val PALETTES: List<LongArray> = listOf(
    longArrayOf(0xFF0B1A3AL, 0xFF1F3B8AL, 0xFF5C7CFAL),
    longArrayOf(0xFF120E3AL, 0xFF3A2C8CL, 0xFF8C7BFFL),
    longArrayOf(0xFF1A0B33L, 0xFF5B2A86L, 0xFFC18CFFL),
    longArrayOf(0xFF041C2CL, 0xFF0E4D64L, 0xFF4FD1C5L),
    longArrayOf(0xFF230B2EL, 0xFF6A1B5AL, 0xFFFF8FD0L),
    longArrayOf(0xFF050A24L, 0xFF16306BL, 0xFF7AA2FFL),
    longArrayOf(0xFF0D1036L, 0xFF2E3FA8L, 0xFFA5B4FCL),
    longArrayOf(0xFF1B1446L, 0xFF4C3A9EL, 0xFFFFC98AL),
    longArrayOf(0xFF021526L, 0xFF0B3B6EL, 0xFF38BDF8L),
    longArrayOf(0xFF170A2BL, 0xFF46237AL, 0xFFD8B4FEL),
    longArrayOf(0xFF0E1525L, 0xFF2A3B5FL, 0xFF94A3B8L),
    longArrayOf(0xFF10052BL, 0xFF3B0F6EL, 0xFF22D3EEL),
    longArrayOf(0xFF061033L, 0xFF1D4ED8L, 0xFF93C5FDL),
    longArrayOf(0xFF1A0F2EL, 0xFF5B2C6FL, 0xFFFDA4AFL),
    longArrayOf(0xFF03141FL, 0xFF134E4AL, 0xFF6EE7B7L),
    longArrayOf(0xFF0A0A1FL, 0xFF262A5CL, 0xFFC7D2FEL)
  )

  val MOONS = longArrayOf(0xFFF8F4E3L, 0xFFE6EEFFL, 0xFFEEE6FFL, 0xFFFFF1C9L)
  val AURORAS = longArrayOf(0xFF34D399L, 0xFFA78BFAL, 0xFF67E8F9L)

  /**
   * Phase is taken modulo this size, so resizing it reshuffles existing avatars.
   */
  val PHASE_SHADOW = floatArrayOf(0f, 1.45f, 1f, 0.55f, -0.55f, -1f, -1.45f)

  fun initial(name: String?): String? {
    val cleaned = name?.trim()?.removePrefix("@") ?: return null
    val ch = cleaned.firstOrNull { it.isLetterOrDigit() } ?: return null
    return ch.uppercaseChar().toString()
  }

  /**
   * Derive a deterministic avatar design from (kind, id).
   * SHA-256 of "${VERSION}\u0000${kind}\u0000${id}",
   * then xorshift32 seeded from bytes 8..11 for particle generation.
   */
  fun of(kind: String, id: String): Spec {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(VERSION.toByteArray(Charsets.UTF_8))
    // NUL separators keep different (kind, id) splits of the same text from hashing alike.
    digest.update(0x00.toByte())
    digest.update(kind.toByteArray(Charsets.UTF_8))
    digest.update(0x00.toByte())
    digest.update(id.toByteArray(Charsets.UTF_8))
    // Bytes become 0..255, so every modulo below yields a non-negative index.
    val h = digest.digest().map { it.toInt() and 0xFF }

    // Particle RNG seeded from bytes 8..11 (big-endian unsigned), xorshift32.
    var seed = (h[8] shl 24) or (h[9] shl 16) or (h[10] shl 8) or h[11]
    // Xorshift from a zero state outputs zero forever, so zero is replaced.
    if (seed == 0) seed = 0x9e3779b9.toInt() // 0x9e3779b9 as signed int

    // Advances xorshift32 in place, returns next unsigned (up to 0xFFFFFFFF) as Long.
    fun nextRandom(ref: IntArray): Long {
      ref[0] = ref[0] xor (ref[0] shl 13)
      ref[0] = ref[0] xor (ref[0] ushr 17)
      ref[0] = ref[0] xor (ref[0] shl 5)
      // Masked to unsigned so the modulo results below are never negative.
      return ref[0].toLong() and 0xFFFF_FFFFL
    }

    val ref = IntArray(1) { seed }
    val starCount = 12 + (h[12] % 13) // 12..24
    // Each star draws three values in order; reordering the calls changes every layout.
    val stars = List(starCount) {
      intArrayOf(
        (nextRandom(ref) % 1000).toInt(),
        (nextRandom(ref) % 1000).toInt(),
        (nextRandom(ref) % 3).toInt()
      )
    }

    // tilt scales a byte to degrees: 128 gives 180, 255 gives 358.
    return Spec(
      palette = h[0] % PALETTES.size,
      angle = h[1] % 8,
      phase = h[2] % PHASE_SHADOW.size,
      moonX = 28 + (h[3] % 45), // 28..72
      moonY = 22 + (h[4] % 31), // 22..52
      moonR = 14 + (h[5] % 9), // 14..22
      pattern = h[6] % 4,
      tilt = (h[7] * 360) / 256,
      starSeed = (seed.toLong() and 0xFFFF_FFFFL),
      starCount = starCount,
      aurora = h[13] % AURORAS.size,
      bright = 1 + (h[14] % 3), // 1..3
      stars = stars
    )
  }

  /**
   * Derived avatar design.
   */
  data class Spec(
    /** Index into [PALETTES] (0..15). */
    val palette: Int,
    /** Angle index (0..7). */
    val angle: Int,
    /** Moon phase index into [PHASE_SHADOW] (0..6). */
    val phase: Int,
    /** Moon center X (28..72). */
    val moonX: Int,
    /** Moon center Y (22..52). */
    val moonY: Int,
    /** Moon radius (14..22). */
    val moonR: Int,
    /** Pattern index (0..3). */
    val pattern: Int,
    /** Rotation in degrees (0..358). */
    val tilt: Int,
    /** Seed of the star RNG. */
    val starSeed: Long,
    /** Number of particles generated (12..24). */
    val starCount: Int,
    /** Index into [AURORAS] (0..2). */
    val aurora: Int,
    /** Brightness level (1..3). */
    val bright: Int,
    /** Pre-computed particles from the RNG, each holding two values in 0..999 and one in 0..2. */
    val stars: List<IntArray>,
  )
}
