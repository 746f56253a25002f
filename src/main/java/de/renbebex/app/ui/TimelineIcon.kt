/*
 * Maps each timeline icon kind to the remote image address it is drawn from.
 */
package de.renbebex.app.ui

internal enum class TimelineIcon(
    val imageUrl: String
) {
    Sun("https://www.weather-station.example/Bilder/Sonne/Sonnenhoechststang.png"),
    Moon("https://www.weather-station.example/Wettericons/Icon/sdark.gif")
}
