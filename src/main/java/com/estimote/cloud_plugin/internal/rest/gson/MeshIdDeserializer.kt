/*
 * Reads a device JSON response with Gson and extracts the mesh identifier from
 * data.settings.advertisers.mesh[0].mesh_identifier. Each helper steps one level down and returns
 * null when its key is missing, so any absent level produces a MeshId holding null rather than an
 * error.
 */
package com.estimote.cloud_plugin.internal.rest.gson

import com.estimote.cloud_plugin.internal.dagger.model.MeshId
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class MeshIdDeserializer : JsonDeserializer<MeshId> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): MeshId =
            MeshId(
                    json
                            ?.asJsonObject
                            ?.let {
                                // A present member that is not an object makes asJsonObject throw
                                // IllegalStateException, so only missing keys produce null.
                                it.getData()
                            }
                            ?.getSettings()
                            ?.getAdvertisers()
                            ?.getMeshData()
                            ?.getMeshId()
            )

    private fun JsonObject.getData(): JsonObject? = get("data")?.asJsonObject

    private fun JsonObject.getSettings(): JsonObject? = get("settings")?.asJsonObject

    private fun JsonObject.getAdvertisers(): JsonObject? = get("advertisers")?.asJsonObject

    /**
     * Only the first mesh entry is read; an empty array gives null through firstOrNull.
     */
    private fun JsonObject.getMeshData(): JsonObject? = get("mesh")?.asJsonArray?.firstOrNull()?.asJsonObject

    /**
     * For example, "mesh_identifier": 42 yields 42L, while a missing key gives null.
     */
    private fun JsonObject.getMeshId(): Long? = get("mesh_identifier")?.asLong
}
