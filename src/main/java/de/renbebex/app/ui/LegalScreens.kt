/*
 * Holds the fixed German texts of the legal notice and the privacy policy as lists of titled
 * sections, and shows both through one page builder. Each public screen only chooses a title and a
 * section list. LegalPage lays them out inside the settings page frame, with a heading per section
 * followed by its paragraphs as body text. The texts describe what the app stores, fetches and
 * when, so they need updating whenever that behaviour changes.
 */
package de.renbebex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Interpolated into the data-sources paragraph of the notice. The privacy policy spells the same
 * host names out again, one per feature, so a host change has to be made in both places.
 */
private const val STATION_HOSTS = "www.weather-station.example, www.data-host.example, reports.example, " +
    "weather-data.example, www.fireweather-site.example, www.solar-station.example, " +
    "www.radar-station.example, www.trend-station.example"

/**
 * Each LegalSection is a title and its paragraphs, shown in list order, and each string becomes
 * one paragraph.
 */
private val legalNoticeSections = listOf(
    LegalSection(
        "Anbieter",
        listOf("Wetter Linnich - Gevenich", "Wetterstation Linnich-Gevenich, Kreis Düren"),
    ),
    LegalSection(
        "Datenquellen",
        listOf(
            "Server der Wetterstation: $STATION_HOSTS",
            "Deutscher Wetterdienst (DWD): opendata.dwd.de, www.dwd.de, www.wettergefahren.de",
            "NOAA: services.swpc.noaa.gov",
        ),
    ),
    LegalSection(
        "Externe Links",
        listOf("Links zu anderen Seiten öffnen sich nach einer Rückfrage außerhalb der App."),
    ),
)

/**
 * Long paragraphs are joined with + to keep source lines short; each concatenated string still
 * renders as one paragraph.
 */
private val privacyPolicySections = listOf(
    LegalSection(
        "Abgerufene Daten",
        listOf(
            "Die App lädt ihre Daten über HTTPS. Dabei erhält der jeweilige Server die IP-Adresse des " +
                "Geräts; viele Abrufe nennen außerdem die App und ihre Version.",
            "Server der Wetterstation: Messwerte, Feinstaub, Warnungen, Sonne & Mond, Update-Prüfung und " +
                "Nutzungsmeldung (www.weather-station.example), Wetterblog (www.data-host.example), " +
                "Wetterbericht (reports.example), Vorhersage (weather-data.example), Feuerwetter " +
                "(www.fireweather-site.example), Sonnensturm (www.solar-station.example), Wetterradar " +
                "(www.radar-station.example), Wettertrend (www.trend-station.example).",
            "Deutscher Wetterdienst: Pollenflug (opendata.dwd.de), Warnkarte (www.dwd.de), Karten der " +
                "Feuerindizes (www.wettergefahren.de).",
            "NOAA: Sonnenwind und Sonnenbild (services.swpc.noaa.gov).",
        ),
    ),
    LegalSection(
        "Auf dem Gerät gespeichert",
        listOf(
            "Die zuletzt geladenen Daten jeder Quelle, damit sie auch ohne Verbindung sichtbar sind, und " +
                "die Zahl der Fehlversuche für den Server-Schonmodus.",
            "Die Einstellungen: Bereiche der Startseite, Design, automatische Update-Prüfung und " +
                "Benachrichtigungen bei Warnungen, dazu die zuletzt gemeldeten Warnungen und der Tag der " +
                "letzten Nutzungsmeldung.",
        ),
    ),
    LegalSection(
        "Benachrichtigungen",
        listOf(
            "Benachrichtigungen bei Warnungen sind aus, bis sie eingeschaltet werden. Dafür fragt Android " +
                "nach der Erlaubnis, Benachrichtigungen zu zeigen; sie lässt sich jederzeit in den " +
                "Android-Einstellungen widerrufen.",
            "Eingeschaltet lädt die App etwa alle 15 Minuten im Hintergrund die Warnungen vom Server der " +
                "Wetterstation und meldet neue oder höhere Warnungen. Ausschalten beendet diese Abrufe und " +
                "entfernt gezeigte Benachrichtigungen.",
        ),
    ),
    LegalSection(
        "Nutzungsmeldung",
        listOf(
            "Einmal am Tag sendet die App beim Start eine Anfrage an www.weather-station.example, die nur " +
                "die App-Version enthält.",
        ),
    ),
    LegalSection(
        "Update-Prüfung",
        listOf(
            "Ist die automatische Update-Prüfung eingeschaltet (Voreinstellung), fragt die App bei jedem " +
                "Start www.weather-station.example nach einer neueren Version. Sie lässt sich in den " +
                "Einstellungen ausschalten.",
        ),
    ),
    LegalSection(
        "Externe Links",
        listOf(
            "Links zu anderen Seiten, auch der Download eines Updates, öffnen sich nach einer Rückfrage " +
                "außerhalb der App. Die Datenschutz-Auswahl der App gilt dort nicht.",
        ),
    ),
)

/**
 * Both screens share LegalPage and differ only in their title and section list.
 */
@Composable
fun LegalNoticeScreen(onBack: () -> Unit) = LegalPage("Impressum", legalNoticeSections, onBack)

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) = LegalPage("Datenschutzerklärung", privacyPolicySections, onBack)

/**
 * Headings use SettingsHeading so these pages match the settings sections. Paragraphs are plain
 * body text without link handling, so the host names in them are not clickable.
 */
@Composable
private fun LegalPage(title: String, sections: List<LegalSection>, onBack: () -> Unit) {
    SettingsPage(title, null, onBack) {
        sections.forEach { section ->
            SettingsHeading(section.title)
            section.paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
