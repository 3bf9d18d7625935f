/*
 * Lists followed users by alias, and each row can expand into a nested list of that user's routes.
 * Tapping a row builds a JSON body from the stored credentials, the device language and a filter
 * set where only Follower carries the row's alias. The body is posted to "GetRoutes". On result
 * code 1, the routes fill the row's own nested RecyclerView and its container becomes visible.
 * Tapping a route opens RouteDetailActivity with that route. Binding a row always collapses its
 * panel and drops the nested adapter, so a recycled row starts empty.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FollowedArrayAdapter extends RecyclerView.Adapter<FollowedArrayAdapter.MyViewHolder> {

    private List<FollowedUser> myUsers = new ArrayList<FollowedUser>();
    private WebService wS = new WebService();
    private String user = "";
    private String password = "";
    private String imei = "";
    /**
     * Shared by every row and overwritten by each accepted route response. The nested adapter
     * receives whichever list is here when showRoutesList runs.
     */
    ArrayList<Route> myRoutes = new ArrayList<Route>();
    private Context context;

    private final OnItemClickListener listener;

    /**
     * Keeps the given list reference without copying it. A null list is tolerated by getItemCount
     * and updateData.
     */
    public FollowedArrayAdapter(Context context, List<FollowedUser> myUsers, String user, String password, String imei, OnItemClickListener listener) {
        super();
        this.myUsers = myUsers;
        this.context = context;
        this.listener = listener;
        this.user = user;
        this.password = password;
        this.imei = imei;
    }
//region ROUTES
private JSONObject getMyRoutesJSON(String follower) {
    // Sets the credentials at the top level. Every filter except Follower is sent as an empty
    // string or 0.
    JSONObject jsonDescargas = new JSONObject();
    try {
        jsonDescargas.put("Username", this.user);
        jsonDescargas.put("Password", this.password);
        jsonDescargas.put("imei", this.imei);
        // Locale.getLanguage() gives the device's ISO language code, for example "en" or "es".
        jsonDescargas.put("lang", Locale.getDefault().getLanguage());
        JSONObject jsFiltres = new JSONObject();
        jsFiltres.put("Name", "");
        jsFiltres.put("Alias", "");
        jsFiltres.put("DateCreate", "");
        jsFiltres.put("Dist", 0);
        jsFiltres.put("TotalDist", 0);
        jsFiltres.put("TotalTime", 0);
        jsFiltres.put("Category", 0);
        jsFiltres.put("LevelRoute", 0);
        jsFiltres.put("RouteOwn", 0);
        jsFiltres.put("Latitude", 0);
        jsFiltres.put("Follower", follower);
        jsFiltres.put("Longitude", 0);
        jsonDescargas.put("filters", jsFiltres);


    } catch (Exception e) {
        // If a put throws, the object is returned with only the keys added before the failure.
        Log.e("INFO", "Catch getMyRoutesJSON " + e.toString());
    }
    return jsonDescargas;
}
//endregion ROUTES
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.followed_item_layout, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Copies the argument before clearing, so passing the adapter's own list keeps its users; a
     * null argument empties the list (a null list from the constructor is replaced first).
     */
    public void updateData(List users) {
        users = users != null ? new ArrayList<FollowedUser>(users) : null;
        if (this.myUsers == null) this.myUsers = new ArrayList<>();
        this.myUsers.clear();
        if(users != null) {
            this.myUsers.addAll(users);
        }
        // Rebinding every row also collapses any open route panels, because onBindViewHolder hides
        // them.
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Holders are reused for other positions. Hiding the panel and clearing the nested adapter
        // stops a row from showing the routes of the user it was bound to before.
        holder.linearRoutes.setVisibility(View.GONE);
        holder.rvRoutes.setAdapter(null);
        holder.bindFleet(myUsers.get(position).getAlias(),position, listener);
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null, so RecyclerView sees an empty list.
        return myUsers != null ? myUsers.size() : 0;
    }

