/*
 * Resolves one color per pigeon art role from the palette tokens, fixed art colors, three metal
 * shades and SealColors. The from function builds a role-to-color map and packs it into an array
 * ordered like Role.entries, so get can read a color by the role's ordinal. The mix function
 * blends two colors channel by channel, alpha included, through PigeonLaunch.lerp.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * The runtime half of [PigeonArt]: one resolved color per role. Background
 * and halo come from the palette's tokens; the other roles mix fixed art
 * colors, the metals and [SealColors].
 */
class LaunchArtColors(private val colors: Array<Color>) {
    /**
     * Works only if the array holds one color per role, in Role.entries order. The from function
     * guarantees this, but an array passed straight to the constructor does not.
     */
    operator fun get(role: PigeonArt.Role): Color = colors[role.ordinal]

    val background: Color get() = get(PigeonArt.Role.BACKGROUND)

    companion object {
        private val ArtMetal = Color(0xFFC9A45C)
        private val ArtMetalLight = Color(0xFFE8D3A4)
        private val ArtMetalDark = Color(0xFF8A6A2C)

        // HALO is the only role that depends on the theme: it uses surface in a light palette and
        // raised otherwise. BACKGROUND takes tokens.background as is, and every other role is the
        // same in both themes.
        fun from(tokens: CherAmiColors): LaunchArtColors {
            val paper = Color(0xFFF4F3EF)
            val inkBlack = Color(0xFF1C1B1F)
            val outline = Color(0xFF7F7A71)
            val ink = Color(0xFF2D4E7E)
            // Plumage is the base for many roles, including the plumage tints, BAR, the sheens,
            // BEAK, CLAW and the eye parts, so changing it shifts all of them together.
            val plumage = mix(
                mix(outline, ink, 0.3f),
                paper,
                0.15f
            )
            // Every Role must have an entry here, or getValue below throws NoSuchElementException.
            // If a role is listed twice, toMap keeps the last entry.
            val map = listOf(
                PigeonArt.Role.BACKGROUND to tokens.background,
                PigeonArt.Role.HALO to
                    if (tokens.light) tokens.surface else tokens.raised,
                PigeonArt.Role.SHADE to inkBlack,
                PigeonArt.Role.WICKER to mix(ArtMetal, outline, 0.4f),
                PigeonArt.Role.WICKER_DARK to
                    mix(ArtMetalDark, inkBlack, 0.3f),
                PigeonArt.Role.WICKER_LIGHT to
                    mix(ArtMetal, ArtMetalLight, 0.4f),
                PigeonArt.Role.PLUMAGE to plumage,
                PigeonArt.Role.PLUMAGE_LIGHT to
                    mix(plumage, paper, 0.34f),
                PigeonArt.Role.PLUMAGE_PALE to
                    mix(plumage, paper, 0.62f),
                PigeonArt.Role.PLUMAGE_DARK to
                    mix(plumage, inkBlack, 0.36f),
                PigeonArt.Role.BAR to mix(plumage, inkBlack, 0.8f),
                PigeonArt.Role.SHEEN_GREEN to
                    mix(plumage, Color(0xFF3E6A39), 0.62f),
                PigeonArt.Role.SHEEN_PURPLE to
                    mix(mix(Color(0xFF9E3A33), ink, 0.5f), plumage, 0.3f),
                PigeonArt.Role.IRIS to
                    mix(SealColors.seal, ArtMetal, 0.5f),
                PigeonArt.Role.IRIS_LIGHT to
                    mix(ArtMetal, ArtMetalLight, 0.3f),
                PigeonArt.Role.PUPIL to inkBlack,
                PigeonArt.Role.CATCH_LIGHT to SealColors.mark,
                PigeonArt.Role.EYE_RING to
                    mix(SealColors.mark, plumage, 0.4f),
                PigeonArt.Role.CERE to
                    mix(SealColors.mark, plumage, 0.24f),
                PigeonArt.Role.BEAK to mix(plumage, inkBlack, 0.55f),
                PigeonArt.Role.LEGS to
                    mix(SealColors.seal, SealColors.mark, 0.3f),
                PigeonArt.Role.CLAW to mix(inkBlack, plumage, 0.3f),
                PigeonArt.Role.METAL to ArtMetal,
                PigeonArt.Role.METAL_LIGHT to ArtMetalLight,
                PigeonArt.Role.METAL_DARK to ArtMetalDark,
                PigeonArt.Role.WAX to SealColors.seal,
                PigeonArt.Role.WAX_LIGHT to
                    mix(SealColors.seal, SealColors.mark, 0.3f),
                PigeonArt.Role.WAX_DEEP to SealColors.sealDeep,
                PigeonArt.Role.NOTE to SealColors.mark,
                PigeonArt.Role.INK to ink,
                PigeonArt.Role.OUTLINE to outline
            ).toMap()
            // The array is built by walking Role.entries, so each index equals that role's
            // ordinal, which is what get relies on.
            return LaunchArtColors(
                Array(PigeonArt.Role.entries.size) { index ->
                    map.getValue(PigeonArt.Role.entries[index])
                }
            )
        }

        internal fun mix(a: Color, b: Color, fraction: Float): Color = Color(
            PigeonLaunch.lerp(a.red, b.red, fraction),
            PigeonLaunch.lerp(a.green, b.green, fraction),
            PigeonLaunch.lerp(a.blue, b.blue, fraction),
            PigeonLaunch.lerp(a.alpha, b.alpha, fraction)
        )
    }
}
