package com.weltaro.routine.store

import androidx.room.TypeConverter

/** Stores string lists as a single separator-joined column (not user-facing text). */
class Converters {
    @TypeConverter
    fun fromList(value: List<String>): String = value.joinToString(SEP)

    /**
     * An empty string must map to an empty list, because splitting it would give one empty
     * element.
     */
    @TypeConverter
    fun toList(value: String): List<String> =
        if (value.isEmpty()) emptyList() else value.split(SEP)

    private companion object { const val SEP = "\u001F" }
}
