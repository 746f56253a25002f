package de.renbebex.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Mass concentrations pm* in µg/m³, particle counts nc* per cm³, average particle size in µm.
 */
data class DustReading(
    val sensorNumber: Int,
    val stationName: String,
    val updatedAt: Long,
    val pm1: Double?,
    val pm25: Double?,
    val pm4: Double?,
    val pm10: Double?,
    val nc05: Double?,
    val nc10: Double?,
    val nc25: Double?,
    val nc40: Double?,
    val nc100: Double?,
    val averageParticleSize: Double?
) {
    /**
     * updatedAt (epoch milliseconds) in Berlin local time, e.g. "10.05.2026 14:30".
     */
    val formattedTimestamp: String
        get() = Instant.ofEpochMilli(updatedAt).atZone(BERLIN_TIME_ZONE).format(DATE_TIME_FORMAT)

    private companion object {
        val BERLIN_TIME_ZONE: ZoneId = ZoneId.of("Europe/Berlin")
        val DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    }
}
