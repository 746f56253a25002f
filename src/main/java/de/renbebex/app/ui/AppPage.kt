/*
 * Enumerates the app's pages as constants, from Home through the data pages to Settings,
 * LegalNotice and PrivacyPolicy.
 */
package de.renbebex.app.ui

enum class AppPage {
    Home,
    LiveValues,
    BodyComfort,
    AgriculturalWeather,
    FireWeather,
    DustValues,
    DustLiveValues,
    DustForecasts,
    WarningValues,
    WeatherReport,
    WeatherBlog,
    WeatherForecast,
    WeatherTrend,
    PollenForecast,
    SunMoonData,
    SolarStorm,
    Radar,
    DisplaySelection,
    Settings,
    LegalNotice,
    PrivacyPolicy,
}
