/*
 * Immutable serializable snapshot of device identity, SDK level, screen size in dp, and capability
 * and permission flags.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/**
 * With no default values, decoding needs every field present.
 */
@Serializable
data class DeviceContext(
    val manufacturer: String,
    val model: String,
    val sdkInt: Int,
    val formFactor: String,
    val screenWidthDp: Int,
    val screenHeightDp: Int,
    val supportsMultiWindow: Boolean,
    val isDexMode: Boolean,
    val accessibilityEnabled: Boolean,
    val usageAccessGranted: Boolean,
    val shizukuInstalled: Boolean,
)
