package com.weltaro.routine.collector

/** Keeps only neutral concept words from what a screen shows. */
object PrivacyFilter {

    private val address = Regex("""@|://|www\.|\.(com|net|org|kr)\b""", RegexOption.IGNORE_CASE)

    /** Trims, then drops blanks, words with digits (amounts, readings, numbers), addresses and repeats. */
    fun sanitize(words: List<String>): List<String> =
        words.map { it.trim() }
            .filter { it.isNotEmpty() && it.none(Char::isDigit) && !address.containsMatchIn(it) }
            .distinct()
}
