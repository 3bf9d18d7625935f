/*
 * Starts a local CloudServer from a JSON data file and points a Retrofit CloudRestApi client at
 * its URL. An EstimoteCloudManager then uses that client to fetch the mesh message for two device
 * ids, printing each result or error. It then updates one device's settings version and prints the
 * stored value before and after. Every call blocks, so the output follows call order, and the
 * server is stopped last.
 */
package start;

import com.estimote.cloud_plugin.internal.EstimoteCloudManager;
import com.estimote.cloud_plugin.internal.dagger.model.MeshId;
import com.estimote.cloud_plugin.internal.rest.CloudRestApi;
import com.estimote.cloud_plugin.internal.rest.gson.MeshIdDeserializer;
import com.estimote.internal_plugins_api.cloud.CloudDeviceId;
import com.google.gson.GsonBuilder;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.CloudServer;

/** EstimoteCloudManager over the Retrofit CloudRestApi against the cloud stand-in. Argument: the data file. */
public class CloudExample {
    public static void main(String[] args) throws Exception {
        // No Android main looper on the host: results are delivered on the calling thread.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // Without an argument the bundled cloud.json is loaded.
        CloudServer server = CloudServer.start(args.length > 0 ? args[0] : "stubs/cloud/data/cloud.json", 0);
        // MeshIdDeserializer is registered so Gson parses MeshId values through it, and the
        // RxJava2 adapter lets the API return the Rx types the manager subscribes to.
        CloudRestApi api = new Retrofit.Builder()
                .baseUrl(server.url())
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().registerTypeAdapter(MeshId.class, new MeshIdDeserializer()).create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(CloudRestApi.class);
        EstimoteCloudManager manager = new EstimoteCloudManager(api);
        for (String id : new String[]{"d2f1c6a0b4e37a51", "9be0a7c3f15d2e84"}) {
            // blockingSubscribe waits for each lookup, so an error for one id is printed and the
            // loop goes on to the next.
            manager.getMeshMessageForDevice(new CloudDeviceId(id)).blockingSubscribe(
                    m -> System.out.println(id + ": " + m),
                    e -> System.out.println(id + ": error " + e));
        }
        String id = "d2f1c6a0b4e37a51";
        // The value is read straight from the server rather than through the API, so the printed
        // change shows what the store itself holds.
        Long before = server.settingsVersion(id);
        manager.updateSettingsVersion(id, 4).blockingAwait();
        System.out.println(id + ": settings_version in the cloud store " + before + " -> " + server.settingsVersion(id));
        server.stop();
    }
}
