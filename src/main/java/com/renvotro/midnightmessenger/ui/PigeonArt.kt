/*
 * Describes a pigeon on a wicker perch, with a paper note, a metal message tube, a wax seal and a
 * star-shaped glint, entirely as data; nothing is drawn here. Role, Group and the small paint
 * classes Stop, Grad, Fill and Line combine into Layer values, and LAYERS is the one read-only
 * list that holds them. The bird and the perch share one coordinate frame, roughly x 2 to 198 and
 * y 30 to 250. The note, tube, seal and glint are each laid out around (0,0), so this data does
 * not fix where they appear in the picture.
 */
package com.renvotro.midnightmessenger.ui

/**
 * Pigeon artwork as layered SVG path data. Each layer belongs to a [Group] and
 * is filled, gradient-filled or stroked in a palette [Role]; layers are listed
 * in paint order.
 */
object PigeonArt {

    /**
     * Named colour slots. Every Fill, Line and Stop refers to one of these, and no colour value
     * appears anywhere in this object, so the data only says which slot a shape uses. One role can
     * serve unrelated parts: NOTE paints the paper slip and also the highlight streak on the tube,
     * and CATCH_LIGHT paints the eye highlights, the mark on the cere and the glint star. The
     * comment lines between constants only group them for reading.
     */
    enum class Role {
        // Atmosphere
        BACKGROUND, HALO, SHADE,
        // Perch
        WICKER, WICKER_DARK, WICKER_LIGHT,
        // Plumage
        PLUMAGE, PLUMAGE_LIGHT, PLUMAGE_PALE, PLUMAGE_DARK, BAR,
        /**
         * The two sheen roles meet in the neck's linear gradient: green at position 0, purple at
         * 0.48, then PLUMAGE_LIGHT at 0.80, fading to alpha 0 at 1.00 so the sheen melts into the
         * breast. SHEEN_GREEN is also used alone as flat 0.30-alpha fills for the collar under the
         * head and for a streak at x 120 to 128.
         */
        SHEEN_GREEN, SHEEN_PURPLE,
        // Face
        IRIS, IRIS_LIGHT, PUPIL, CATCH_LIGHT, EYE_RING, CERE, BEAK,
        // Feet
        LEGS, CLAW,
        // Seal-mail capsule
        METAL, METAL_LIGHT, METAL_DARK,
        // Wax seal
        WAX, WAX_LIGHT, WAX_DEEP,
        // Strapped note
        NOTE, INK, OUTLINE,
    }

    /**
     * Tags each layer with the part of the picture it belongs to. A group's layers need not be
     * adjacent in LAYERS. The left eye runs EYE_L ring, EYE_L iris, three PUPIL_L layers, then the
     * EYE_L outline, and the right eye repeats that pattern. Stacking comes only from list
     * position, so walking the layers group by group instead of in list order would change which
     * of these shapes ends up on top.
     */
    enum class Group { STAGE, TAIL, LEGS, WING_L, WING_R, BODY, HEAD,
        /**
         * NOTE, CAPSULE, SEAL and GLINT hold small shapes centred near (0,0). The note spans x
         * -4.2 to 4.2 and y -16 to 1, and the tube spans x -5.6 to 5.6 and y -9.4 to 10.2. The
         * seal is a circle of radius 4.6 about (0,1), and the star's four points reach 6 from the
         * origin. Group.NOTE and Role.NOTE are constants of different enums, so the name always
         * needs its qualifier.
         */
        EYE_L, EYE_R, PUPIL_L, PUPIL_R, NOTE, CAPSULE, SEAL, GLINT }

    /**
     * One colour point of a gradient. pos is a fraction from 0 to 1 along the gradient, and every
     * Grad here lists its stops in rising pos from exactly 0 to exactly 1. A Grad's p values sit
     * in the same frame as its path: the halo circle is centred at (100,128) with radius 98, and
     * its radial Grad holds exactly 100, 128, 98. Nothing checks p against radial, so a radial
     * Grad must be given three numbers and a linear one four. Halo alphas go 1.00, then 0.55 at
     * 0.62 (about 61 units out), then 0 at the rim.
     */
    data class Stop(val pos: Float, val role: Role, val alpha: Float)

    // p holds cx, cy, r for radial gradients and x1, y1, x2, y2 for linear ones
    class Grad(val radial: Boolean, val p: FloatArray, val stops: List<Stop>)

