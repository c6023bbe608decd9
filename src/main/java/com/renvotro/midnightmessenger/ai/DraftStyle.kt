/*
 * Lists the rewrite styles a draft can be asked for.
 */
package com.renvotro.midnightmessenger.ai

enum class DraftStyle { SHORTER, WARMER, CLEARER }
