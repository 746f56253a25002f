/*
 * Looks for a newer APK on the update server, preferring manifest files in each update directory
 * and falling back to directory listings and a probe of the next patch numbers only when no
 * manifest yields a candidate. Every source produces UpdateCandidate values, ranks them with
 * compareVersions, and swallows fetch failures so a failing source simply yields nothing. The
 * winner is reported as AppUpdateInfo only when it is strictly newer than 0.10.11. All requests
 * are blocking HTTP calls made one after another on the calling thread.
 */
package de.renbebex.app.data

import java.net.HttpURLConnection
import java.net.URL

object AppUpdateChecker {
    private val updateDirectoryUrls = listOf(
        "https://www.weather-station.example/Weather_APP_/update/",
        "https://www.weather-station.example/Weather_App_/update/"
    )
    private val updateManifestNames = listOf("latest.txt", "version.txt", "update.json", "latest.json")
    /**
     * Group 1 captures the dotted version, while match.value is the bare file name that gets
     * appended to a directory URL.
     */
    private val appFilePattern = Regex("""WetterGevenich_([0-9]+(?:\.[0-9]+)+)\.apk\b""", RegexOption.IGNORE_CASE)
    private val jsonVersionPattern = Regex(""""(?:version|latestVersion|latest_version)"\s*:\s*"([0-9]+(?:\.[0-9]+)+)"""")
    /**
     * Without MULTILINE the anchors span the whole input, so this matches only when the entire
     * manifest is a single version line such as "version: 1.2.3".
     */
    private val plainVersionPattern = Regex("""^\s*(?:version\s*[:=]\s*)?([0-9]+(?:\.[0-9]+)+)\s*$""", RegexOption.IGNORE_CASE)

    fun checkForUpdate(): AppUpdateInfo? {
        // Listings and probing are not contacted at all when any manifest yields a candidate; if
        // all three sources come up empty, the method returns null.
        val latestUpdate = findLatestFromManifest()
            ?: sequenceOf(
                findLatestFromDirectoryListing(),
                findLatestByDirectApkProbe()
            )
                .filterNotNull()
                .maxWithOrNull { left, right -> compareVersions(left.version, right.version) }
            ?: return null

        // A candidate of 0.10.11 compares equal and is dropped, while 0.10.12 compares greater and
        // is returned.
        return latestUpdate
            .takeIf { update -> compareVersions(update.version, "0.10.11") > 0 }
            ?.let { update -> AppUpdateInfo(update.version, update.url) }
    }

    /**
     * A file name appearing several times in one listing is kept once, via distinctBy on the URL.
     */
    private fun findLatestFromDirectoryListing(): UpdateCandidate? = fetchUpdateDirectories()
        .asSequence()
        .flatMap { updateDirectory ->
            appFilePattern.findAll(updateDirectory.listing).map { match ->
                UpdateCandidate(
                    version = match.groupValues[1],
                    url = updateDirectory.url + match.value
                )
            }
        }
        .distinctBy { it.url }
        .maxWithOrNull { left, right -> compareVersions(left.version, right.version) }

    private fun findLatestByDirectApkProbe(): UpdateCandidate? {
        // Non-numeric parts become 0, so "0.10.11" gives [0, 10, 11].
        val currentParts = "0.10.11".split('.').map { it.toIntOrNull() ?: 0 }
        if (currentParts.size < 3) {
            return null
        }

        val minorVersionPrefix = "${currentParts[0]}.${currentParts[1]}."
        val currentPatch = currentParts[2]
        // For 0.10.11 this probes patches 12 through 26 against both directories, up to 30
        // sequential requests; maxWithOrNull consumes the whole sequence, so no probe is skipped.
        return (currentPatch + 1..(currentPatch + 15))
            .asSequence()
            .flatMap { patch ->
                val version = minorVersionPrefix + patch
                updateDirectoryUrls.asSequence().map { directoryUrl ->
                    UpdateCandidate(
                        version = version,
                        url = directoryUrl + "RenbeBex_$version.apk"
                    )
                }
            }
            .filter { candidate -> isRealApk(candidate.url) }
            .maxWithOrNull { left, right -> compareVersions(left.version, right.version) }
    }

    private fun fetchUpdateDirectories(): List<UpdateDirectory> = updateDirectoryUrls.mapNotNull { directoryUrl ->
        runCatching { UpdateDirectory(directoryUrl, fetchText(directoryUrl)) }.getOrNull()
    }

    /**
     * Tries all eight directory and manifest-name pairs, ignoring any that fail to fetch or parse,
     * and keeps the highest version.
     */
    private fun findLatestFromManifest(): UpdateCandidate? = updateDirectoryUrls
        .asSequence()
        .flatMap { directoryUrl -> updateManifestNames.asSequence().map { directoryUrl to it } }
        .mapNotNull { (directoryUrl, manifestName) ->
            runCatching {
                parseManifest(
                    directoryUrl = directoryUrl,
                    content = fetchText(directoryUrl + manifestName)
                )
            }.getOrNull()
        }
        .maxWithOrNull { left, right -> compareVersions(left.version, right.version) }

    /**
     * An explicit APK file name wins because it gives the exact URL; otherwise a version from a
     * JSON field or a bare version line becomes a constructed file name in the same directory.
     */
    private fun parseManifest(directoryUrl: String, content: String): UpdateCandidate? {
        appFilePattern.find(content)?.let { match ->
            return UpdateCandidate(
                version = match.groupValues[1],
                url = directoryUrl + match.value
            )
        }

        val version = jsonVersionPattern.find(content)?.groupValues?.getOrNull(1)
            ?: plainVersionPattern.find(content)?.groupValues?.getOrNull(1)
            ?: return null

        return UpdateCandidate(
            version = version,
            url = directoryUrl + "RenbeBex_$version.apk"
        )
    }

    private fun fetchText(url: String): String {
        // Connection errors and HTTP error statuses surface as exceptions from inputStream, which
        // callers absorb with runCatching.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")

        return try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun isRealApk(url: String): Boolean = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.requestMethod = "GET"
        // Only the first bytes are requested; a partial response (206) still falls within the
        // 200..299 check.
        connection.setRequestProperty("Range", "bytes=0-3")
        connection.setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")

        try {
            if (connection.responseCode !in 200..299) {
                return@runCatching false
            }

            val header = ByteArray(4)
            // A single read may return fewer bytes than requested, or -1 on an empty body, and the
            // length check below treats either case as not an APK.
            val bytesRead = connection.inputStream.use { input ->
                input.read(header)
            }
            // APK files are ZIP archives, which start with the "PK" signature.
            bytesRead >= 2 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte()
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    /**
     * Compares versions numerically part by part, treating missing or non-numeric parts as 0:
     * "1.2" vs "1.2.0" gives 0, and "0.10.12" vs "0.9.30" is positive because 10 > 9.
     */
    private fun compareVersions(left: String, right: String): Int {
        val leftParts = left.split('.').map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split('.').map { it.toIntOrNull() ?: 0 }
        val maxParts = maxOf(leftParts.size, rightParts.size)

        for (index in 0 until maxParts) {
            val leftPart = leftParts.getOrElse(index) { 0 }
            val rightPart = rightParts.getOrElse(index) { 0 }
            if (leftPart != rightPart) {
                return leftPart.compareTo(rightPart)
            }
        }

        return 0
    }

    private data class UpdateCandidate(
        val version: String,
        val url: String
    )

    /**
     * listing holds the raw response body fetched from url.
     */
    private data class UpdateDirectory(
        val url: String,
        val listing: String
    )
}
