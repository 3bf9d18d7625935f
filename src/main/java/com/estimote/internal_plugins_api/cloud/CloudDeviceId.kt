/*
 * Wraps a device identifier string as a typed cloud device id.
 */
package com.estimote.internal_plugins_api.cloud

data class CloudDeviceId(val id: String)
