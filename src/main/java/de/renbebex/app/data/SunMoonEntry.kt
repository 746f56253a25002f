package de.renbebex.app.data

data class SunMoonEntry(
    val label: String,
    val value: String
)
