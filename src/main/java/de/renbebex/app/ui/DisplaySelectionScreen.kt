/*
 * Builds the display settings page from a table of home sections, one switch per entry in table
 * order. Nothing is stored here: each toggle copies the given selection with one flag changed and
 * hands it to onSelectionChange.
 */
package de.renbebex.app.ui

import androidx.compose.runtime.Composable

/** Each home section: its label, whether it is shown, and the selection with it switched. */
private val homeSections: List<Triple<String, (HomeDisplaySelection) -> Boolean, HomeDisplaySelection.(Boolean) -> HomeDisplaySelection>> = listOf(
    Triple("Wetterblog", { it.showWeatherBlog }, { copy(showWeatherBlog = it) }),
    Triple("Agrarwetter", { it.showAgriculturalWeather }, { copy(showAgriculturalWeather = it) }),
    Triple("Feuerwetter", { it.showFireWeather }, { copy(showFireWeather = it) }),
    Triple("Wohlbefinden", { it.showBodyComfort }, { copy(showBodyComfort = it) }),
    Triple("Feinstaub", { it.showDustValues }, { copy(showDustValues = it) }),
    Triple("Pollenflug", { it.showPollenForecast }, { copy(showPollenForecast = it) }),
    Triple("Sonne & Mond", { it.showSunMoonData }, { copy(showSunMoonData = it) }),
    Triple("Sonnensturm", { it.showSolarStormData }, { copy(showSolarStormData = it) }),
)

@Composable
fun DisplaySelectionScreen(
    selection: HomeDisplaySelection,
    onSelectionChange: (HomeDisplaySelection) -> Unit,
    onBack: () -> Unit,
) {
    SettingsPage("Anzeige", "Bereiche auf der Startseite", onBack) {
        // Each switch reads its flag from the current selection and writes through copy, so all
        // other fields keep their values.
        homeSections.forEach { (label, isShown, withShown) ->
            SettingSwitch(label, isShown(selection)) { onSelectionChange(selection.withShown(it)) }
        }
    }
}
