/*
 * Tests the cloud manager against a local HTTP server loaded from a JSON data file. Before each
 * test, a Retrofit API is built with Gson, with the mesh id deserializer registered, and with the
 * RxJava 2 call adapter, all pointed at a fresh server. The tests check a mesh message lookup for
 * a device that has a mesh id and for one that does not. They also check that a settings version
 * update reaches the server, both as a recorded request and as stored state.
 */
package com.estimote.cloud_plugin.internal;

import static org.junit.Assert.assertEquals;

import com.estimote.cloud_plugin.internal.dagger.model.MeshId;
import com.estimote.cloud_plugin.internal.rest.CloudRestApi;
import com.estimote.cloud_plugin.internal.rest.gson.MeshIdDeserializer;
import com.estimote.internal_plugins_api.cloud.CloudDeviceId;
import com.estimote.internal_plugins_api.cloud.CloudMeshMessage;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.CloudServer;

public class CloudManagerTest {
    /**
     * This device must have a mesh message in the data file. It serves as the device id in lookups
     * and as the identifier in updates.
     */
    private static final String WITH_MESH = "d2f1c6a0b4e37a51";
    private CloudServer server;
    private EstimoteCloudManager manager;

    @BeforeClass
    public static void noMainLooper() {
        // The handler must be installed before the main-thread scheduler is first loaded, which is
        // why it runs once per class. Work sent to the main thread then runs inline, with no
        // Android looper.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port; url() gives the base URL that Retrofit uses.
        server = CloudServer.start("stubs/cloud/data/cloud.json", 0);
        manager = new EstimoteCloudManager(new Retrofit.Builder()
                .baseUrl(server.url())
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().registerTypeAdapter(MeshId.class, new MeshIdDeserializer()).create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(CloudRestApi.class));
    }

    @After
    public void stop() {
        // Each test gets a fresh server, so updates recorded by one test do not appear in another.
        server.stop();
    }

    @Test
    public void deviceWithMeshMessage() {
        manager.getMeshMessageForDevice(new CloudDeviceId(WITH_MESH)).test().awaitDone(10, TimeUnit.SECONDS)
                .assertResult(new CloudMeshMessage(4711, 4, "0a0b0c0d"));
    }

    @Test
    public void deviceWithoutMeshId() {
        manager.getMeshMessageForDevice(new CloudDeviceId("9be0a7c3f15d2e84")).test().awaitDone(10, TimeUnit.SECONDS)
                .assertNoValues().assertError(NullPointerException.class);
    }

    @Test
    public void settingsVersionUpdateReachesTheCloud() {
        // With a timeout, blockingAwait returns false rather than throwing, so a missed update
        // shows up in the assertions below.
        manager.updateSettingsVersion(WITH_MESH, 9).blockingAwait(10, TimeUnit.SECONDS);
        List<JsonObject> updates = server.updates();
        assertEquals(1, updates.size());
        // The device identifier must appear both in the request path and in the body the server
        // received.
        assertEquals(WITH_MESH, updates.get(0).get("path_identifier").getAsString());
        assertEquals(WITH_MESH, updates.get(0).getAsJsonObject("body").get("identifier").getAsString());
        assertEquals(Long.valueOf(9), server.settingsVersion(WITH_MESH));
    }
}
