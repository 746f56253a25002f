/*
 * Holds one weather station reading as date and time strings plus nullable measurements, and
 * derives a display timestamp and a leaf-wetness rain flag from them. Both derived values are
 * getters, so they are recomputed on every access, and a null leaf wetness gives false for the
 * rain flag.
 */
package de.renbebex.app.data

/**
 * As a data class, its equals, hashCode and copy use only these constructor properties, so the two
 * derived values never affect equality.
 */
data class WeatherReading(
    val date                    : String,
    val time                    : String,
    val temperature             : Double?,
    val apparentTemperature     : Double?,
    val thswIndex               : Double?,
    val humidex                 : Double?,
    val virtualTemperature      : Double?,
    val temperatureAverage      : Double?,
    val temperatureMin          : Double?,
    val temperatureMax          : Double?,
    val dewPoint                : Double?,
    val humidity                : Double?,
    val pressure                : Double?,
    val windSpeed               : Double?,
    val windTenMinutes          : Double?,
    val windGust                : Double?,
    val windDirection           : String?,
    val windDegrees             : Double?,
    val rainToday               : Double?,
    val rainRate                : Double?,
    val rainMonth               : Double?,
    val solarRadiation          : Double?,
    val uvIndex                 : Double?,
    val evapotranspiration      : Double?,
    val evapotranspiration2     : Double?,
    val leafWetness             : Double?,
    val soilTemperaturePlus5    : Double?,
    val soilTemperatureMinus5   : Double?,
    val soilTemperatureMinus10  : Double?,
    val soilTemperatureMinus20  : Double?,
    val soilTemperatureMinus50  : Double?,
    val soilTemperatureMinus100 : Double?,
    val soilMoistureMinus5      : Double?,
    val soilMoistureMinus20     : Double?,
    val soilMoistureMinus30     : Double?,
    val soilMoistureMinus40     : Double?,
) {
    // Blank parts are dropped before joining, so date D and time T give "D · T", a blank date with
    // time "12:00" gives "12:00", and both blank give an empty string.
    val timestamp: String
        get() = listOf(date, time).filter { it.isNotBlank() }.joinToString(" · ")

    // A leaf wetness reading of exactly 15 counts as rain.
    val isRainingByLeafWetness: Boolean
        get() = leafWetness == 15.0
}
