/*
 * Turns a JSON weather-report document into a WeatherReport. parse checks the schema version,
 * reads the top-level strings and hands the "blocks" array to parseBlocks, which maps each typed
 * entry to a heading, paragraph or image block. Text blocks go through parseTextBlock and
 * parseRuns, which merge formatted runs with a plain "text" fallback. Malformed entries are
 * skipped silently, while an absent or wholly unusable block list throws IllegalArgumentException.
 */
package de.renbebex.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WeatherReportParser {
    @Throws(JSONException::class)
    fun parse(json: String): WeatherReport {
        val root = JSONObject(json)
        // A missing version reads as 0, so it is rejected like any value other than 1.
        val schemaVersion = root.optInt("schema_version", 0)
        if (schemaVersion != 1) {
            throw IllegalArgumentException(
                "Nicht unterstützte Wetterbericht-Version: $schemaVersion",
            )
        }
        val blocks = parseBlocks(
            root = root,
            missingMessage = "Der Wetterbericht enthält keine Blöcke.",
            emptyMessage = "Der Wetterbericht ist leer.",
        )

        // id, publishedAt and author become empty strings when absent; title falls back to
        // "Wetterbericht" both when the key is missing and when it is blank after trimming.
        return WeatherReport(
            id = root.optString("id").trim(),
            title = root.optString("title", "Wetterbericht").trim().ifEmpty {
                "Wetterbericht"
            },
            publishedAt = root.optString("published_at").trim(),
            author = root.optString("author").trim(),
            blocks = blocks,
        )
    }

    /**
     * Callers supply both error messages: missingMessage is used when "blocks" is absent or not an
     * array, emptyMessage when no entry survives the filtering below.
     */
    fun parseBlocks(
        root: JSONObject,
        missingMessage: String,
        emptyMessage: String,
    ): List<WeatherReportBlock> {
        val blocksJson = root.optJSONArray("blocks")
            ?: throw IllegalArgumentException(missingMessage)
        val blocks = mutableListOf<WeatherReportBlock>()

        for (index in 0 until blocksJson.length()) {
            // Entries that are not JSON objects are skipped.
            val block = blocksJson.optJSONObject(index) ?: continue

            // An unknown or missing type matches no branch, so the entry is dropped without error.
            when (block.optString("type")) {
                "heading" -> {
                    val value = parseTextBlock(block) ?: continue
                    // level defaults to 2 and is passed on without a range check.
                    blocks += WeatherReportBlock.Heading(
                        text = value.first,
                        level = block.optInt("level", 2),
                        runs = value.second,
                    )
                }

                "paragraph" -> {
                    val value = parseTextBlock(block) ?: continue
                    blocks += WeatherReportBlock.Paragraph(
                        text = value.first,
                        runs = value.second,
                    )
                }

                "image" -> {
                    val imageUrl = block.optString("url")
                        .trim()
                        .takeIf { it.startsWith("https://") }
                        ?: continue

                    blocks += WeatherReportBlock.Image(
                        url = imageUrl,
                        alt = block.optString("alt").trim(),
                    )
                }
            }
        }

        if (blocks.isEmpty()) {
            throw IllegalArgumentException(emptyMessage)
        }

        return blocks
    }

    /**
     * Returns the block's display text with its runs, or null when neither runs nor "text" yield
     * any text, which makes parseBlocks skip the block.
     */
    private fun parseTextBlock(block: JSONObject): Pair<String, List<WeatherReportTextRun>>? {
        val fallbackText = block.optString("text").trim()
        val runs = parseRuns(block.optJSONArray("runs"))
            .filter { it.text.isNotEmpty() }

        // Example: runs "  " and " " join to "   ", trim to empty, and the text becomes the
        // trimmed "text" field instead.
        val text = runs.joinToString(separator = "") { it.text }.trim()
            .ifEmpty { fallbackText }

        if (text.isEmpty()) return null

        // Guarantees that every returned block has at least one run with text; whitespace-only
        // runs give way to the fallback text.
        val effectiveRuns = runs.takeIf { list -> list.any { it.text.isNotBlank() } } ?: listOf(
            WeatherReportTextRun(text = text)
        )
        return text to effectiveRuns
    }

    private fun parseRuns(runsJson: JSONArray?): List<WeatherReportTextRun> {
        if (runsJson == null) return emptyList()

        return buildList {
            for (index in 0 until runsJson.length()) {
                val run = runsJson.optJSONObject(index) ?: continue
                // Run text is not trimmed, so spaces between adjacent runs survive; only empty
                // strings are dropped, and each formatting flag defaults to false.
                val text = run.optString("text")
                if (text.isEmpty()) continue

                add(
                    WeatherReportTextRun(
                        text = text,
                        bold = run.optBoolean("bold", false),
                        italic = run.optBoolean("italic", false),
                        underline = run.optBoolean("underline", false),
                    ),
                )
            }
        }
    }
}
