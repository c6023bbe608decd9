/*
 * Pairs a rewrite style with its suggested replacement text.
 */
package com.renvotro.midnightmessenger.ai

data class DrafterOffer(val style: DrafterStyle, val text: String)
