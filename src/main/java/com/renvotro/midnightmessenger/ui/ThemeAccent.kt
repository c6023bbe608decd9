/*
 * Each accent pairs a label with six colours, stored as ARGB Long values with alpha in the top
 * byte. All three accents share the same background, surface and raised colours and differ only in
 * fill and ink.
 */
package com.renvotro.midnightmessenger.ui

enum class ThemeAccent(
    val label: String,
    val fillArgb: Long,
    val inkArgb: Long,
    val contrastInkArgb: Long,
    val backgroundArgb: Long,
    val surfaceArgb: Long,
    val raisedArgb: Long
) {
    MIDNIGHT("Ink", 0xFF1F3A5F, 0xFFE6E8EB, 0xFFE8D3A4, 0xFF0F1620, 0xFF162030, 0xFF1F2B3D),
    OCEAN("Airmail blue", 0xFF2D4E7E, 0xFF9DB4D3, 0xFFD3E0F0, 0xFF0F1620, 0xFF162030, 0xFF1F2B3D),
    SLATE("Wax seal", 0xFF8E2F2B, 0xFFD98A80, 0xFFF2C9C2, 0xFF0F1620, 0xFF162030, 0xFF1F2B3D)
}
