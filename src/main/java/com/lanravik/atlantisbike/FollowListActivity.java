/*
 * Shows the list of users the signed-in user follows. onCreate reads the stored credentials from
 * GlobalVars, builds a validation URL for "GetFollower" and sends an asynchronous GET. When the
 * response's result code is 1, the parsed list replaces myFollows and showFollowsList puts it on
 * screen. The first response creates the adapter and sets up the RecyclerView; later responses
 * reuse that adapter through updateData. The credentials are handed to the adapter so it can send
 * its own per-user route requests.
 */
package com.lanravik.atlantisbike;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class FollowListActivity extends AppCompatActivity {

    private RecyclerView rvUsers;
    private String userPrf = "";
    private String passwordPrf;
    private String imeiPrf = "";
    WebService wS = new WebService();
    FollowedArrayAdapter followdArrayAdapter;
    /**
     * Replaced as a whole on each accepted response rather than changed in place.
     */
    private List<FollowedUser> myFollows = new ArrayList<FollowedUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_list);
        // Must run before getFollowing: the response callback calls showFollowsList, which uses
        // rvUsers.
        initView();
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imeiPrf = GlobalVars.getImeiDB();
        // Runs last because the request URL is built from the three credential fields read just
        // above.
        getFollowing();
    }

//region INITIALITATION
    private void initView(){
        rvUsers = (RecyclerView)findViewById(R.id.usersList);
    }
//endregion INITIALITATION

    //region FOLLOWING
    private void getFollowing() {
        String urlAux = "GetFollower";
        invokeWSGetFollowers(urlAux);
    }

    public void invokeWSGetFollowers(String action) {
        String url = null;
        try {
            // matches needs the whole string to fit the pattern, and this pattern has no regex
            // metacharacters, so it works as an exact string comparison.
            if (action.matches("GetFollower")) {
                Log.i("INFO", "SI GetFollower GetRoutes");
                url = wS.createValidationURL(action, userPrf, passwordPrf, imeiPrf);
                Log.i("INFO", "Validation URL created for " + action);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // The timeout is in milliseconds, so 50 * 1000 = 50,000 ms, which is 50 seconds.
            client.setTimeout(50 * 1000);
            client.get(url, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try {
                        Log.i("INFO", "invokeWSGetFollowers onSuccess " + response);
                        // A result code of 1 accepts the response. Any other code leaves myFollows
                        // and the screen unchanged. Parse errors are only logged.
                        int responseWS = wS.getResultFollower(response);
                        if (responseWS == 1) {
                            myFollows = wS.getFollowingResponse2(response);
                            showFollowsList();
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                    Log.e("INFO", " invokeWSGetFollowersonFailure");
                }
            });

        } catch (Exception e) {
            Log.e("INFO", "Catch invokeWSGetFollowers " + e.toString());
        }

    }

    //endregion FOLLOWING
//region FOLLOWED LIST
private void showFollowsList() {
    // The first response builds the adapter, which keeps a reference to that list. Each later
    // response is copied into it by updateData, which rebinds every row.
    if( followdArrayAdapter != null  ) {
        followdArrayAdapter.updateData(myFollows);
    } else {

        // The credentials go to the adapter because tapping a row posts a route request signed
        // with them.
        followdArrayAdapter = new FollowedArrayAdapter(this, myFollows, userPrf, passwordPrf, imeiPrf, new FollowedArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String item, int position) {


            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvUsers.setLayoutManager(new LinearLayoutManager(this));
        // Runs only while the adapter is null, so the divider is added once. Each call to
        // addItemDecoration adds another decoration, so adding it on every refresh would stack
        // dividers.
        rvUsers.addItemDecoration(new DividerItemDecoration(rvUsers.getContext(), DividerItemDecoration.VERTICAL));
        rvUsers.setItemAnimator(new DefaultItemAnimator());
        rvUsers.setAdapter(followdArrayAdapter);
    }

}

//endregion FOLLOWED LIST
}
