/*
 * MainActivity hosts the app's only Compose screen and holds the state it shows: eleven
 * activity-scoped view models plus a set of MutableStateFlows for the page, warning notifications,
 * home sections, theme and update checks. onCreate first loads stored settings into those flows
 * and syncs the warning worker. It then starts background usage reporting and an update check,
 * plus two loops that run only while the activity is started: a periodic refresh of every view
 * model and the current-page collector. Finally it sets content that collects all flows and passes
 * their values, with action callbacks, to RenbeBexApp. Each setter writes SharedPreferences first
 * and then the matching flow, which is what makes the UI recompose.
 */
package de.renbebex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.renbebex.app.data.AppUpdateInfo
import de.renbebex.app.data.AppUsageReporter
import de.renbebex.app.data.WeatherWarningNotificationSettings
import de.renbebex.app.data.WeatherWarningNotifier
import de.renbebex.app.data.WeatherWarningWorkScheduler
import de.renbebex.app.ui.AppPage
import de.renbebex.app.ui.DustViewModel
import de.renbebex.app.ui.FireWeatherViewModel
import de.renbebex.app.ui.HomeDisplaySelection
import de.renbebex.app.ui.PollenForecastViewModel
import de.renbebex.app.ui.SolarStormViewModel
import de.renbebex.app.ui.SunMoonDataViewModel
import de.renbebex.app.ui.WarningViewModel
import de.renbebex.app.ui.WeatherBlogViewModel
import de.renbebex.app.ui.WeatherForecastViewModel
import de.renbebex.app.ui.WeatherReportViewModel
import de.renbebex.app.ui.WeatherTrendViewModel
import de.renbebex.app.ui.WeatherViewModel
import de.renbebex.app.ui.RenbeBexApp
import de.renbebex.app.ui.rememberExternalLinkLauncher
import de.renbebex.app.ui.theme.AppThemeMode
import de.renbebex.app.ui.theme.RenbeBexTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Each `by viewModels()` delegate binds the model to this activity's ViewModelStore, so it
     * outlives recreation on rotation and keeps its uiState, unlike the plain flows declared
     * below.
     */
    internal val weatherViewModel: WeatherViewModel by viewModels()
    internal val dustViewModel: DustViewModel by viewModels()
    internal val warningViewModel: WarningViewModel by viewModels()
    internal val weatherReportViewModel: WeatherReportViewModel by viewModels()
    internal val weatherBlogViewModel: WeatherBlogViewModel by viewModels()
    internal val weatherForecastViewModel: WeatherForecastViewModel by viewModels()
    internal val weatherTrendViewModel: WeatherTrendViewModel by viewModels()
    internal val pollenForecastViewModel: PollenForecastViewModel by viewModels()
    internal val sunMoonDataViewModel: SunMoonDataViewModel by viewModels()
    internal val solarStormViewModel: SolarStormViewModel by viewModels()
    internal val fireWeatherViewModel: FireWeatherViewModel by viewModels()
    /**
     * As a plain activity field, this is rebuilt when the activity is recreated, so the shown page
     * falls back to Home then.
     */
    internal val currentPage = MutableStateFlow<AppPage>(AppPage.Home)
    /**
     * Mirrors the stored warning setting and also picks the delay of the refresh loop in onCreate.
     */
    private val notificationsEnabled = MutableStateFlow(false)
    /**
     * Re-read in initializeNotificationState, in onResume and in the permission result callback,
     * because the user can change the grant outside the app.
     */
    private val notificationPermissionGranted = MutableStateFlow(false)
    private val showNotificationIntro = MutableStateFlow(false)
    private val homeDisplaySelection = MutableStateFlow(HomeDisplaySelection())
    private val appThemeMode = MutableStateFlow(AppThemeMode.SYSTEM)
    private val updateCheckEnabled = MutableStateFlow(true)
    /**
     * Null means either no update was found or update checks are turned off.
     */
    private val availableUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    private val showUpdateDialog = MutableStateFlow(false)

    /**
     * registerForActivityResult must run before the activity is started, which a field initializer
     * guarantees.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationPermissionGranted.value = granted
        // requestPermission is false here so a denied request cannot launch the dialog again; a
        // denial takes the disable branch, and a grant passes the permission check and enables
        // warnings.
        setWarningNotificationsEnabledInternal(
            enabled = granted,
            requestPermission = false,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Settings are loaded before setContent so the first composition already sees the stored
        // values rather than the field defaults.
        initializeNotificationState()
        homeDisplaySelection.value = loadHomeDisplaySelection()
        appThemeMode.value = loadAppThemeMode()
        updateCheckEnabled.value = loadUpdateCheckEnabled()
        // Reporting and the update check run in separate coroutines so neither waits on the other;
        // lifecycleScope cancels both when the activity is destroyed.
        lifecycleScope.launch {
            AppUsageReporter(applicationContext).reportIfNeeded()
        }
        lifecycleScope.launch {
            checkForUpdatesIfNeeded()
        }
        // Periodically reloads all data while the activity is started.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block on stop and restarts it on start, which is the
            // only thing that ends the endless loop; because the delay comes first, a restart
            // waits a full interval before the first reload.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // Both constants are 300,000 ms, so either branch currently waits five
                    // minutes.
                    val warningDelayMs = if (notificationsEnabled.value) {
                        WARNING_REFRESH_INTERVAL_MS
                    } else {
                        REFRESH_INTERVAL_MS
                    }
                    delay(warningDelayMs)
                    weatherViewModel.refresh()
                    dustViewModel.refresh()
                    warningViewModel.refresh()
                    weatherReportViewModel.refresh()
                    weatherBlogViewModel.refresh()
                    weatherForecastViewModel.refresh()
                    weatherTrendViewModel.refresh()
                    pollenForecastViewModel.refresh()
                    sunMoonDataViewModel.refresh()
                    solarStormViewModel.refresh()
                    fireWeatherViewModel.refresh()
                }
            }
        }

        // Loads the shown page at once and keeps its polling while the activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Running inside repeatOnLifecycle means this collection stops when the activity
                // stops and starts again on each start.
                collectCurrentPage()
            }
        }

        setContent {
            // collectAsStateWithLifecycle pauses collection below STARTED; each delegated value
            // triggers recomposition when its flow emits.
            val selectedPage by currentPage.collectAsStateWithLifecycle()
            val weatherState by weatherViewModel.uiState.collectAsStateWithLifecycle()
            val dustState by dustViewModel.uiState.collectAsStateWithLifecycle()
            val warningState by warningViewModel.uiState.collectAsStateWithLifecycle()
            val weatherReportState by weatherReportViewModel.uiState.collectAsStateWithLifecycle()
            val weatherBlogState by weatherBlogViewModel.uiState.collectAsStateWithLifecycle()
            val weatherForecastState by weatherForecastViewModel.uiState.collectAsStateWithLifecycle()
            val weatherTrendState by weatherTrendViewModel.uiState.collectAsStateWithLifecycle()
            val pollenForecastState by pollenForecastViewModel.uiState.collectAsStateWithLifecycle()
            val sunMoonDataState by sunMoonDataViewModel.uiState.collectAsStateWithLifecycle()
            val solarStormState by solarStormViewModel.uiState.collectAsStateWithLifecycle()
            val fireWeatherState by fireWeatherViewModel.uiState.collectAsStateWithLifecycle()
            val warningNotificationsEnabled by notificationsEnabled.collectAsStateWithLifecycle()
            val warningNotificationPermissionGranted by notificationPermissionGranted
                .collectAsStateWithLifecycle()
            val shouldShowNotificationIntro by showNotificationIntro.collectAsStateWithLifecycle()
            val homeSelection by homeDisplaySelection.collectAsStateWithLifecycle()
            val themeMode by appThemeMode.collectAsStateWithLifecycle()
            val automaticUpdatesEnabled by updateCheckEnabled.collectAsStateWithLifecycle()
            val updateInfo by availableUpdate.collectAsStateWithLifecycle()
            val shouldShowUpdateDialog by showUpdateDialog.collectAsStateWithLifecycle()

            RenbeBexTheme(themeMode) {
                val openExternalLink = rememberExternalLinkLauncher()

                // Arguments are positional, so their order must match RenbeBexApp's parameter list
                // exactly; the string literal is the version shown and compared against
                // updateInfo's latest version.
                RenbeBexApp(
                    selectedPage,
                    homeSelection,
                    themeMode,
                    automaticUpdatesEnabled,
                    "0.10.11",
                    updateInfo?.latestVersion,
                    weatherState,
                    dustState,
                    warningState,
                    weatherReportState,
                    weatherBlogState,
                    weatherForecastState,
                    weatherTrendState,
                    pollenForecastState,
                    sunMoonDataState,
                    solarStormState,
                    fireWeatherState,
                    warningNotificationsEnabled,
                    warningNotificationPermissionGranted,
                    { page -> currentPage.value = page },
                    refreshWeatherAction(weatherViewModel),
                    refreshDustAction(dustViewModel),
                    refreshWarningAction(warningViewModel),
                    refreshWeatherReportAction(weatherReportViewModel),
                    refreshWeatherBlogAction(weatherBlogViewModel),
                    refreshWeatherForecastAction(weatherForecastViewModel),
                    refreshWeatherTrendAction(weatherTrendViewModel),
                    refreshPollenForecastAction(pollenForecastViewModel),
                    refreshSunMoonDataAction(sunMoonDataViewModel),
                    refreshSolarStormAction(solarStormViewModel),
                    refreshFireWeatherAction(fireWeatherViewModel),
                    setHomeDisplaySelectionAction(this@MainActivity),
                    setAppThemeModeAction(this@MainActivity),
                    setUpdateCheckEnabledAction(this@MainActivity),
                    setWarningNotificationsEnabledAction(this@MainActivity),
                    requestNotificationPermissionAction(this@MainActivity),
                )

                // Both buttons mark the intro as shown so it is not offered again; onEnable then
                // goes through setWarningNotificationsEnabled, which may ask for the permission.
                if (shouldShowNotificationIntro) {
                    WarningNotificationIntroDialog(
                        onEnable = {
                            WeatherWarningNotificationSettings.markIntroShown(applicationContext)
                            showNotificationIntro.value = false
                            setWarningNotificationsEnabled(enabled = true)
                        },
                        onDismiss = {
                            WeatherWarningNotificationSettings.markIntroShown(applicationContext)
                            showNotificationIntro.value = false
                        },
                    )
                }

                // Copied to a local val because a delegated property cannot be smart-cast, and the
                // dialog needs a non-null update.
                val update = updateInfo
                if (shouldShowUpdateDialog && update != null) {
                    // The dialog flag is cleared before the link opens, so the dialog is gone when
                    // the user returns.
                    UpdateAvailableDialog(
                        version = update.latestVersion,
                        onOpenUpdate = {
                            showUpdateDialog.value = false
                            openExternalLink(update.updateUrl)
                        },
                        onDismiss = {
                            showUpdateDialog.value = false
                        },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only the permission flag; the stored enabled setting is left as it is even if
        // the grant was revoked in system settings.
        notificationPermissionGranted.value = hasNotificationPermission()
    }

    /**
     * Runs on every creation so the worker always matches the stored flag: scheduled when enabled,
     * cancelled otherwise.
     */
    private fun initializeNotificationState() {
        val enabled = WeatherWarningNotificationSettings.isEnabled(applicationContext)
        notificationsEnabled.value = enabled
        notificationPermissionGranted.value = hasNotificationPermission()
        showNotificationIntro.value =
            WeatherWarningNotificationSettings.shouldShowIntro(applicationContext)
        if (enabled) {
            WeatherWarningWorkScheduler.schedule(applicationContext)
        } else {
            WeatherWarningWorkScheduler.cancel(applicationContext)
        }
    }

    /**
     * Entry point for user choices; it hides the intro and, unlike the result callback, allows a
     * permission request.
     */
    internal fun setWarningNotificationsEnabled(enabled: Boolean) {
        WeatherWarningNotificationSettings.markIntroShown(applicationContext)
        showNotificationIntro.value = false
        setWarningNotificationsEnabledInternal(
            enabled = enabled,
            requestPermission = true,
        )
    }

    private fun setWarningNotificationsEnabledInternal(
        enabled: Boolean,
        requestPermission: Boolean,
    ) {
        // Disabling needs no permission: it persists false, updates the flow, cancels the worker
        // and clears notifications already shown.
        if (!enabled) {
            WeatherWarningNotificationSettings.setEnabled(applicationContext, false)
            notificationsEnabled.value = false
            WeatherWarningWorkScheduler.cancel(applicationContext)
            WeatherWarningNotifier(applicationContext).clear()
            return
        }

        // Without permission nothing is saved yet; for example, with enabled true and
        // requestPermission true the launcher opens, and its callback calls back in with the
        // result to finish the change.
        if (!hasNotificationPermission()) {
            if (requestPermission) {
                requestNotificationPermissionIfNeeded()
            }
            return
        }

        // Reached only with permission held, so the stored flag never says enabled while
        // notifications cannot be posted at the moment of enabling.
        WeatherWarningNotificationSettings.setEnabled(applicationContext, true)
        notificationsEnabled.value = true
        WeatherWarningWorkScheduler.schedule(applicationContext)
    }

    internal fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices have
        // nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        notificationPermissionLauncher.launch(permission)
    }

    private fun hasNotificationPermission(): Boolean {
        // On devices below API 33 the permission counts as granted, matching the early return in
        // requestNotificationPermissionIfNeeded.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * When a key is missing, only the weather blog defaults to shown and every other section to
     * hidden.
     */
    private fun loadHomeDisplaySelection(): HomeDisplaySelection {
        val preferences = getSharedPreferences(HOME_DISPLAY_PREFS, MODE_PRIVATE)
        return HomeDisplaySelection(
            showWeatherBlog = preferences.getBoolean(KEY_SHOW_WEATHER_BLOG, true),
            showAgriculturalWeather = preferences.getBoolean(KEY_SHOW_AGRICULTURE, false),
            showFireWeather = preferences.getBoolean(KEY_SHOW_FIRE_WEATHER, false),
            showBodyComfort = preferences.getBoolean(KEY_SHOW_BODY_COMFORT, false),
            showDustValues = preferences.getBoolean(KEY_SHOW_DUST, false),
            showPollenForecast = preferences.getBoolean(KEY_SHOW_POLLEN, false),
            showSunMoonData = preferences.getBoolean(KEY_SHOW_SUN_MOON, false),
            showSolarStormData = preferences.getBoolean(KEY_SHOW_SOLAR_STORM, false),
        )
    }

    /**
     * apply() writes to disk asynchronously, and the flow is set right after, so the UI updates
     * without waiting for the write.
     */
    internal fun setHomeDisplaySelection(selection: HomeDisplaySelection) {
        getSharedPreferences(HOME_DISPLAY_PREFS, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_WEATHER_BLOG, selection.showWeatherBlog)
            .putBoolean(KEY_SHOW_AGRICULTURE, selection.showAgriculturalWeather)
            .putBoolean(KEY_SHOW_FIRE_WEATHER, selection.showFireWeather)
            .putBoolean(KEY_SHOW_BODY_COMFORT, selection.showBodyComfort)
            .putBoolean(KEY_SHOW_DUST, selection.showDustValues)
            .putBoolean(KEY_SHOW_POLLEN, selection.showPollenForecast)
            .putBoolean(KEY_SHOW_SUN_MOON, selection.showSunMoonData)
            .putBoolean(KEY_SHOW_SOLAR_STORM, selection.showSolarStormData)
            .apply()
        homeDisplaySelection.value = selection
    }

    /**
     * The stored enum name is matched against the entries; a null, unknown or renamed value falls
     * back to SYSTEM instead of throwing as valueOf would.
     */
    private fun loadAppThemeMode(): AppThemeMode {
        val storedValue = getSharedPreferences(APP_SETTINGS_PREFS, MODE_PRIVATE)
            .getString(KEY_APP_THEME_MODE, AppThemeMode.SYSTEM.name)
        return AppThemeMode.entries.firstOrNull { it.name == storedValue }
            ?: AppThemeMode.SYSTEM
    }

    internal fun setAppThemeMode(themeMode: AppThemeMode) {
        getSharedPreferences(APP_SETTINGS_PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_APP_THEME_MODE, themeMode.name)
            .apply()
        appThemeMode.value = themeMode
    }

    /**
     * The default true matches the field's initial value, so a fresh install checks for updates.
     */
    private fun loadUpdateCheckEnabled(): Boolean {
        return getSharedPreferences(APP_SETTINGS_PREFS, MODE_PRIVATE)
            .getBoolean(KEY_UPDATE_CHECK_ENABLED, true)
    }

    internal fun setUpdateCheckEnabled(enabled: Boolean) {
        getSharedPreferences(APP_SETTINGS_PREFS, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_UPDATE_CHECK_ENABLED, enabled)
            .apply()
        updateCheckEnabled.value = enabled
        // Turning checks off drops any pending update and closes its dialog; turning them on
        // starts a check right away.
        if (!enabled) {
            availableUpdate.value = null
            showUpdateDialog.value = false
        } else {
            lifecycleScope.launch {
                checkForUpdatesIfNeeded()
            }
        }
    }

    private suspend fun checkForUpdatesIfNeeded() {
        // The flag is read when the check runs and again when its fetch returns, so a check that
        // the user disables before or during the fetch shows nothing.
        if (!updateCheckEnabled.value) return

        // The check runs on the IO dispatcher so its fetch stays off the main thread; assignments
        // after it run back on the main thread.
        val update = withContext(Dispatchers.IO) {
            checkForUpdateOrNull()
        }
        if (!updateCheckEnabled.value) return
        // A null result also clears an update found earlier and hides the dialog.
        availableUpdate.value = update
        showUpdateDialog.value = update != null
    }

    internal companion object {
        /**
         * 5 * 60 * 1000 = 300,000 ms, the same value as the warning interval below.
         */
        const val REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        const val WARNING_REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        /**
         * The two SharedPreferences file names and their keys are shared by each load and set
         * pair; renaming one makes existing users lose the stored value and fall back to the
         * defaults.
         */
        const val APP_SETTINGS_PREFS = "app_settings"
        const val HOME_DISPLAY_PREFS = "home_display_selection"
        const val KEY_SHOW_WEATHER_BLOG = "show_weather_blog"
        const val KEY_SHOW_AGRICULTURE = "show_agriculture"
        const val KEY_SHOW_FIRE_WEATHER = "show_fire_weather"
        const val KEY_SHOW_BODY_COMFORT = "show_body_comfort"
        const val KEY_SHOW_DUST = "show_dust"
        const val KEY_SHOW_POLLEN = "show_pollen"
        const val KEY_SHOW_SUN_MOON = "show_sun_moon"
        const val KEY_SHOW_SOLAR_STORM = "show_solar_storm"
        const val KEY_APP_THEME_MODE = "app_theme_mode"
        const val KEY_UPDATE_CHECK_ENABLED = "update_check_enabled"
    }
}
