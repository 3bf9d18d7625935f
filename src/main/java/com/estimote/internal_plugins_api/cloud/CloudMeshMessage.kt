/*
 * Mesh message returned by the cloud; Gson maps mesh_id, settings_version and payload onto it.
 */
package com.estimote.internal_plugins_api.cloud

import com.google.gson.annotations.SerializedName

data class CloudMeshMessage(
        @SerializedName("mesh_id") val meshId: Long,
        @SerializedName("settings_version") val settingsVersion: Long,
        @SerializedName("payload") val payload: String
)
