/*
 * Pairs each forecast icon with a display symbol and a German description.
 */
package de.renbebex.app.data

enum class WeatherForecastIcon(
    val symbol: String,
    val description: String
) {
    Sunny("☀", "Sonnig"),
    PartlyCloudy("🌤", "Heiter"),
    Cloudy("☁", "Bewölkt"),
    Fog("≋", "Nebel"),
    Rain("☔", "Regen"),
    Thunderstorm("⚡", "Gewitter"),
    Snow("❄", "Schnee"),
    Mixed("☂", "Wechselhaft"),
    /**
     * Unknown carries a question-mark symbol and a generic label.
     */
    Unknown("?", "Wetter")
}
