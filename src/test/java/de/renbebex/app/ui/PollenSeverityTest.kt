/*
 * Checks that pollen levels 0 to 6 each get a distinct colour and that out-of-range levels share
 * one palette outside that set.
 */
package de.renbebex.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PollenSeverityTest {
    @Test
    fun eachSeverityHasItsOwnColourAndUnknownIsGrey() {
        val levels = (0..6).map { pollenSeverityPalette(it) }
        assertEquals(7, levels.map { it.color }.distinct().size)
        val unknown = pollenSeverityPalette(-1)
        assertEquals(unknown, pollenSeverityPalette(7))
        assertFalse(unknown in levels)
    }
}
