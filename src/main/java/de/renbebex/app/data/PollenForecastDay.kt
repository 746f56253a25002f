/*
 * Holds one labelled day of a pollen forecast with its pollen values.
 */
package de.renbebex.app.data

data class PollenForecastDay(
    val label: String,
    val values: List<PollenValue>,
)
