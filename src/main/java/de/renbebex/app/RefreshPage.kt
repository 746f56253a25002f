/*
 * Chooses which view models to reload for a page, either once or in an endless timed loop.
 * collectCurrentPage calls it for each page, so every call belongs to exactly one visible page.
 */
package de.renbebex.app

import de.renbebex.app.MainActivity.Companion.REFRESH_INTERVAL_MS
import de.renbebex.app.ui.AppPage
import kotlinx.coroutines.delay

// Pages with live data keep refreshing every five minutes until the page changes.
suspend fun MainActivity.refreshPage(page: AppPage) {
    // Looping branches never return normally. They stop only when the calling coroutine is
    // cancelled, which collectLatest does on a page change. The cancellation lands at delay, so at
    // most one refresh starts after the page is left.
    when (page) {
        AppPage.Home -> {
            while (true) {
                warningViewModel.refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }

        AppPage.LiveValues -> {
            while (true) {
                weatherViewModel.refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }

        AppPage.DustLiveValues -> {
            while (true) {
                dustViewModel.refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }

        // Fire-weather data is fetched once on entry. Only the general weather data repeats each
        // interval.
        AppPage.FireWeather -> {
            fireWeatherViewModel.refresh()
            while (true) {
                weatherViewModel.refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }

        // The forecast is fetched once per visit, while the general weather data keeps refreshing.
        AppPage.AgriculturalWeather -> {
            weatherForecastViewModel.refresh()
            while (true) {
                weatherViewModel.refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }

        // These pages reload a single time per visit and then the function returns.
        AppPage.WeatherReport -> weatherReportViewModel.refresh()
        AppPage.WeatherBlog -> weatherBlogViewModel.refresh()
        AppPage.WeatherForecast -> weatherForecastViewModel.refresh()
        AppPage.WeatherTrend -> weatherTrendViewModel.refresh()
        // Warning data refreshes exactly as on Home, in an endless loop.
        AppPage.WarningValues -> {
            while (true) {
                warningViewModel.refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }

        // Body comfort reuses the general weather data on the same interval.
        AppPage.BodyComfort -> {
            while (true) {
                weatherViewModel.refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }

        AppPage.PollenForecast -> pollenForecastViewModel.refresh()
        AppPage.SunMoonData -> sunMoonDataViewModel.refresh()
        AppPage.SolarStorm -> solarStormViewModel.refresh()
        // These pages start no refresh. Because there is no else branch, any new AppPage entry
        // must be given a branch here.
        AppPage.DustValues,
        AppPage.DustForecasts,
        AppPage.Radar,
        AppPage.DisplaySelection,
        AppPage.Settings,
        AppPage.LegalNotice,
        AppPage.PrivacyPolicy,
        -> Unit
    }
}
