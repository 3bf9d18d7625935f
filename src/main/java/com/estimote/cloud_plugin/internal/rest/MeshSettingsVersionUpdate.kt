/*
 * Settings-version PUT body, which Gson serializes under the keys identifier and settings_version.
 */
package com.estimote.cloud_plugin.internal.rest

import com.google.gson.annotations.SerializedName

data class MeshSettingsVersionUpdate(
        @SerializedName("identifier") val deviceId: String,
        @SerializedName("settings_version") val settingsVersion: Long
)
