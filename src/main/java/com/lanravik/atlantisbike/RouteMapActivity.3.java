package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;

public class RouteMapActivity extends AppCompatActivity implements
        OnMapReadyCallback
        ,LocationListener,GoogleApiClient.ConnectionCallbacks
        ,GoogleApiClient.OnConnectionFailedListener, LoadImageTask.Listener {


    final boolean[] selectedRouteOptions = new boolean[]{false,true,true};

    private GoogleMap mMap;


    Marker marker;

    Marker marker2;
    Location mCurrentLocation;

    LatLng ATLANTISITBIKE;
    LatLng ATLANTISITBIKE2;

    LatLng LatLongZona;

    private Timer autoUpdate;
    private Timer autoUpdateRoute;

    Device dev;
    boolean Zona;
    SharedPreferences sharedpreferences ;
    String userPrf;

    private Boolean checkShowInMapSecurityZone;

    ArrayList<View> poisViews;
    List<FriendLocation> listFriends;

    List<PromoLocation> listPromo;

    Boolean phoneLocation;


    @Override
    protected void onPause(){
        super.onPause();

        // The timers can be null when they were never started. The catch stops onPause from
        // failing then, but the later steps are skipped too.
        try {
            autoUpdate.cancel();
            autoUpdateRoute.cancel();
            Log.i("INFO", "onPause");
            stopLocationUpdates();
        }catch (Exception e){}

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i("INFO", "onDestroy");
    }

    private void setUpMapIfNeeded() {
        Log.i("INFO", "setUpMapIfNeeded");
       try {
        if (mMap != null) {


            Log.i("INFO", "passssa");

            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {


                @Override
                public boolean onMyLocationButtonClick() {

                    Log.i("INFO", "click my location");

                    // In route or race mode, the button zooms to the route. Otherwise the current
                    // map location is stored in ATLANTISITBIKE2 when one exists. Returning false
                    // keeps the default camera move to my location.
                    if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                        zoomRoute();
                    } else {

                        View imageDevice = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                        TextView label = (TextView) imageDevice.findViewById(R.id.marker_label);
                        TextView labe2 = (TextView) imageDevice.findViewById(R.id.marker_label2);
                        label.setText("My location");
                        labe2.setText("time");
                        Location currentLoc = mMap.getMyLocation();
                        if (currentLoc != null) {
                            LatLng latLong = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                            ATLANTISITBIKE2 = latLong;
                        }

                    }

                    return false;
                }

            });


        }
       }catch (Exception e){}

    }

    private View getBikeIcon(){

        LayoutInflater layoutInflater =  (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout;


        String urlImage = "";
        Uri uro;

        layout= layoutInflater.inflate(R.layout.custom_marker_layout, null);

        urlImage = sharedpreferences.getString( userPrf + "urlImageMarker"
                , "");

        ImageView image1=(ImageView)layout.findViewById(R.id.imaegeIn);

        Log.i("UriSetImage",sharedpreferences.getString( userPrf + "urlImageMarker"
                , ""));

        // The stored marker image is used only when it names an existing local file. Otherwise the
        // default icon is shown.
        if( new File(urlImage).exists() && !urlImage.equals("")) {
            uro=Uri.parse(urlImage);

            image1.setImageURI(uro);
        }
        else
        {
            image1.setImageResource(R.drawable.iconmarkerdefault);

        }



        return layout;
    }

    private void drawPicasso(final String url, final ImageView image) {
        runOnUiThread(new Runnable() {
            public void run() {
                Picasso.with(RouteMapActivity.this).load(url).into(image);
            }
            });
    }

    /**
     * This opens a network connection on the calling thread, so it must not run on the main
     * thread. It returns null when the download or decoding fails.
     */
    private View getMarkerUrlIcon(String urlImage){
        View layout=null;
        try {
            Bitmap bitmap;
            InputStream in = new URL(urlImage).openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                layout = layoutInflater.inflate(R.layout.custom_marker_url_layout, null);
                ImageView markerImage = (ImageView) layout.findViewById(R.id.imageMarkerURL);
                markerImage.setImageBitmap(bitmap);
            }
        }catch (Exception e){
            Log.e("INFO", "Catch getmarkerview() e: " + e.toString());
        }
        return layout;
    }



    private void showEventImage(final String urlImage, final ImageView imageView) {
        try {

            // The download runs on a new thread, and only the view update is posted back to the UI
            // thread. A failed or undecodable download leaves the image unchanged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        InputStream in = new java.net.URL(urlImage).openConnection().getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch showEventImage() e: " + e.toString());
                    }

                }
            }).start();
        }catch (Exception e){
            Log.e("INFO", "Catch showEventImage() e: " + e.toString());
        }

    }

    private void setUpMap() {
        Log.i("INFO","setUpMap");
try {
    Log.i("INFO", "LOG LAT:" + ATLANTISITBIKE);

    View iconBike = getBikeIcon();


    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = layoutInflater.inflate(R.layout.custom_marker_layout_zone, null);
    ImageView image = (ImageView) layout.findViewById(R.id.imaegeInZone);

    // The security-zone marker is added only when the preference to show it is on and a zone
    // exists. Otherwise only the bike marker is drawn.
    if (checkShowInMapSecurityZone && Zona) {

        // When the zone centre equals the bike position, the zone marker is added before the bike
        // marker and rotated 60 degrees. This keeps the two markers from covering each other
        // exactly.
        if (LatLongZona.longitude == ATLANTISITBIKE.longitude && LatLongZona.latitude == ATLANTISITBIKE.latitude) {

            marker2 = mMap.addMarker(new MarkerOptions()
                    .position(LatLongZona)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, layout)))
                    .rotation((float) 60));


            setBikeMarker(iconBike);

            // The tag is set again after setBikeMarker. In the arrow mode with a phone location,
            // marker may be a removed marker and keep its old tag.
            marker.setTag("bike");
        } else {
            setBikeMarker(iconBike);
            marker.setTag("bike");
            marker2 = mMap.addMarker(new MarkerOptions()
                    .position(LatLongZona)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, layout))));

            // The "pos" tag is what getInfoContents uses to show the security-zone window.
            marker2.setTag("pos");
        }
    } else {
        setBikeMarker(iconBike);
    }
}catch (Exception e){
   Log.i("INFO","setUpMap");
    }
    }

    private void setBikeMarker(View iconBike) {

        if ( GlobalVars.routeNavigator || GlobalVars.raceNavigator ) {

            // In route or race mode with option 0 set, the bike is shown as a scaled arrow only
            // while no phone fix exists. Once mCurrentLocation is set, the map's own my-location
            // layer takes over and the arrow marker is removed.
            if (selectedRouteOptions[0]) {
                if ( mCurrentLocation == null ) {
                    // phoneLocation records whether the my-location layer is on, so the layer is
                    // toggled only when the state changes. It must be initialised before this
                    // runs, or unboxing throws.
                    if ( phoneLocation) {
                                setMyLocationEnabled(false);
                                phoneLocation=false;
                    }
                    Bitmap b = ((BitmapDrawable)getResources().getDrawable(R.drawable.arrow)).getBitmap();
                    // The arrow is scaled to 90x90 pixels without filtering.
                    Bitmap smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);


                    BitmapDescriptorFactory.fromResource(R.drawable.arrow);
                    // The previous position marker is removed before a new one is added, so only
                    // one bike marker is on the map.
                    removePositionMarker();
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(ATLANTISITBIKE)
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    );
                } else {
                    if (!phoneLocation) {
                        setMyLocationEnabled(true);
                        phoneLocation=true;
                    }
                    if( marker!=null)
                        marker.remove();
                }
            }  // icon arrow
            else {
                removePositionMarker();
                marker = mMap.addMarker(new MarkerOptions()
                        .position(ATLANTISITBIKE)
                        .rotation((float) 360)
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, iconBike))));
            }


        }
        else {
            removePositionMarker();
            marker = mMap.addMarker(new MarkerOptions()
                    .position(ATLANTISITBIKE)
                    .rotation((float) 360)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, iconBike))));

        }


        // marker can still be null here when the arrow mode found a phone location and no earlier
        // marker existed. The exception is swallowed.
        try {
            marker.setTag("bike");
        }catch (Exception e){}
    }

    private void setMyLocationEnabled(Boolean enable) {
        try {
            // The layer is changed only when at least one location permission is granted. Without
            // either, the call returns silently instead of letting setMyLocationEnabled throw a
            // SecurityException.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(enable);
        }
        catch (Exception e){}
    }


    /**
     * A string counts as numeric when Double.parseDouble accepts it. That includes "NaN",
     * "Infinity" and values with leading or trailing whitespace. Null returns false.
     */
    public static boolean isNumeric(String str)
    {
        if (str == null)
            return false;
        try
        {
            double d = Double.parseDouble(str);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    private void setUpMapAdapter() {


        try {
            Log.i("INFO", "setUpMapAdapter");
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker arg0) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    // Getting view from the layout file
                    View v = null;


                    try{
                        LatLng position = arg0.getPosition();

                        Object tag = arg0.getTag();

                        // A marker with no tag gets the default info window, because a null view
                        // lets the map fall back to its own.
                        if (tag == null)
                            return v;
                        v = null;

                        if (arg0.getTag().equals("bike")) {

                            v = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                            TextView title = (TextView) v.findViewById(R.id.marker_label);
                            TextView fecha = (TextView) v.findViewById(R.id.marker_label2);

                            title.setText(dev.deviceName);
                            fecha.setText(Util.formatDateTime(dev.lastPosGpsTime));

                        } else {
                            // Event tags are resolved before the "pos" and "index/KIND" checks. A
                            // tag that also names an event therefore shows that event's view.
                            int indexEvent = getIndexEventSelected((String) tag);
                            if (indexEvent != -1) {
                                v = poisViews.get(indexEvent);

                            } else {
                                if (arg0.getTag().equals("pos")) {


                                    v = getLayoutInflater().inflate(R.layout.template_map_security, null);
                                    TextView titlezone = (TextView) v.findViewById(R.id.marker_labelEve);
                                    titlezone.setText(R.string.securityZone);
                                }else {

                                    Log.i("setUpMapAdapter", "arg0.getTag(): " + arg0.getTag().toString());
                                    // A tag that is not "bike", "pos" or an event is read as
                                    // "index/KIND", for example "12/FRIEND" or "3/PROMO". A tag
                                    // without a "/" or with a non-numeric first token throws here,
                                    // and the outer catch then yields the default window.
                                    StringTokenizer tokensFriendOrPromo = new StringTokenizer(arg0.getTag().toString(), "/");
                                    int index = Integer.valueOf(tokensFriendOrPromo.nextToken());
                                    String isFriendOrPromo = tokensFriendOrPromo.nextToken();

                                    if (isFriendOrPromo.equals("FRIEND")) {

                                        v = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                                        TextView title = (TextView) v.findViewById(R.id.marker_label);
                                        TextView fecha = (TextView) v.findViewById(R.id.marker_label2);
                                        StringTokenizer tokenstrInfoFriend = new StringTokenizer(arg0.getTag().toString(), "/");
                                        int indexFriend = Integer.valueOf(tokenstrInfoFriend.nextToken());

                                        String alias = sharedpreferences.getString(userPrf + index + "alias", "");


                                        for (int i = 0; i < listFriends.size(); i++) {
                                            // For a friend tag, the first token is matched against
                                            // the profile id, not used as a list position. When no
                                            // friend matches, the labels keep their layout
                                            // defaults.
                                            if (indexFriend == listFriends.get(i).getfriend().getprofile().getidProfile()) {
                                                // The stored alias is looked up with the first tag
                                                // token, so a saved alias under that key wins over
                                                // the profile alias. The profile alias is only the
                                                // fallback.
                                                title.setText(sharedpreferences.getString(userPrf + index + "alias", listFriends.get(i).getfriend().getprofile().getAlias()));
                                                fecha.setText(Util.formatDateTime(listFriends.get(i).getLastPosGpsTime()));
                                            }
                                        }

                                    } else {
                                        StringTokenizer tokensPromoInfo = new StringTokenizer(arg0.getTag().toString());
                                        String stPromo = tokensPromoInfo.nextToken("/");
                                        // For a promo tag, the first token is used directly as a
                                        // position in listPromo, unlike friends. An index past the
                                        // list end throws and no window is shown.
                                        if (listPromo.get(Integer.valueOf(stPromo)).getpromoD().getItemType() == 3) {
                                            v = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                                            TextView title = (TextView) v.findViewById(R.id.marker_label);
                                            TextView fecha = (TextView) v.findViewById(R.id.marker_label2);

                                            title.setText(listPromo.get(Integer.valueOf(stPromo)).getpromoD().getName());
                                            fecha.setText(Util.formatDateTime(listPromo.get(Integer.valueOf(stPromo)).getLastPosGpsTime()));

                                        } else {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RouteMapActivity.this);
                                            LayoutInflater layoutInflater = getLayoutInflater();
                                            final View dialogView = layoutInflater.inflate(R.layout.template_event_zone, null);
                                            String namePromo = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getName();
                                            String imageUrl = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getImageURL();
                                            String infoText = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getInfoTxt();
                                            String videourl = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getVideoURL();
                                            String enlaceVideo = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getVideoURL();
                                            String enlaceBlog = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getBlogURL();
                                            OmpleEventZone(dialogView, imageUrl, infoText, enlaceVideo, enlaceBlog, namePromo);
                                            alertDialogBuilder.setView(dialogView);
                                            AlertDialog alert = alertDialogBuilder.create();
                                            alert.show();

                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception e){}
            // Returning the view containing InfoWindow contents
                    return v;
            }
                        });
                }catch (Exception e){
            Log.e("INFO", "Catch ClearMap() e: " + e.toString());
        }
            }



}
