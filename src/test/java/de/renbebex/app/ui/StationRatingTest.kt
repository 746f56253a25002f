/*
 * Tests the body ratings and the fire weather ratings. reading() passes a one-object datastreams
 * JSON through WeatherParser, so every value is parsed before it is rated. rated() runs
 * bodyMetrics and picks one metric by title. The fire tests build DwdFireIndexSeries directly and
 * compare palettes, messages and the day scale.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color
import de.renbebex.app.data.DwdFireIndexDay
import de.renbebex.app.data.DwdFireIndexSeries
import de.renbebex.app.data.WeatherParser
import org.junit.Assert.assertEquals
import org.junit.Test

class StationRatingTest {
    /**
     * For "THSW" to -39.1 and "AppaTemp" to 10.0, this builds {"datastreams":[{"THSW":-39.1,
     * "AppaTemp":10.0}]}. Doubles always print with a decimal point.
     */
    private fun reading(vararg values: Pair<String, Double>) =
        WeatherParser.parse("""{"datastreams":[{${values.joinToString { (key, value) -> "\"$key\":$value" }}}]}""")

    private fun rated(key: String, title: String, vararg values: Double) =
        values.map { value -> bodyMetrics(reading(key to value), Color.Blue).first { it.title == title }.assessment }

    @Test
    fun thermalStressFollowsDwdClassesFromThswOrElseFeelsLike() {
        // On the cold side, -39.0 is still strong and only values below it are extreme. On the
        // heat side, the classes start exactly at 20.0, 26.0, 32.0 and 38.0.
        val expected = listOf(
            -39.1 to "Extremer Kältestress", -39.0 to "Starker Kältestress", -26.0 to "Mäßiger Kältestress",
            -13.0 to "Schwacher Kältestress", 0.0 to "Keine thermische Belastung", 19.9 to "Keine thermische Belastung",
            20.0 to "Schwache Wärmebelastung", 26.0 to "Mäßige Wärmebelastung", 32.0 to "Starke Wärmebelastung",
            37.9 to "Starke Wärmebelastung", 38.0 to "Extreme Wärmebelastung",
        )
        // AppaTemp 10.0 would rate as no load, so each expected label here can only come from
        // THSW.
        expected.forEach { (t, label) -> assertEquals("$t", label, thermalStress(reading("THSW" to t, "AppaTemp" to 10.0)).label) }
        // Without THSW, the feels-like value decides, and 25.0 gives weak heat. With only a plain
        // temperature, the label is "Keine Angabe".
        assertEquals("Schwache Wärmebelastung", thermalStress(reading("AppaTemp" to 25.0)).label)
        assertEquals("Keine Angabe", thermalStress(reading("temp" to 25.0)).label)
    }

    @Test
    fun humidexAndUvBandsAndTheirAdvice() {
        assertEquals(
            listOf("Kein Unbehagen", "Etwas Unbehagen", "Etwas Unbehagen", "Starkes Unbehagen", "Gefährlich"),
            rated("Humidex", "Humidex", 29.9, 30.0, 39.9, 40.0, 46.0),
        )
        assertEquals(
            listOf("Niedrig", "Mäßig", "Hoch", "Sehr hoch", "Sehr hoch", "Extrem", "Keine Angabe"),
            rated("uv", "UV-Index", 2.9, 3.0, 6.0, 8.0, 10.9, 11.0) + rated("temp", "UV-Index", 1.0),
        )
        // activityAdvice returns the thermal advice, then the UV advice. Here 19.9 and 2.9 are the
        // last values without restriction, while -0.1 and 3.0 already ask for pauses and
        // protection. With both values null, no advice comes back.
        assertEquals(listOf("Gut geeignet", "Kein Schutz nötig"), activityAdvice(19.9, 2.9).map { it.status })
        assertEquals(listOf("Mit Pausen", "Schutz nötig"), activityAdvice(-0.1, 3.0).map { it.status })
        assertEquals(listOf("Nur leichte Belastung", "Schutz nötig"), activityAdvice(26.0, 7.9).map { it.status })
        assertEquals(listOf("Nicht empfohlen", "Extra Schutz nötig"), activityAdvice(-40.0, 8.0).map { it.status })
        assertEquals(emptyList<BodyActivityAdvice>(), activityAdvice(null, null))
    }

    @Test
    fun fireLevelsHaveTheirOwnColoursAndTheFirstDayRatesTheSeries() {
        // Levels 1 to 5 have distinct palettes, while null, 0 and 6 all fall back to the same
        // palette.
        val palettes = (1..5).map { fireWeatherPalette(it) }
        assertEquals(5, palettes.distinct().size)
        listOf(null, 0, 6).forEach { assertEquals(fireWeatherPalette(null), fireWeatherPalette(it)) }
        val series = DwdFireIndexSeries("Graslandfeuerindex", "Aachen", "15.06.", days = listOf(DwdFireIndexDay("Tag 1", 4), DwdFireIndexDay("Tag 2", null)))
        val assessment = fireWeatherAssessment(series)
        // The message rates only the first day: level 4 reads "hohe Gefahr" and takes palettes[3],
        // the palette for level 4.
        assertEquals("Tag 1: Stufe 4 – hohe Gefahr" to "Station Aachen · Stand: 15.06.", assessment.message to assessment.details)
        assertEquals(palettes[3], FireWeatherPalette(assessment.container, assessment.content))
        // The scale keeps a day without a value as level 0, coloured with the fallback palette.
        assertEquals(listOf(4 to palettes[3].container, 0 to fireWeatherPalette(null).container), fireWeatherScale(series).map { it.level to it.color })
        // A series without days still gives a message.
        assertEquals("Heute: keine Angabe", fireWeatherAssessment(DwdFireIndexSeries("Waldbrandgefahrenindex")).message)
    }
}