    /**
     * A flat fill in one role at one alpha. Most fills are opaque, and lower alphas tint whatever
     * is already painted below. Examples are the 0.35 PLUMAGE crescent over the lower right of the
     * body, the 0.20 SHADE ellipse on the perch and the 0.12 SHADE band under the head. The perch
     * has 17 woven dabs, each 17.6 wide and stepping 9.8 along x. They alternate between the rows
     * at y 233 and y 241 and take WICKER and WICKER_LIGHT in pairs. The slab outline is listed
     * after them, so it lies over their ends.
     */
    data class Fill(val role: Role, val alpha: Float)

    /**
     * A stroke in one role with a width and an alpha. Widths here run from 0.6 for the seal's
     * cross mark up to 4.4 and 4.0 for the two bars on each wing. The toes are stroked curves 3.4
     * wide rather than filled shapes, and each claw is a 1.5-wide stroke that starts where its toe
     * curve ends, for example the left outer toe ends at (71.6,226.8) and its claw begins there.
     */
    data class Line(val role: Role, val width: Float, val alpha: Float)

    /**
     * One path plus its paint. d is SVG path data in absolute M, L, C and Z commands, and one
     * string may hold several subpaths, each opened by its own M, as with the three toes of a
     * foot. fill, grad and stroke all default to null and are not checked, yet every entry in
     * LAYERS sets exactly one. For a fill plus an outline, the same d is repeated as a later
     * stroke-only layer: the perch slab, both wings, both irises, the note and the tube. Editing
     * one of those shapes means copying the change to its twin string.
     */
    class Layer(
        val group: Group,
        val d: String,
        val fill: Fill? = null,
        val grad: Grad? = null,
        val stroke: Line? = null,
    )