//region WebService MY ROUTES
public void invokeWSMyRoutes(String action, JSONObject jsonParam, final LinearLayout linearRoute, final RecyclerView rvRoutes) {
    String url = null;
    try {

        if (action.matches("GetRoutes")) {
            Log.i("INFO", "SI ES GetRoutes");
            // This URL carries no credentials; they travel in the JSON body built by
            // getMyRoutesJSON.
            url = wS.createGenericURL(action);
            Log.i("INFO", url);
        }


        StringEntity sEntidad = null;

        try {
            // UTF-8 keeps non-ASCII aliases intact. If building the entity throws, the stack trace
            // is printed and sEntidad stays null.
            sEntidad = new StringEntity(jsonParam.toString(), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.w("INFO", "invokeWSMyRoutes " + action);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(50 * 1000);
        // Sends the body as "application/json", with the same 50-second timeout as the follower
        // request.
        client.post(this.context, url, sEntidad, "application/json", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    Log.i("INFO", "invokeWSMyRoutes onSuccess " + response);
                    int responseWS = wS.getResultRoutes(response);
                    if (responseWS == 1) {
                        myRoutes = wS.getRoutesResponse(response);
                        // Fills the panel and nested list that were captured from the holder when
                        // the row was tapped.
                        showRoutesList(rvRoutes, linearRoute);

                    }
                } catch (Exception e) {
                    Log.e("INFO", "Catch invokeWSMyRoutes " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String res, Throwable t) {
                Log.e("INFO", "onFailure");
            }
        });

    } catch (Exception e) {
        Log.e("STATEATLANTIS", "Catch " + e.toString());
    }

}
private void startRouteDetail(Route routeInfo) {
    Bundle bundle = new Bundle();
    // The receiver has to read the Bundle under "extra" and then the Serializable Route under
    // "route".
    bundle.putSerializable("route", routeInfo);
    Intent intent = new Intent(context, RouteDetailActivity.class);
    intent.putExtra("extra", bundle);
    context.startActivity(intent);

}

private void showRoutesList(RecyclerView rvRoutes, LinearLayout linearRoutes) {

    // The first listener opens the route's detail screen. The second has an empty body.
    MyRoutesArrayAdapter routesAdapter = new MyRoutesArrayAdapter(context, myRoutes, 2, new MyRoutesArrayAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Route item, int position) {
            startRouteDetail(item);

        }

    }, new MyRoutesArrayAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Route item, int position) {

        }
    });
    final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    rvRoutes.setLayoutManager(new LinearLayoutManager(context));
    rvRoutes.setItemAnimator(new DefaultItemAnimator());
    rvRoutes.setAdapter(routesAdapter);
    // The panel becomes visible only after its adapter is set, so it never shows empty.
    linearRoutes.setVisibility(View.VISIBLE);
}
//endregion WebService MY ROUTES
//region ViewHolder
public class MyViewHolder extends RecyclerView.ViewHolder {

    public TextView tvAlias;
    public RecyclerView rvRoutes;
    public LinearLayout linearRoutes;


    public MyViewHolder(View itemView) {
        super(itemView);
        tvAlias = (TextView) itemView.findViewById(R.id.tvAlias);
        rvRoutes = (RecyclerView) itemView.findViewById(R.id.userRoutesList);
        linearRoutes = (LinearLayout) itemView.findViewById(R.id.linearRoutesList);


    }

    /**
     * Replaces the row's click listener on each bind, capturing the current alias so a tap always
     * requests the routes of the user now shown in that row.
     */
    public void bindFleet(final String currentAlias, final int pos, final OnItemClickListener listener) {
        try {
            tvAlias.setText(currentAlias);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonMyRoutes = getMyRoutesJSON(currentAlias);
                    invokeWSMyRoutes("GetRoutes", jsonMyRoutes, linearRoutes, rvRoutes);


                }

            });
        } catch (Exception e) {
            Log.e("INFO", "Catch MyRoutesArrayAdapter bindFleet " + e.toString());
        }
    }
}

//endregion
public interface OnItemClickListener {
    void onItemClick(String item, int position);
}
}
