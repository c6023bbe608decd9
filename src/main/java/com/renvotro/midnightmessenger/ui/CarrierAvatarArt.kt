package com.renvotro.midnightmessenger.ui

/**
 * The encoded avatar art [CarrierAvatarLayers] parses: shared path strings in a 100×100 box and,
 * per design, a tilt and three layer groups (background, body, head). Each design is a plain
 * placeholder, one solid shape per group, with colours that differ from design to design so
 * people stay apart at a glance.
 */
internal object CarrierAvatarArt {
    /** Separates the tilt and the three layer groups of a design. */
    const val PART = "/"
    /** Separates the layers of a group. */
    const val LAYER = "|"
    /** Separates the stops of a gradient. */
    const val STOP = ";"
    /** Separates offset, colour and alpha within one stop. */
    const val ITEM = " "
    const val LINEAR = "L"
    const val RADIAL = "R"
    const val FILL = "F"
    const val LINE = "S"

    val PATHS: List<String> = listOf(
        // 0: the whole square, for backgrounds.
        "M0 0H100V100H0Z",
        // 1: shoulders.
        "M14 100C14 76 30 68 50 68C70 68 86 76 86 100Z",
        // 2: head.
        "M50 26A17 17 0 1 1 49.99 26Z",
        // 3: the community badge, a small disc low on the right.
        "M80 70A10 10 0 1 1 79.99 70Z",
    )

    private val backgrounds = listOf(
        "1F3A5F", "2F5D9A", "3F7F7A", "4E7A46", "6E211C", "A8403A", "B7791F", "5E6A75", "66625B", "2E4C78",
    )
    private val figures = listOf(
        "EDE4D3", "F4F3EF", "C9A45C", "9DB487", "A7B0B8", "E8D3A4", "D9C7B0", "B8C9D9", "E0B8A8", "C8D8C0",
    )

    /** 100 designs, as [CarrierAvatarSpec.DESIGNS] asks: background by tens, figure by ones. */
    val DESIGNS: List<String> = List(CarrierAvatarSpec.DESIGNS) { index ->
        val background = backgrounds[index / 10]
        val figure = figures[index % 10]
        val tilt = (index % 7 - 3) * 2
        listOf(
            "$tilt",
            "$LINEAR,0,0,0,100,100,0 $background 1$STOP" + "1 $background 0.85",
            "$FILL,1,$figure,1",
            "$FILL,2,$figure,1",
        ).joinToString(PART)
    }

    /** The community badge: a gold disc with a light rim. */
    const val MARK = "$FILL,3,C9A45C,1$LAYER$LINE,3,FBF7EE,0.9,1.5"
}
