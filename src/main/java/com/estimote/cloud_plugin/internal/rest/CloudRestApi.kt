/*
 * Declares the three cloud endpoints: looking up a device's mesh id, fetching the mesh message for
 * a mesh id, and storing a device's new settings version. The @Path arguments fill the
 * placeholders in each path, and the update is sent as the JSON body.
 */
package com.estimote.cloud_plugin.internal.rest

import com.estimote.cloud_plugin.internal.dagger.model.MeshId
import com.estimote.internal_plugins_api.cloud.CloudMeshMessage
import io.reactivex.Completable
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

/** The cloud's REST paths; build it with Retrofit, Gson (MeshIdDeserializer for MeshId) and the RxJava 2 adapter. */
interface CloudRestApi {
    @GET("v2/devices/{identifier}")
    fun getDeviceMeshId(@Path("identifier") deviceId: String): Observable<MeshId>

    @GET("v2/mesh/{mesh_id}/message")
    fun getMeshMessage(@Path("mesh_id") meshId: Long): Observable<CloudMeshMessage>

    @PUT("v2/devices/{identifier}/settings_version")
    fun updateSettingsVersion(@Path("identifier") deviceId: String, @Body update: MeshSettingsVersionUpdate): Completable
}
