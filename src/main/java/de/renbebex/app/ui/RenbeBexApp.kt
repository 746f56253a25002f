package de.renbebex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import de.renbebex.app.ui.theme.AppThemeMode

/**
 * Shows one [AppPage] at a time; back from any page leads to the page it was opened from.
 */
@Composable
fun RenbeBexApp(
    selectedPage: AppPage,
    homeDisplaySelection: HomeDisplaySelection,
    appThemeMode: AppThemeMode,
    updateCheckEnabled: Boolean,
    appVersion: String,
    availableUpdateVersion: String?,
    weatherState: WeatherUiState,
    dustState: DustUiState,
    warningState: WarningUiState,
    weatherReportState: WeatherReportUiState,
    weatherBlogState: WeatherBlogUiState,
    weatherForecastState: WeatherForecastUiState,
    weatherTrendState: WeatherTrendUiState,
    pollenForecastState: PollenForecastUiState,
    sunMoonDataState: SunMoonDataUiState,
    solarStormState: SolarStormUiState,
    fireWeatherState: FireWeatherUiState,
    warningNotificationsEnabled: Boolean,
    notificationPermissionGranted: Boolean,
    onPageChange: (AppPage) -> Unit,
    onRefreshWeather: () -> Unit,
    onRefreshDust: () -> Unit,
    onRefreshWarnings: () -> Unit,
    onRefreshWeatherReport: () -> Unit,
    onRefreshWeatherBlog: () -> Unit,
    onRefreshWeatherForecast: () -> Unit,
    onRefreshWeatherTrend: () -> Unit,
    onRefreshPollenForecast: () -> Unit,
    onRefreshSunMoonData: () -> Unit,
    onRefreshSolarStorm: () -> Unit,
    onRefreshFireWeather: () -> Unit,
    onHomeDisplaySelectionChange: (HomeDisplaySelection) -> Unit,
    onAppThemeModeChange: (AppThemeMode) -> Unit,
    onUpdateCheckEnabledChange: (Boolean) -> Unit,
    onWarningNotificationsEnabledChange: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
) {
    val parentPage = when (selectedPage) {
        AppPage.DustLiveValues, AppPage.DustForecasts -> AppPage.DustValues
        AppPage.LegalNotice, AppPage.PrivacyPolicy -> AppPage.Settings
        else -> AppPage.Home
    }
    val onBack = { onPageChange(parentPage) }
    BackHandler(enabled = selectedPage != AppPage.Home, onBack = onBack)

    when (selectedPage) {
        AppPage.LiveValues -> LiveValuesScreen(weatherState, onRefreshWeather, onBack)
        AppPage.BodyComfort -> BodyComfortScreen(weatherState, onRefreshWeather, onBack)
        AppPage.AgriculturalWeather -> AgriculturalWeatherScreen(
            weatherState,
            weatherForecastState,
            { onRefreshWeather(); onRefreshWeatherForecast() },
            onBack,
        )
        AppPage.FireWeather -> FireWeatherScreen(
            fireWeatherState,
            weatherState,
            { onRefreshFireWeather(); onRefreshWeather() },
            onBack,
        )
        AppPage.DustValues -> DustValuesScreen(onPageChange, onBack)
        AppPage.DustLiveValues -> DustScreen(dustState, onRefreshDust, onBack)
        AppPage.DustForecasts -> DustForecastScreen(onBack)
        AppPage.WarningValues -> WarningScreen(warningState, onRefreshWarnings, onBack)
        AppPage.WeatherReport -> WeatherReportScreen(weatherReportState, onRefreshWeatherReport, onBack)
        AppPage.WeatherBlog -> WeatherBlogScreen(weatherBlogState, onRefreshWeatherBlog, onBack)
        AppPage.WeatherForecast -> WeatherForecastScreen(weatherForecastState, onRefreshWeatherForecast, onBack)
        AppPage.WeatherTrend -> WeatherTrendScreen(weatherTrendState, onRefreshWeatherTrend, onBack)
        AppPage.PollenForecast -> PollenForecastScreen(pollenForecastState, onRefreshPollenForecast, onBack)
        AppPage.SunMoonData -> SunMoonDataScreen(sunMoonDataState, onRefreshSunMoonData, onBack)
        AppPage.SolarStorm -> SolarStormScreen(solarStormState, onRefreshSolarStorm, onBack)
        AppPage.Radar -> RadarScreen(weatherState, onRefreshWeather, onBack)
        AppPage.DisplaySelection -> DisplaySelectionScreen(homeDisplaySelection, onHomeDisplaySelectionChange, onBack)
        AppPage.Settings -> SettingsScreen(
            appThemeMode,
            updateCheckEnabled,
            appVersion,
            availableUpdateVersion,
            warningNotificationsEnabled,
            notificationPermissionGranted,
            onAppThemeModeChange,
            onUpdateCheckEnabledChange,
            onWarningNotificationsEnabledChange,
            onRequestNotificationPermission,
            onPageChange,
            onBack,
        )
        AppPage.LegalNotice -> LegalNoticeScreen(onBack)
        AppPage.PrivacyPolicy -> PrivacyPolicyScreen(onBack)
        else -> HomeScreen(
            warningState,
            homeDisplaySelection,
            weatherState,
            dustState,
            weatherBlogState,
            pollenForecastState,
            sunMoonDataState,
            solarStormState,
            fireWeatherState,
            onRefreshWeather,
            onRefreshDust,
            onRefreshWeatherBlog,
            onRefreshPollenForecast,
            onRefreshSunMoonData,
            onRefreshSolarStorm,
            onRefreshFireWeather,
            onPageChange,
        )
    }
}
