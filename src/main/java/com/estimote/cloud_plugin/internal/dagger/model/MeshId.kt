/*
 * Nullable wrapper for a device's mesh id, read from the device endpoint.
 */
package com.estimote.cloud_plugin.internal.dagger.model

data class MeshId(val meshId: Long?)
