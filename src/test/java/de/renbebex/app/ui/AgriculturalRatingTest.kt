/*
 * Unit tests for the farm ratings: drift bands by wind, spray and hay levels judged over forecast
 * hours, and the soil and leaf wetness bands. Each test probes values on both sides of a band
 * edge, so the expected lists read as a table of the thresholds.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.WeatherForecastHour
import de.renbebex.app.data.WeatherForecastIcon
import org.junit.Assert.assertEquals
import org.junit.Test

class AgriculturalRatingTest {
    /**
     * Defaults are wind 5.0, no rain, no rain probability and 60 minutes of sunshine, so each call
     * changes only the value under test. Wind and sunshine may be null to reach the Unknown cases.
     */
    private fun hour(wind: Double? = 5.0, rain: Double = 0.0, probability: Double = 0.0, sunshine: Double? = 60.0) =
        WeatherForecastHour("12:00 Uhr", WeatherForecastIcon.Sunny, null, null, rain, probability, wind, null, null, sunshineMinutes = sunshine)

    @Test
    fun driftBandsMatchTheScaleEdges() {
        // Upper edges are inclusive: 1.5, 7.0, 10.0, 15.0 and 20.0 still belong to the milder
        // band, and 0.1 above each starts the next.
        val expected = listOf(
            1.5 to "keine Abdriftverluste", 1.6 to "kaum Abdriftverluste", 7.0 to "kaum Abdriftverluste",
            7.1 to "leichte Abdriftverluste", 10.0 to "leichte Abdriftverluste", 10.1 to "erhöhtes Risiko",
            15.0 to "erhöhtes Risiko", 15.1 to "hohes Risiko", 20.0 to "hohes Risiko", 20.1 to "sehr hohes Risiko",
        )
        expected.forEach { (wind, label) -> assertEquals("$wind", "Abdrift: $label", driftAssessment(wind).title) }
    }

    @Test
    fun sprayLevelTakesTheWorseOfWindAndRain() {
        // Wind up to 10.0 and a rain probability under 30 keep the level Good. One limiting hour
        // is enough to lower the level for the whole list.
        assertEquals(SprayForecastLevel.Good, sprayLevel(listOf(hour(wind = 10.0), hour(probability = 29.0))))
        assertEquals(SprayForecastLevel.Limited, sprayLevel(listOf(hour(wind = 10.1))))
        assertEquals(SprayForecastLevel.Limited, sprayLevel(listOf(hour(probability = 30.0))))
        assertEquals(SprayForecastLevel.Limited, sprayLevel(listOf(hour(rain = 0.1))))
        assertEquals(SprayForecastLevel.Bad, sprayLevel(listOf(hour(wind = 15.1))))
        // Rain of 0.1 in one hour only limits spraying, while 0.2 and 0.3 over two hours make it
        // Bad.
        assertEquals(SprayForecastLevel.Bad, sprayLevel(listOf(hour(rain = 0.2), hour(rain = 0.3))))
        assertEquals(SprayForecastLevel.Bad, sprayLevel(listOf(hour(probability = 60.0))))
        // A missing wind value or an empty list gives Unknown rather than Good.
        assertEquals(SprayForecastLevel.Unknown, sprayLevel(listOf(hour(wind = null))))
        assertEquals(SprayForecastLevel.Unknown, sprayLevel(emptyList()))
    }

    @Test
    fun hayLevelTakesTheWorseOfSunshineAndRain() {
        // An hour with 60 minutes of sunshine keeps hay Good even next to an hour with none, while
        // 29 minutes alone limits it.
        assertEquals(HayForecastLevel.Good, hayLevel(listOf(hour(sunshine = 60.0), hour(sunshine = 0.0))))
        assertEquals(HayForecastLevel.Limited, hayLevel(listOf(hour(sunshine = 29.0))))
        assertEquals(HayForecastLevel.Limited, hayLevel(listOf(hour(rain = 0.1))))
        assertEquals(HayForecastLevel.Bad, hayLevel(listOf(hour(rain = 0.5))))
        assertEquals(HayForecastLevel.Unknown, hayLevel(listOf(hour(sunshine = null))))
    }

    @Test
    fun soilAndLeafBands() {
        // Edges: soil at 0.0 is frozen and warm from 8.0 on; moisture up to 10.0 is wet and above
        // 60.0 dry; leaves count as wet from 8.0.
        assertEquals(listOf("gefroren", "kühl", "kühl", "warm"), listOf(0.0, 0.1, 7.9, 8.0).map { soilTemperatureAssessment(it).text })
        assertEquals(listOf("nass", "feucht", "feucht", "trocken"), listOf(10.0, 10.1, 60.0, 60.1).map { soilMoistureAssessment(it).text })
        assertEquals(listOf("Blatt trocken", "Blatt nass"), listOf(7.9, 8.0).map { leafWetnessAssessment(it).let { a -> "${a.prefix} ${a.text}" } })
        assertEquals("Boden kühl", soilTemperatureAssessment(5.0).let { "${it.prefix} ${it.text}" })
        // Frozen at 0.0, wet at moisture 10.0, dry at 61.0, passable at 5.0 with 30.0. A null
        // temperature gives unknown even though moisture 30.0 alone would be fine.
        assertEquals(
            listOf("Boden gefroren", "Boden nass", "Boden trocken", "Boden befahrbar", "Bodenzustand unbekannt"),
            listOf(0.0 to 30.0, 5.0 to 10.0, 5.0 to 61.0, 5.0 to 30.0, null to 30.0).map { (t, m) -> soilStatusAssessment(t, m).title },
        )
    }
}
