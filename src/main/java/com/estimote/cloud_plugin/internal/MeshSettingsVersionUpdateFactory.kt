/*
 * Wraps a device id and settings version into the settings-version update request body.
 */
package com.estimote.cloud_plugin.internal

import com.estimote.cloud_plugin.internal.rest.MeshSettingsVersionUpdate

class MeshSettingsVersionUpdateFactory {
    fun create(deviceId: String, settingsVersion: Long) = MeshSettingsVersionUpdate(deviceId, settingsVersion)
}