    /**
     * List order decides overlap: perch, tail, legs, wings, body, head, eyes, then note, tube,
     * seal and glint. The body, spanning x 49 to 151 near y 136, covers the wings' inner edges at
     * x 66 to 71. It also covers the tops of the legs, which start at y 192 while the body reaches
     * about y 203. The head, y 32.5 to 83.5, covers the top of the neck sheen, which starts at y
     * 70. The right wing and the legs mirror the left ones about x = 100, so wing x 66 becomes
     * 134. The right eye is the left one scaled by 1.05: iris radius 6 becomes 6.3 and gradient
     * radius 7.8 becomes 8.19.
     */
    val LAYERS: List<Layer> = listOf(
        // ---- STAGE: the halo glow, the wicker perch and its slab ----
        Layer(Group.STAGE, "M100,30 C154.13,30 198,73.87 198,128 C198,182.13 154.13,226 100,226 C45.87,226 2,182.13 2,128 C2,73.87 45.87,30 100,30 Z",
            grad = Grad(true, floatArrayOf(100f, 128f, 98f), listOf(
                Stop(0.00f, Role.HALO, 1.00f), Stop(0.62f, Role.HALO, 0.55f), Stop(1.00f, Role.HALO, 0.00f)))),
        Layer(Group.STAGE, "M16,228 L184,228 C187.31,228 190,230.69 190,234 L190,244 C190,247.31 187.31,250 184,250 L16,250 C12.69,250 10,247.31 10,244 L10,234 C10,230.69 12.69,228 16,228 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        // woven dabs across the perch
        Layer(Group.STAGE, "M15.2,233 L26.4,233 C28.17,233 29.6,234.43 29.6,236.2 L29.6,236.2 C29.6,237.97 28.17,239.4 26.4,239.4 L15.2,239.4 C13.43,239.4 12,237.97 12,236.2 L12,236.2 C12,234.43 13.43,233 15.2,233 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M25,241 L36.2,241 C37.97,241 39.4,242.43 39.4,244.2 L39.4,244.2 C39.4,245.97 37.97,247.4 36.2,247.4 L25,247.4 C23.23,247.4 21.8,245.97 21.8,244.2 L21.8,244.2 C21.8,242.43 23.23,241 25,241 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M34.8,233 L46,233 C47.77,233 49.2,234.43 49.2,236.2 L49.2,236.2 C49.2,237.97 47.77,239.4 46,239.4 L34.8,239.4 C33.03,239.4 31.6,237.97 31.6,236.2 L31.6,236.2 C31.6,234.43 33.03,233 34.8,233 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M44.6,241 L55.8,241 C57.57,241 59,242.43 59,244.2 L59,244.2 C59,245.97 57.57,247.4 55.8,247.4 L44.6,247.4 C42.83,247.4 41.4,245.97 41.4,244.2 L41.4,244.2 C41.4,242.43 42.83,241 44.6,241 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M54.4,233 L65.6,233 C67.37,233 68.8,234.43 68.8,236.2 L68.8,236.2 C68.8,237.97 67.37,239.4 65.6,239.4 L54.4,239.4 C52.63,239.4 51.2,237.97 51.2,236.2 L51.2,236.2 C51.2,234.43 52.63,233 54.4,233 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M64.2,241 L75.4,241 C77.17,241 78.6,242.43 78.6,244.2 L78.6,244.2 C78.6,245.97 77.17,247.4 75.4,247.4 L64.2,247.4 C62.43,247.4 61,245.97 61,244.2 L61,244.2 C61,242.43 62.43,241 64.2,241 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M74,233 L85.2,233 C86.97,233 88.4,234.43 88.4,236.2 L88.4,236.2 C88.4,237.97 86.97,239.4 85.2,239.4 L74,239.4 C72.23,239.4 70.8,237.97 70.8,236.2 L70.8,236.2 C70.8,234.43 72.23,233 74,233 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M83.8,241 L95,241 C96.77,241 98.2,242.43 98.2,244.2 L98.2,244.2 C98.2,245.97 96.77,247.4 95,247.4 L83.8,247.4 C82.03,247.4 80.6,245.97 80.6,244.2 L80.6,244.2 C80.6,242.43 82.03,241 83.8,241 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M93.6,233 L104.8,233 C106.57,233 108,234.43 108,236.2 L108,236.2 C108,237.97 106.57,239.4 104.8,239.4 L93.6,239.4 C91.83,239.4 90.4,237.97 90.4,236.2 L90.4,236.2 C90.4,234.43 91.83,233 93.6,233 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M103.4,241 L114.6,241 C116.37,241 117.8,242.43 117.8,244.2 L117.8,244.2 C117.8,245.97 116.37,247.4 114.6,247.4 L103.4,247.4 C101.63,247.4 100.2,245.97 100.2,244.2 L100.2,244.2 C100.2,242.43 101.63,241 103.4,241 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M113.2,233 L124.4,233 C126.17,233 127.6,234.43 127.6,236.2 L127.6,236.2 C127.6,237.97 126.17,239.4 124.4,239.4 L113.2,239.4 C111.43,239.4 110,237.97 110,236.2 L110,236.2 C110,234.43 111.43,233 113.2,233 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M123,241 L134.2,241 C135.97,241 137.4,242.43 137.4,244.2 L137.4,244.2 C137.4,245.97 135.97,247.4 134.2,247.4 L123,247.4 C121.23,247.4 119.8,245.97 119.8,244.2 L119.8,244.2 C119.8,242.43 121.23,241 123,241 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M132.8,233 L144,233 C145.77,233 147.2,234.43 147.2,236.2 L147.2,236.2 C147.2,237.97 145.77,239.4 144,239.4 L132.8,239.4 C131.03,239.4 129.6,237.97 129.6,236.2 L129.6,236.2 C129.6,234.43 131.03,233 132.8,233 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M142.6,241 L153.8,241 C155.57,241 157,242.43 157,244.2 L157,244.2 C157,245.97 155.57,247.4 153.8,247.4 L142.6,247.4 C140.83,247.4 139.4,245.97 139.4,244.2 L139.4,244.2 C139.4,242.43 140.83,241 142.6,241 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M152.4,233 L163.6,233 C165.37,233 166.8,234.43 166.8,236.2 L166.8,236.2 C166.8,237.97 165.37,239.4 163.6,239.4 L152.4,239.4 C150.63,239.4 149.2,237.97 149.2,236.2 L149.2,236.2 C149.2,234.43 150.63,233 152.4,233 Z",
            fill = Fill(Role.WICKER, 1.00f)),
        Layer(Group.STAGE, "M162.2,241 L173.4,241 C175.17,241 176.6,242.43 176.6,244.2 L176.6,244.2 C176.6,245.97 175.17,247.4 173.4,247.4 L162.2,247.4 C160.43,247.4 159,245.97 159,244.2 L159,244.2 C159,242.43 160.43,241 162.2,241 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M172,233 L183.2,233 C184.97,233 186.4,234.43 186.4,236.2 L186.4,236.2 C186.4,237.97 184.97,239.4 183.2,239.4 L172,239.4 C170.23,239.4 168.8,237.97 168.8,236.2 L168.8,236.2 C168.8,234.43 170.23,233 172,233 Z",
            fill = Fill(Role.WICKER_LIGHT, 1.00f)),
        Layer(Group.STAGE, "M16,228 L184,228 C187.31,228 190,230.69 190,234 L190,244 C190,247.31 187.31,250 184,250 L16,250 C12.69,250 10,247.31 10,244 L10,234 C10,230.69 12.69,228 16,228 Z",
            stroke = Line(Role.WICKER_DARK, 1.2f, 0.55f)),
        // the perch's top edge
        Layer(Group.STAGE, "M10.5,222 L189.5,222 C191.99,222 194,224.01 194,226.5 L194,226.5 C194,228.99 191.99,231 189.5,231 L10.5,231 C8.01,231 6,228.99 6,226.5 L6,226.5 C6,224.01 8.01,222 10.5,222 Z",
            fill = Fill(Role.WICKER_DARK, 1.00f)),
        Layer(Group.STAGE, "M14,224.6 C60,223.6 140,223.6 186,224.6",
            stroke = Line(Role.WICKER_LIGHT, 1.2f, 0.60f)),
        Layer(Group.STAGE, "M100,222 C124.3,222 144,223.16 144,224.6 C144,226.04 124.3,227.2 100,227.2 C75.7,227.2 56,226.04 56,224.6 C56,223.16 75.7,222 100,222 Z",
            fill = Fill(Role.SHADE, 0.20f)),
        // ---- TAIL FEATHERS ----
        Layer(Group.TAIL, "M84,190 C83,204 86,215 89,223 L111,223 C114,215 117,204 116,190 Z",
            grad = Grad(false, floatArrayOf(100f, 196f, 100f, 223f), listOf(
                Stop(0f, Role.PLUMAGE_DARK, 1f), Stop(1f, Role.PLUMAGE, 1f)))),
        Layer(Group.TAIL, "M86.8,217 C87.6,219.2 88.2,221.2 89,223 L111,223 C111.8,221.2 112.4,219.2 113.2,217 C104.6,218.2 95.4,218.2 86.8,217 Z", fill = Fill(Role.BAR, 1f)),
        // ---- LEGS: two legs, each foot with three toes and claws ----
        Layer(Group.LEGS, "M80.4,192 C80.6,204 80.8,214 81.4,224 L86.6,224 C87.2,214 87.4,204 87.6,192 Z", fill = Fill(Role.LEGS, 1f)), // left leg
        Layer(Group.LEGS, "M85.2,196 C85.6,206 85.6,214 85.4,222", stroke = Line(Role.PLUMAGE_PALE, 0.9f, 0.35f)),
        Layer(Group.LEGS, "M84,223 C79,223.8 75,225 71.6,226.8 M84,223 C84,224.6 84.2,226 84.4,227.6 M84,223 C89,223.8 93,225 96.4,226.8", stroke = Line(Role.LEGS, 3.4f, 1f)), // left foot toes
        Layer(Group.LEGS, "M71.6,226.8 C70.2,227.4 69.4,228.2 69,229.2 M84.4,227.6 C84.4,228.6 84.4,229.4 84.4,230 M96.4,226.8 C97.8,227.4 98.6,228.2 99,229.2", stroke = Line(Role.CLAW, 1.5f, 1f)),
        Layer(Group.LEGS, "M112.4,192 C112.6,204 112.8,214 113.4,224 L118.6,224 C119.2,214 119.4,204 119.6,192 Z", fill = Fill(Role.LEGS, 1f)), // right leg
        Layer(Group.LEGS, "M117.2,196 C117.6,206 117.6,214 117.4,222", stroke = Line(Role.PLUMAGE_PALE, 0.9f, 0.35f)),
        Layer(Group.LEGS, "M116,223 C111,223.8 107,225 103.6,226.8 M116,223 C116,224.6 116.2,226 116.4,227.6 M116,223 C121,223.8 125,225 128.4,226.8", stroke = Line(Role.LEGS, 3.4f, 1f)), // right foot toes
        Layer(Group.LEGS, "M103.6,226.8 C102.2,227.4 101.4,228.2 101,229.2 M116.4,227.6 C116.4,228.6 116.4,229.4 116.4,230 M128.4,226.8 C129.8,227.4 130.6,228.2 131,229.2", stroke = Line(Role.CLAW, 1.5f, 1f)),
        // ---- WINGS: gradient fill, dark primaries, two wing bars and an outline ----
        Layer(Group.WING_L, "M66,98 C50,104 39,122 36,146 C34,170 42,194 58,214 C62,202 65,186 67,168 C69,146 71,118 66,98 Z",
            grad = Grad(false, floatArrayOf(40f, 110f, 70f, 200f), listOf(
                Stop(0f, Role.PLUMAGE, 1f), Stop(1f, Role.PLUMAGE_DARK, 1f)))),
        Layer(Group.WING_L, "M40,176 C44,192 50,204 58,214 C61.4,203 63.6,191 65,178 C56,182 47,181 40,176 Z", fill = Fill(Role.PLUMAGE_DARK, 1f)),
        Layer(Group.WING_L, "M44,186 C50,196 54,203 58,211 M50,184 C55,193 58,200 60.6,207", stroke = Line(Role.BAR, 1.1f, 0.45f)),
        Layer(Group.WING_L, "M37.8,150 C46,155 56,156 68.4,152", stroke = Line(Role.BAR, 4.4f, 1f)),
        Layer(Group.WING_L, "M39.2,163 C47.6,168 57,169 67.6,165", stroke = Line(Role.BAR, 4.0f, 1f)),
        Layer(Group.WING_L, "M48,118 C50,124 54,128 60,130 M42,134 C46,140 52,143 60,144", stroke = Line(Role.PLUMAGE_PALE, 1.1f, 0.55f)),
        Layer(Group.WING_L, "M66,98 C50,104 39,122 36,146 C34,170 42,194 58,214 C62,202 65,186 67,168 C69,146 71,118 66,98 Z",
            stroke = Line(Role.PLUMAGE_DARK, 1.0f, 0.50f)),
        Layer(Group.WING_R, "M134,98 C150,104 161,122 164,146 C166,170 158,194 142,214 C138,202 135,186 133,168 C131,146 129,118 134,98 Z",
            grad = Grad(false, floatArrayOf(160f, 110f, 130f, 200f), listOf(
                Stop(0f, Role.PLUMAGE, 1f), Stop(1f, Role.PLUMAGE_DARK, 1f)))),
        Layer(Group.WING_R, "M160,176 C156,192 150,204 142,214 C138.6,203 136.4,191 135,178 C144,182 153,181 160,176 Z", fill = Fill(Role.PLUMAGE_DARK, 1f)),
        Layer(Group.WING_R, "M156,186 C150,196 146,203 142,211 M150,184 C145,193 142,200 139.4,207", stroke = Line(Role.BAR, 1.1f, 0.45f)),
        Layer(Group.WING_R, "M162.2,150 C154,155 144,156 131.6,152", stroke = Line(Role.BAR, 4.4f, 1f)),
        Layer(Group.WING_R, "M160.8,163 C152.4,168 143,169 132.4,165", stroke = Line(Role.BAR, 4.0f, 1f)),
        Layer(Group.WING_R, "M152,118 C150,124 146,128 140,130 M158,134 C154,140 148,143 140,144", stroke = Line(Role.PLUMAGE_PALE, 1.1f, 0.55f)),
        Layer(Group.WING_R, "M134,98 C150,104 161,122 164,146 C166,170 158,194 142,214 C138,202 135,186 133,168 C131,146 129,118 134,98 Z",
            stroke = Line(Role.PLUMAGE_DARK, 1.0f, 0.50f)),
        // ---- BODY: pale breast shading out to plumage, with an iridescent
        //      neck sheen ----
        Layer(Group.BODY, "M100,92 C124,92 146,110 151,136 C156,163 144,189 125,199 C113,205 87,205 75,199 C56,189 44,163 49,136 C54,110 76,92 100,92 Z",
            grad = Grad(true, floatArrayOf(86f, 124f, 92f), listOf(
                Stop(0.00f, Role.PLUMAGE_PALE, 1f), Stop(0.50f, Role.PLUMAGE_LIGHT, 1f), Stop(1.00f, Role.PLUMAGE, 1f)))),
        // shaded crescent along the lower right of the body
        Layer(Group.BODY, "M151,136 C156,163 144,189 125,199 C113,205 87,205 75,199 C96,200 128,190 140,170 C146,160 150,148 151,136 Z", fill = Fill(Role.PLUMAGE, 0.35f)),
        Layer(Group.BODY, "M80,146 C83,149 87,150 91,149 M109,149 C113,150 117,149 120,146 M92,164 C95,167 99,168 102,167 M86,182 C89,184 93,185 96,184 M108,182 C111,184 114,184 116,182", stroke = Line(Role.PLUMAGE_PALE, 1.1f, 0.4f)), // feather flecks on the breast
        Layer(Group.BODY, "M80,70 C76,84 70,98 61,112 C74,124 126,124 139,112 C130,98 124,84 120,70 Z",
            grad = Grad(false, floatArrayOf(100f, 66f, 100f, 122f), listOf(
                Stop(0.00f, Role.SHEEN_GREEN, 1f), Stop(0.48f, Role.SHEEN_PURPLE, 1f), Stop(0.80f, Role.PLUMAGE_LIGHT, 0.85f), Stop(1.00f, Role.PLUMAGE_LIGHT, 0f)))),
        Layer(Group.BODY, "M80,78 C79,88 77,96 73,104 C78,100 81,92 82,82 Z", fill = Fill(Role.PLUMAGE_PALE, 0.25f)),
        Layer(Group.BODY, "M121,82 C123,92 125,99 128,105 C124,102 121,95 120,88 Z", fill = Fill(Role.SHEEN_GREEN, 0.30f)),
        // shadow under the head
        Layer(Group.BODY, "M81,79 C87,90 113,90 119,79 C113,85 87,85 81,79 Z", fill = Fill(Role.SHADE, 0.12f)),
        // ---- HEAD: round head with collar sheen, brows, beak and cere ----
        Layer(Group.HEAD, "M100,32.5 C114.91,32.5 127,43.92 127,58 C127,72.08 114.91,83.5 100,83.5 C85.09,83.5 73,72.08 73,58 C73,43.92 85.09,32.5 100,32.5 Z",
            grad = Grad(true, floatArrayOf(90f, 46f, 46f), listOf(
                Stop(0.00f, Role.PLUMAGE_LIGHT, 1f), Stop(0.60f, Role.PLUMAGE, 1f), Stop(1.00f, Role.PLUMAGE_DARK, 1f)))),
        Layer(Group.HEAD, "M73,64 C76,75 87,83.5 100,83.5 C113,83.5 124,75 127,64 C121,74 111,79 100,79 C89,79 79,74 73,64 Z", fill = Fill(Role.SHEEN_GREEN, 0.30f)), // collar sheen
        Layer(Group.HEAD, "M76.6,47.6 C80.6,45.2 86.6,45 91,47.4", stroke = Line(Role.PLUMAGE_DARK, 1.6f, 0.55f)),
        Layer(Group.HEAD, "M108.4,46.6 C112.8,44 119.2,44.2 123.4,47", stroke = Line(Role.PLUMAGE_DARK, 1.6f, 0.55f)),
        Layer(Group.HEAD, "M93.2,68.6 C93.8,74 95.2,79.4 97.6,84.2 C98.6,82.6 99.6,80.2 100.6,77 C101.4,74.2 101.8,71.4 102,68.6 C99,69.8 96.2,69.8 93.2,68.6 Z", fill = Fill(Role.BEAK, 1f)), // beak, pointing down
        Layer(Group.HEAD, "M95.6,71 C96.2,75 97,78.8 97.8,82", stroke = Line(Role.PLUMAGE_PALE, 0.8f, 0.35f)),
        Layer(Group.HEAD, "M92.8,66.6 C92.6,63.4 95.4,61.8 97.6,61.8 C99.8,61.8 102.6,63.4 102.4,66.6 C102.2,69.2 100,70.6 97.6,70.6 C95.2,70.6 93,69.2 92.8,66.6 Z", fill = Fill(Role.CERE, 1f)),
        Layer(Group.HEAD, "M94.6,65.6 C95.4,64.2 96.6,63.6 97.8,63.6", stroke = Line(Role.CATCH_LIGHT, 0.9f, 0.75f)),
        // ---- EYES: ring, iris, pupil with catch lights, outline ----
        Layer(Group.EYE_L, "M85,47.5 C89.14,47.5 92.5,50.86 92.5,55 C92.5,59.14 89.14,62.5 85,62.5 C80.86,62.5 77.5,59.14 77.5,55 C77.5,50.86 80.86,47.5 85,47.5 Z",
            fill = Fill(Role.EYE_RING, 1f)),
        Layer(Group.EYE_L, "M85,49 C88.31,49 91,51.69 91,55 C91,58.31 88.31,61 85,61 C81.69,61 79,58.31 79,55 C79,51.69 81.69,49 85,49 Z",
            grad = Grad(true, floatArrayOf(83.20f, 52.90f, 7.8f), listOf(
                Stop(0f, Role.IRIS_LIGHT, 1f), Stop(1f, Role.IRIS, 1f)))),
        Layer(Group.PUPIL_L, "M85,52.18 C86.56,52.18 87.82,53.44 87.82,55 C87.82,56.56 86.56,57.82 85,57.82 C83.44,57.82 82.18,56.56 82.18,55 C82.18,53.44 83.44,52.18 85,52.18 Z",
            fill = Fill(Role.PUPIL, 1f)),
        Layer(Group.PUPIL_L, "M83.2,51.76 C83.86,51.76 84.4,52.3 84.4,52.96 C84.4,53.62 83.86,54.16 83.2,54.16 C82.54,54.16 82,53.62 82,52.96 C82,52.3 82.54,51.76 83.2,51.76 Z", fill = Fill(Role.CATCH_LIGHT, 1f)),
        Layer(Group.PUPIL_L, "M86.56,55.9 C86.86,55.9 87.1,56.14 87.1,56.44 C87.1,56.74 86.86,56.98 86.56,56.98 C86.26,56.98 86.02,56.74 86.02,56.44 C86.02,56.14 86.26,55.9 86.56,55.9 Z", fill = Fill(Role.CATCH_LIGHT, 0.8f)),
        Layer(Group.EYE_L, "M85,49 C88.31,49 91,51.69 91,55 C91,58.31 88.31,61 85,61 C81.69,61 79,58.31 79,55 C79,51.69 81.69,49 85,49 Z",
            stroke = Line(Role.PLUMAGE_DARK, 0.8f, 0.5f)),
        Layer(Group.EYE_R, "M115,46.6 C119.31,46.6 122.8,50.09 122.8,54.4 C122.8,58.71 119.31,62.2 115,62.2 C110.69,62.2 107.2,58.71 107.2,54.4 C107.2,50.09 110.69,46.6 115,46.6 Z",
            fill = Fill(Role.EYE_RING, 1f)),
        Layer(Group.EYE_R, "M115,48.1 C118.48,48.1 121.3,50.92 121.3,54.4 C121.3,57.88 118.48,60.7 115,60.7 C111.52,60.7 108.7,57.88 108.7,54.4 C108.7,50.92 111.52,48.1 115,48.1 Z",
            grad = Grad(true, floatArrayOf(113.11f, 52.195f, 8.19f), listOf(
                Stop(0f, Role.IRIS_LIGHT, 1f), Stop(1f, Role.IRIS, 1f)))),
        Layer(Group.PUPIL_R, "M115,51.44 C116.64,51.44 117.96,52.76 117.96,54.4 C117.96,56.04 116.64,57.36 115,57.36 C113.36,57.36 112.04,56.04 112.04,54.4 C112.04,52.76 113.36,51.44 115,51.44 Z",
            fill = Fill(Role.PUPIL, 1f)),
        Layer(Group.PUPIL_R, "M113.11,51 C113.81,51 114.37,51.56 114.37,52.26 C114.37,52.95 113.81,53.52 113.11,53.52 C112.41,53.52 111.85,52.95 111.85,52.26 C111.85,51.56 112.41,51 113.11,51 Z", fill = Fill(Role.CATCH_LIGHT, 1f)),
        Layer(Group.PUPIL_R, "M116.64,55.35 C116.95,55.35 117.21,55.6 117.21,55.91 C117.21,56.23 116.95,56.48 116.64,56.48 C116.32,56.48 116.07,56.23 116.07,55.91 C116.07,55.6 116.32,55.35 116.64,55.35 Z", fill = Fill(Role.CATCH_LIGHT, 0.8f)),
        Layer(Group.EYE_R, "M115,48.1 C118.48,48.1 121.3,50.92 121.3,54.4 C121.3,57.88 118.48,60.7 115,60.7 C111.52,60.7 108.7,57.88 108.7,54.4 C108.7,50.92 111.52,48.1 115,48.1 Z",
            stroke = Line(Role.PLUMAGE_DARK, 0.8f, 0.5f)),
        // ---- NOTE: paper slip with a crease and ink strokes, drawn around the
        //      origin ----
        Layer(Group.NOTE, "M-1,-16 L1,-16 C2.77,-16 4.2,-14.57 4.2,-12.8 L4.2,-2.2 C4.2,-0.43 2.77,1 1,1 L-1,1 C-2.77,1 -4.2,-0.43 -4.2,-2.2 L-4.2,-12.8 C-4.2,-14.57 -2.77,-16 -1,-16 Z",
            fill = Fill(Role.NOTE, 1f)),
        Layer(Group.NOTE, "M-4.2,-12.6 C-1.4,-11.2 1.4,-11.2 4.2,-12.6", stroke = Line(Role.OUTLINE, 0.6f, 0.55f)), // crease
        Layer(Group.NOTE, "M-1.8,-9.4 L-1.8,-2 M0.8,-9 L0.8,-3.6", stroke = Line(Role.INK, 0.7f, 0.5f)), // ink strokes
        Layer(Group.NOTE, "M-1,-16 L1,-16 C2.77,-16 4.2,-14.57 4.2,-12.8 L4.2,-2.2 C4.2,-0.43 2.77,1 1,1 L-1,1 C-2.77,1 -4.2,-0.43 -4.2,-2.2 L-4.2,-12.8 C-4.2,-14.57 -2.77,-16 -1,-16 Z",
            stroke = Line(Role.OUTLINE, 0.7f, 0.70f)),
        // ---- CAPSULE: metal message tube, drawn around the origin ----
        Layer(Group.CAPSULE, "M-1,-9.4 L1,-9.4 C3.54,-9.4 5.6,-7.34 5.6,-4.8 L5.6,5.6 C5.6,8.14 3.54,10.2 1,10.2 L-1,10.2 C-3.54,10.2 -5.6,8.14 -5.6,5.6 L-5.6,-4.8 C-5.6,-7.34 -3.54,-9.4 -1,-9.4 Z",
            grad = Grad(false, floatArrayOf(-5.6f, 0f, 5.6f, 0f), listOf(
                Stop(0.00f, Role.METAL_LIGHT, 1f), Stop(0.45f, Role.METAL, 1f), Stop(1.00f, Role.METAL_DARK, 1f)))),
        Layer(Group.CAPSULE, "M-5.6,-5.2 L5.6,-5.2 M-5.6,6.6 L5.6,6.6", stroke = Line(Role.METAL_DARK, 1.3f, 0.8f)), // the cylinder's two rings
        Layer(Group.CAPSULE, "M-3,-7.6 C-3.4,-2 -3.4,3 -3,8.4", stroke = Line(Role.NOTE, 1.0f, 0.55f)), // paper-coloured highlight
        Layer(Group.CAPSULE, "M-1,-9.4 L1,-9.4 C3.54,-9.4 5.6,-7.34 5.6,-4.8 L5.6,5.6 C5.6,8.14 3.54,10.2 1,10.2 L-1,10.2 C-3.54,10.2 -5.6,8.14 -5.6,5.6 L-5.6,-4.8 C-5.6,-7.34 -3.54,-9.4 -1,-9.4 Z",
            stroke = Line(Role.METAL_DARK, 0.8f, 0.70f)),    // outline
        // ---- SEAL: wax blob with an inner ring and a cross mark ----
        Layer(Group.SEAL, "M0,-3.6 C2.54,-3.6 4.6,-1.54 4.6,1 C4.6,3.54 2.54,5.6 0,5.6 C-2.54,5.6 -4.6,3.54 -4.6,1 C-4.6,-1.54 -2.54,-3.6 0,-3.6 Z",
            grad = Grad(true, floatArrayOf(-1.2f, -0.2f, 5.6f), listOf(
                Stop(0f, Role.WAX_LIGHT, 1f), Stop(1f, Role.WAX, 1f)))),
        Layer(Group.SEAL, "M0,-1.6 C1.44,-1.6 2.6,-0.44 2.6,1 C2.6,2.44 1.44,3.6 0,3.6 C-1.44,3.6 -2.6,2.44 -2.6,1 C-2.6,-0.44 -1.44,-1.6 0,-1.6 Z", stroke = Line(Role.WAX_DEEP, 0.7f, 0.6f)),
        Layer(Group.SEAL, "M-1.2,1 L1.2,1 M0,-0.2 L0,2.2", stroke = Line(Role.WAX_DEEP, 0.6f, 0.55f)),
        // ---- GLINT: a four-point star with a bright centre ----
        Layer(Group.GLINT, "M0,-6 C0.6,-1.4 1.4,-0.6 6,0 C1.4,0.6 0.6,1.4 0,6 C-0.6,1.4 -1.4,0.6 -6,0 C-1.4,-0.6 -0.6,-1.4 0,-6 Z", fill = Fill(Role.CATCH_LIGHT, 1f)),
        Layer(Group.GLINT, "M0,-1.6 C0.88,-1.6 1.6,-0.88 1.6,0 C1.6,0.88 0.88,1.6 0,1.6 C-0.88,1.6 -1.6,0.88 -1.6,0 C-1.6,-0.88 -0.88,-1.6 0,-1.6 Z", fill = Fill(Role.METAL_LIGHT, 1f)),
    )
}
