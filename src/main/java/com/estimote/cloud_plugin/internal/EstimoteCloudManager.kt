/*
 * Looks up a device's mesh message from the cloud REST API and sends settings-version updates,
 * adapting both to the cloud manager interface. Each public method builds its stream from private
 * extension stages applied in a fixed order: the REST call, any mapping, subscription on the IO
 * scheduler, then delivery on the Android main thread.
 */
package com.estimote.cloud_plugin.internal

import com.estimote.cloud_plugin.internal.dagger.model.MeshId
import com.estimote.cloud_plugin.internal.rest.CloudRestApi
import com.estimote.internal_plugins_api.cloud.CloudDeviceId
import com.estimote.internal_plugins_api.cloud.CloudManager
import com.estimote.internal_plugins_api.cloud.CloudMeshMessage
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EstimoteCloudManager(private val restApi: CloudRestApi) : CloudManager {

    /**
     * Two requests run in sequence: the device's mesh id is fetched first, and that id then
     * selects which mesh message to download.
     */
    override fun getMeshMessageForDevice(deviceId: CloudDeviceId): Observable<CloudMeshMessage> =
            restApi.getDeviceMeshId(deviceId.id)
                    .mapToMeshMessage()
                    .completeIfThereIsNoMessageForDevice()
                    .executeInBackground()
                    .notifyOnMainThread()

    /**
     * The request body is built by the factory from the same device id, so the path id and the
     * body id always match.
     */
    override fun updateSettingsVersion(deviceId: String, settingsVersion: Long): Completable =
            restApi.updateSettingsVersion(
                    deviceId,
                    MeshSettingsVersionUpdateFactory().create(
                            deviceId,
                            settingsVersion
                    )
            ).executeInBackground()
                    .notifyOnMainThread()

    /**
     * A null mesh id (the deserializer yields one when any JSON level is absent) makes the
     * non-null assertion throw inside flatMap, which arrives at the subscriber as onError.
     */
    private fun Observable<MeshId>.mapToMeshMessage(): Observable<CloudMeshMessage> =
            flatMap { restApi.getMeshMessage(it.meshId!!) }

    /**
     * Each message is wrapped in a Maybe that always succeeds with it, so every message passes
     * through unchanged and the stream completes when upstream does.
     */
    private fun Observable<CloudMeshMessage>.completeIfThereIsNoMessageForDevice(): Observable<CloudMeshMessage> =
            flatMapMaybe { message -> Maybe.create<CloudMeshMessage> { emitter -> emitter.onSuccess(message) } }

    /**
     * subscribeOn moves the REST subscription onto the IO pool, so network work stays off the
     * caller's thread.
     */
    private fun Observable<CloudMeshMessage>.executeInBackground(): Observable<CloudMeshMessage> =
            subscribeOn(Schedulers.io())

    private fun Completable.executeInBackground(): Completable =
            subscribeOn(Schedulers.io())

    /**
     * observeOn affects only downstream operators, so it must come last for subscriber callbacks
     * to run on the main thread.
     */
    private fun Observable<CloudMeshMessage>.notifyOnMainThread(): Observable<CloudMeshMessage> =
            observeOn(AndroidSchedulers.mainThread())

    private fun Completable.notifyOnMainThread(): Completable =
            observeOn(AndroidSchedulers.mainThread())
}
