/*
 * Checks how MeshIdDeserializer reads a mesh id from the nested data.settings.advertisers.mesh
 * path of a JSON document. The first array entry wins, a missing level or an empty array gives
 * null, and a non-numeric id throws.
 */
package com.estimote.cloud_plugin.internal.rest.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.estimote.cloud_plugin.internal.dagger.model.MeshId;
import com.google.gson.JsonParser;

import org.junit.Test;

public class MeshIdDeserializerTest {
    /**
     * Runs a fresh deserializer on the parsed text with a null context and unwraps the resulting
     * id.
     */
    private static Long meshId(String json) {
        return new MeshIdDeserializer().deserialize(JsonParser.parseString(json), MeshId.class, null).getMeshId();
    }

    @Test
    public void fullDocument() {
        // Two entries are given and 4711 is expected, so only the first element of the mesh array
        // is read.
        assertEquals(Long.valueOf(4711),
                meshId("{\"data\":{\"settings\":{\"advertisers\":{\"mesh\":[{\"mesh_identifier\":4711},{\"mesh_identifier\":5}]}}}}"));
    }

    @Test
    public void missingLevel() {
        assertNull(meshId("{\"data\":{\"settings\":{}}}"));
    }

    @Test
    public void emptyMeshArray() {
        assertNull(meshId("{\"data\":{\"settings\":{\"advertisers\":{\"mesh\":[]}}}}"));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericId() {
        meshId("{\"data\":{\"settings\":{\"advertisers\":{\"mesh\":[{\"mesh_identifier\":\"abc\"}]}}}}");
    }
}
