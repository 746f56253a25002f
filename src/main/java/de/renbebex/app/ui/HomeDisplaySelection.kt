/*
 * Immutable set of flags for which home sections to show; built with no arguments, only
 * showWeatherBlog is true.
 */
package de.renbebex.app.ui

/**
 * As a data class, copy can change one flag and keep all the others.
 */
data class HomeDisplaySelection(
    val showWeatherBlog: Boolean = true,
    val showAgriculturalWeather: Boolean = false,
    val showFireWeather: Boolean = false,
    val showBodyComfort: Boolean = false,
    val showDustValues: Boolean = false,
    val showPollenForecast: Boolean = false,
    val showSunMoonData: Boolean = false,
    val showSolarStormData: Boolean = false,
)
