/*
 * Holds solar storm readings. Every field is nullable or has a default, so a partial result still
 * builds, and the image address falls back to a fixed constant.
 */
package de.renbebex.app.data

data class SolarStormData(
    val polarLightProbability: String? = null,
    val current: SolarStormScaleSet? = null,
    val last24Hours: SolarStormScaleSet? = null,
    val forecast: List<SolarStormForecastEntry> = emptyList(),
    val solarWindSpeedKms: Int? = null,
    val generatedAt: String? = null,
    val solarImageUrl: String = DEFAULT_SOLAR_IMAGE_URL,
)

const val DEFAULT_SOLAR_IMAGE_URL = "https://services.swpc.noaa.gov/images/animations/suvi/primary/171/latest.png"
