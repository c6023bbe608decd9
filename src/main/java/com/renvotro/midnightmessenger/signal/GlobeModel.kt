/*
 * Holds the globe's cells together with the list of links drawn over them.
 */
package com.renvotro.midnightmessenger.signal

internal class GlobeModel(val cells: List<GlobeCell>, val links: List<GlobeLink>)
