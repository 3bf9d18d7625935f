/*
 * Cloud operations for plugins: fetch a device's mesh message, or report its settings version.
 */
package com.estimote.internal_plugins_api.cloud

import io.reactivex.Completable
import io.reactivex.Observable

interface CloudManager {
    fun getMeshMessageForDevice(deviceId: CloudDeviceId): Observable<CloudMeshMessage>

    fun updateSettingsVersion(deviceId: String, settingsVersion: Long): Completable
}
