package de.renbebex.app.data

data class DwdWarningFeed(
    val generatedAt: Long,
    val warnings: List<DwdWarning>,
    val copyright: String
)
