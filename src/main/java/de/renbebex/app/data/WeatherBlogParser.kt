/*
 * Turns the blog JSON text into a WeatherBlog and rejects any schema other than version 1 or any
 * document without usable entries. Each entry's blocks are parsed by
 * WeatherReportParser.parseBlocks, which gets the entry object as its root and the messages to use
 * for missing or empty blocks.
 */
package de.renbebex.app.data

import org.json.JSONObject

object WeatherBlogParser {
    fun parse(json: String): WeatherBlog {
        val root = JSONObject(json)
        // A missing schema_version reads as 0, so it fails the check below with
        // IllegalArgumentException.
        val schemaVersion = root.optInt("schema_version", 0)
        require(schemaVersion == 1) {
            "Nicht unterstützte Wetterblog-Version: $schemaVersion"
        }

        val entriesArray = root.optJSONArray("entries")
            ?: throw IllegalArgumentException("Der Wetterblog enthält keine Beiträge.")
        val entries = buildList {
            for (index in 0 until entriesArray.length()) {
                // Array items that are not objects are skipped silently rather than failing the
                // parse.
                val item = entriesArray.optJSONObject(index) ?: continue
                val blocks = WeatherReportParser.parseBlocks(
                    root = item,
                    missingMessage = "Ein Wetterblog-Beitrag enthält keine Blöcke.",
                    emptyMessage = "Ein Wetterblog-Beitrag ist leer.",
                )
                add(
                    WeatherBlogEntry(
                        id = item.optString("id").trim(),
                        title = item.optString("title", "Wetterblog").trim().ifEmpty { "Wetterblog" },
                        publishedAt = item.optString("published_at").trim(),
                        updatedAt = item.optString("updated_at").trim(),
                        author = item.optString("author").trim(),
                        blocks = blocks,
                    ),
                )
            }
        }
        // This check is needed because skipped items can leave the list empty even when the array
        // itself is not.
        require(entries.isNotEmpty()) { "Der Wetterblog ist leer." }

        return WeatherBlog(
            title = root.optString("title", "Wetterblog").trim().ifEmpty { "Wetterblog" },
            updatedAt = root.optString("updated_at").trim(),
            entries = entries,
        )
    }
}
