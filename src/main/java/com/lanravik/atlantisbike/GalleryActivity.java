/*
 * Shows a four-column grid of icons for one selection and passes the chosen icon on to the label
 * screen. onCreate reads sensorSel and entrySel from the intent, shows entrySel as the title and
 * sends a "ListIcons" GET for category "8". On result code 1, each returned name is mapped to an
 * image id through getInputImage. Names and ids go into the parallel arrays image_titles and
 * image_ids, which prepareData pairs into items for GalleryAdapter. Any menu item, including Up,
 * goes back.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends AppCompatActivity {
    private List<String> listIcons;

    private String entrySel = "";
    private TextView tvTitle;
    private int sensorSel = 0;

    private String userPrf;
    private String passwordPrf;

    private WebService wS = new WebService();
    private int responseConfig = 0;

    private String sensorSeleccionat = "";
    private String idImagesChange = "";
    private String labelsCache;

    private String[] image_idLocal = {
            "Img1"};

    /**
     * Default values; showIcons replaces both arrays with ones sized to the icon list.
     */
    private String[] image_titles = {"Img1"};

    private Integer[] image_ids = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_gallery);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // If the intent has no extras, getExtras() returns null. The exception is swallowed,
            // and sensorSel stays 0 and entrySel stays "".
            try {
                sensorSel = getIntent().getExtras().getInt("sensorSel");
                entrySel = getIntent().getExtras().getString("entrySel");
                idImagesChange = GlobalVars.getImagesEventsCache();
                labelsCache = GlobalVars.getLabelsCache();
            } catch (Exception e) {

            }

            getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            userPrf = GlobalVars.getUserDB();
            passwordPrf = GlobalVars.getPassDB();

            tvTitle = findViewById(R.id.txtLabelSensor);
            tvTitle.setText(entrySel);


            // The category is passed to createIconsCategoryURL as the string "8".
            invokeWSimages("ListIcons", userPrf, passwordPrf, "8");
        } catch (Exception e) {
            Log.d("Catch", e.toString());
        }

    }

    private ArrayList<CreateGalleryList> prepareData() {

        ArrayList<CreateGalleryList> allimages = new ArrayList<>();

        // Walks image_titles and indexes image_ids at the same positions. Both arrays are sized
        // from the same list in showIcons, so for 3 icons they both have length 3 and i runs 0 to
        // 2.
        for (int i = 0; i < image_titles.length; i++) {
            CreateGalleryList createList = new CreateGalleryList();
            createList.setImage_title(image_titles[i]);
            createList.setImage_ID(image_ids[i]);


            allimages.add(createList);
        }
        return allimages;
    }


    public void invokeWSimages(String action, String user, String pass, String category) {
        String url = null;
        try {
            Log.i("INFO", "dins invokeWS");
            if (action.matches("ListIcons")) {
                Log.i("INFO", "SI ES ListIcons");
                url = wS.createIconsCategoryURL(user, pass, category, action);
                Log.i("urlIcons", "url built for " + action);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.i("INFO", "onSuccess");

                    GlobalVars globalVariable = (GlobalVars) getApplicationContext();

                    // Code 1 accepts the response. Any other code is logged and passed to
                    // getErrorMessage, and the grid is left unbuilt.
                    responseConfig = wS.getResponseConfig(response);
                    if (responseConfig == 1) {
                        Log.i("INFO", "Resposta");
                        listIcons = wS.getListIconsGallery(response);
                        Log.i("urlIcon", String.valueOf(listIcons));
                        showIcons();
                    } else {
                        Log.i("INFO", "getListDevices incorrecte");
                        Log.i("INFO", "responseWS:" + responseConfig);
                        wS.getErrorMessage(responseConfig);
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                    Log.i("INFO", "onFailure status:" + statusCode);
                    // Runs for network errors and non-2xx statuses, and shows a long toast.
                    Toast.makeText(GalleryActivity.this, "Could not load icons", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {

        }

    }

    private void showIcons() {
        try {
            // Both arrays are reallocated to the list size, so position m in each comes from the
            // same icon name.
            image_ids = new Integer[listIcons.size()];
            image_titles = new String[listIcons.size()];

            Log.i("showIcons", listIcons.toString());
            // Logs how many icons were returned.
            Log.i("showIcons", String.valueOf(listIcons.size()));
            for (int m = 0; m < listIcons.size(); m++) {
                image_ids[m] = wS.getInputImage(listIcons.get(m));
                image_titles[m] = listIcons.get(m);
            }


            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.imagegallery);
            // setHasFixedSize tells RecyclerView that changes to the items do not change its own
            // size.
            recyclerView.setHasFixedSize(true);

            int numberOfColumns = 4;
            recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), numberOfColumns));

            ArrayList<CreateGalleryList> createLists = prepareData();
            // Uses the application context. This is why GalleryAdapter adds
            // FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a context that is
            // not an Activity.
            GalleryAdapter myAdapter = new GalleryAdapter(getApplicationContext(), createLists, sensorSel);
            recyclerView.setAdapter(myAdapter);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("idmenu", String.valueOf(item.getItemId()));

        // Any selected item, not only the Up arrow, triggers onBackPressed.
        this.onBackPressed();

        return true;
    }


}
