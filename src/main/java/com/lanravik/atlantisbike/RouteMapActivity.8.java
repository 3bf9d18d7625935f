package com.lanravik.atlantisbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RouteMapActivity extends AppCompatActivity implements
        OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoadImageTask.Listener {

    //Objectes GoogleMaps
    private GoogleMap mMap;

    //Marcadors
    Marker marker;
    Device dev;

    //Variables
    boolean Zona,oberta, promocion, amigos;

    WebService wS;

    //LatLng objects
    LatLng LatLongZona,ATLANTISITBIKE;

    //Locations Lists
    List<FriendLocation> listFriends;

    //ArrayList of Markers
    ArrayList<Marker> friendsMarkers;
    ArrayList<Marker> markersPromo;
    private Boolean checkShowInMapSecurityZone;

    //Variables EventZoom
    Boolean NoPos;

    private ProgressBar spinner;

    SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    int Jsont;
    String textt,issOnt,userPrf,passwordPrf;
    Boolean isOnt;
    String msgt;

    /**
     * Renders a view off-screen into a bitmap, for example to use as a custom marker icon. The
     * context must be an Activity, because the cast is needed to read the display size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // The view is measured and laid out against the full screen size, so the bitmap takes the
        // view's measured size rather than the whole screen.
        view.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        view.buildDrawingCache();
        // ARGB_8888 uses 4 bytes per pixel, so a 100x50 view gives a bitmap of 20,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Fetches the devices shared with the user and draws them on the map. Only "GetSharedDevices"
     * builds a URL. matches() is a full regex match, so the name must be exactly that. args must
     * hold at least two values, because both are read before the type is checked.
     */
    public void invokeWSCompartir(String tipus1, String...args){
        String urlINVOKE = null;

        Log.i("INFO", "dins invokeWS" + args[0] + args[1]);
        if(tipus1.matches("GetSharedDevices")) {
            Log.i("INFO", "SI ES GetSharedDevices");
            urlINVOKE = wS.createListCompartirURL(args[0], args[1], tipus1);
            Log.i("INFO", urlINVOKE);
        }


        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlINVOKE, new TextHttpResponseHandler() {
            // When the response returned by REST has a success Http response code
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");

                // A result of 1 means success. Any other value is an error code that
                // getErrorMessage turns into a string resource.
                int id = wS.getResponseListNotices(s);

                if (id == 1) {
                    // listFriends must be set before pintaAmigos and the zoom run, because both
                    // read it. The zoom also needs the new markers, so drawing comes first.
                    listFriends = wS.getDeviceShare(s);
                    pintaAmigos();
                    spinner.setVisibility(View.GONE);
                    if(NoPos){
                        ZoomNOPos();
                    }else{
                        try {
                            Zoom();
                        } catch (FileNotFoundException e) {
                            Log.i("catch zoom5",e.toString());
                            e.printStackTrace();
                        }
                    }

                    // Only OPENAPP devices set up the map again here, after the friend markers are
                    // in place.
                    if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.OPENAPP){
                        setUpMap();
                        setUpMapIfNeeded();
                        setUpMapAdapter();
                        setUpMapListener();
                    }


                } else {

                    spinner.setVisibility(View.GONE);
                    if(NoPos){
                        ZoomNOPos();
                    }else{
                        try {
                            Zoom();
                        } catch (FileNotFoundException e) {
                            Log.i("catch zoom5",e.toString());
                            e.printStackTrace();
                        }
                    }


                    Log.i("INFOError ", "invokwWSCompartir");
                    Log.i("INFOError ", "invokwWSCompartir:" + id);
                    int errMsg = wS.getErrorMessage(id);
                    //se debe informar del error devuelto
                    if (id != 336) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RouteMapActivity.this);
                        alertDialogBuilder.setTitle(R.string.Error);
                        alertDialogBuilder.setMessage(errMsg);
                        alertDialogBuilder.setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        arg0.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                }

                // -----START Recuperamos mensajes
                boolean primera_vez;
                int anyomes;

                primera_vez = false;
                // The last two values go to the service as strings: "30" and "false".
                anyomes = 30;

                String[] param = {userPrf, passwordPrf, dev.imei, String.valueOf(anyomes), String.valueOf(primera_vez)};

                invokeWSNotices("GetNotices", param);
            }

            // When the response returned by REST has an error Http response code
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + statusCode + " s:" + responseString);
                // On a transport failure the spinner is still hidden and the camera still moved,
                // so the screen never stays in the loading state.
                spinner.setVisibility(View.GONE);
                if(NoPos){
                    ZoomNOPos();
                }else{
                    try {
                        Zoom();
                    } catch (FileNotFoundException e) {
                        Log.i("catch zoom5",e.toString());
                        e.printStackTrace();
                    }
                }
            }

        });

    }
    /**
     * Removing the old markers first keeps repeated calls from drawing a friend twice. Each
     * friend's colour is kept per user and profile, under the key userPrf + idProfile + "color".
     */
    public void pintaAmigos(){
        int color=1;
        Marker mkr;

        removeFriendsMarkers();
        if(listFriends != null){
            // amigos only becomes true when a list exists, even if that list is empty.
            amigos=true;
            for(int i=0; i<listFriends.size() ; i++){
                mkr = mMap.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i)
                                        .getLastPosLongitude())).rotation(360.0f));

                boolean colorUpdated = sharedpreferences.getBoolean(userPrf
                                +listFriends.get(i).getfriend().getprofile().getidProfile()
                                +"colorUpdated",
                        false);
                if(colorUpdated)
                {
                    color = sharedpreferences.getInt(
                            userPrf
                                    +listFriends.get(i).getfriend().getprofile().getidProfile()
                                    +"color",
                            1);
                }else{
                    // With no stored colour, the icon follows list order. The third friend (i = 2)
                    // gets friend_3. From the eleventh friend on (i >= 10), no case matches and
                    // the marker keeps the default icon.
                    color = i + 1;
                }

                switch (color) {
                    case 1:	mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friends_1));
                        break;
                    case 2:	mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_2));
                        break;
                    case 3:	mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_3));
                        break;
                    case 4: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_4));
                        break;
                    case 5: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_5));
                        break;
                    case 6: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_6));
                        break;
                    case 7: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_7));
                        break;
                    case 8: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_8));
                        break;
                    case 9: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.firend_9));
                        break;
                    case 10: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_10));
                        break;
                    default:break;
                }

                // The tag has the form "<idProfile>/FRIEND". This lets marker handlers tell
                // friends apart from other markers.
                mkr.setTag(listFriends.get(i).getfriend().getprofile().getidProfile()+"/"+"FRIEND");

                friendsMarkers.add(mkr);

            }
        }
        // The spinner is hidden here even when listFriends is null.
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the camera when there is no position of its own to use. With route navigation on,
     * zoomRoute takes over. Promotions or an open view centre on ATLANTISITBIKE at zoom 15.
     */
    public void ZoomNOPos (){

        if(!GlobalVars.routeNavigator && !GlobalVars.routeNavigator) {
            if(!promocion && !oberta){
                LatLngBounds.Builder builderEvent = new LatLngBounds.Builder();
                // The builder always holds ATLANTISITBIKE, so build() always has at least one
                // point and does not throw.
                builderEvent.include(ATLANTISITBIKE);
                if (listFriends != null && listFriends.size() > 0) {
                    for (int i = 0; i < listFriends.size(); i++) {
                        builderEvent.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
                    }
                }
                // The safety zone is only drawn and included when the setting allows it and a zone
                // exists.
                if(checkShowInMapSecurityZone) {
                    if(Zona) {
                        builderEvent.include(LatLongZona);
                        drawZone();
                        LatLngBounds bounds = builderEvent.build();
                        // When the zone centre equals the device position and there are no
                        // friends, the bounds are a single point. A fixed zoom of 15 is used
                        // instead of fitting the bounds.
                        if (ATLANTISITBIKE.longitude == LatLongZona.longitude && ATLANTISITBIKE.latitude == LatLongZona.latitude) {
                            if(listFriends != null && listFriends.size() != 0){
                                // 210 is the padding in pixels between the bounds and the map
                                // edges.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                                Log.i("Zoom()", "move1");
                            }else{
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                                Log.i("Zoom()", "move0");
                            }

                        } else {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                            Log.i("Zoom()", "move1");
                        }
                    }else{
                        LatLngBounds bounds = builderEvent.build();
                        if(listFriends != null && listFriends.size() != 0) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                            Log.i("Zoom()", "move2");
                        }else{
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                            Log.i("Zoom()", "move1.5");
                        }


                    }
                }else{

                    LatLngBounds bounds = builderEvent.build();
                    if(listFriends != null && listFriends.size() != 0) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                        Log.i("Zoom()", "move2");

                    }else{
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                        Log.i("Zoom()", "move1.5");
                    }
                }
            }else{
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                Log.i("Zoom()", "move2.1");
            }
        }else{
            zoomRoute();
        }

    }

    /**
     * position indexes markersPromo. Any failure, such as an index out of range or a null bitmap,
     * is only logged, and the marker keeps its icon.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, int position) {
        try{
            // Scaled to 100x100 without keeping the aspect ratio. Filtering is off.
            Bitmap bitmapup = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            markersPromo.get(position).setIcon(BitmapDescriptorFactory.fromBitmap(bitmapup));
        }catch(Exception e){
            Log.i("catch setIcon marker", "onSuccessAdv");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handled. It reports the SMS result and then updates the web
        // service with the message data kept in the fields.
        if (requestCode == 100) {
            Missatgeria.processSMSresponse(true, this, Jsont);
            Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei,msgt,this,issOnt,textt,isOnt,Jsont);
        }
    }

    /**
     * Runs once, while "Revisarsound" is still true. The stored sound values have the form
     * "title|uri" and use the phone's default notification sound.
     */
    public void checksoundshared() {
        String sound;
        String soundurl;

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        soundurl = uri.toString();
        sound = RingtoneManager.getRingtone(this, uri).getTitle(this);

        boolean property = sharedpreferences.getBoolean
                ("Revisarsound", true);

        if (property) {
            int num_eventos;

            // This flag is only written to storage by one of the later commit() calls in this
            // method.
            editor.putBoolean("Revisarsound", false);

            // GMT200 devices have 13 event slots and the rest have 12, so case 12 below is only
            // reached for GMT200.
            if(ATLProtocol.getDeviceType(dev.deviceTypeId) != ATLProtocol.DeviceType.GMT200){
                num_eventos=12;
            }else{
                num_eventos=13;
            }

            property = sharedpreferences.getBoolean
                    (userPrf + "Pvez",
                            true);

            // The first time for this user, every global slot "aEv0".."aEvN" is set to the default
            // sound. aEvAll gets the same value each time through the loop.
            if (property) {
                for (int i = 0; i < num_eventos; i++) {
                    editor.putString("aEv" + i,
                            sound + "|" +
                                    soundurl);
                    editor.putString("aEvAll", sound + "|" + soundurl);
                }
                editor.putBoolean(userPrf + "Pvez", false);
                editor.commit();

            } else {
                // Move each per-user event sound to its global key
                for (int i = 0; i < num_eventos; i++) {
                    switch (i) {
                        case 0:
                            try {
                                String all0 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks0 = new StringTokenizer(all0, "|");
                                String tok1_0 = toks0.nextToken();
                                String tok2_0 = toks0.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_0 + "|" +
                                                tok2_0);
                                editor.remove(userPrf + "aEv" + i);
                                // Committing after each slot keeps the earlier moves even if a
                                // later slot fails.
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 1:
                            try {
                                String all1 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks1 = new StringTokenizer(all1, "|");
                                String tok1_1 = toks1.nextToken();
                                String tok2_1 = toks1.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_1 + "|" +
                                                tok2_1);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 2:
                            try {
                                String all2 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks2 = new StringTokenizer(all2, "|");
                                String tok1_2 = toks2.nextToken();
                                String tok2_2 = toks2.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_2 + "|" +
                                                tok2_2);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 3:
                            try {
                                String all3 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks3 = new StringTokenizer(all3, "|");
                                String tok1_3 = toks3.nextToken();
                                String tok2_3 = toks3.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_3 + "|" +
                                                tok2_3);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 4:
                            try {
                                String all4 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks4 = new StringTokenizer(all4, "|");
                                String tok1_4 = toks4.nextToken();
                                String tok2_4 = toks4.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_4 + "|" +
                                                tok2_4);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 5:
                            try {
                                String all5 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks5 = new StringTokenizer(all5, "|");
                                String tok1_5 = toks5.nextToken();
                                String tok2_5 = toks5.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_5 + "|" +
                                                tok2_5);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 6:
                            try {
                                String all6 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks6 = new StringTokenizer(all6, "|");
                                String tok1_6 = toks6.nextToken();
                                String tok2_6 = toks6.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_6 + "|" +
                                                tok2_6);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 7:
                            try {
                                String all7 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks7 = new StringTokenizer(all7, "|");
                                String tok1_7 = toks7.nextToken();
                                String tok2_7 = toks7.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_7 + "|" +
                                                tok2_7);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 8:
                            try {
                                String all8 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks8 = new StringTokenizer(all8, "|");
                                String tok1_8 = toks8.nextToken();
                                String tok2_8 = toks8.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_8 + "|" +
                                                tok2_8);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 9:
                            try {
                                String all9 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks9 = new StringTokenizer(all9, "|");
                                String tok1_9 = toks9.nextToken();
                                String tok2_9 = toks9.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_9 + "|" +
                                                tok2_9);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 10:
                            try {
                                String all10 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks10 = new StringTokenizer(all10, "|");
                                String tok1_10 = toks10.nextToken();
                                String tok2_10 = toks10.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_10 + "|" +
                                                tok2_10);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 11:
                            try {
                                String all11 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks11 = new StringTokenizer(all11, "|");
                                String tok1_11 = toks11.nextToken();
                                String tok2_11 = toks11.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_11 + "|" +
                                                tok2_11);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 12:
                            try {
                                String all12 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks12 = new StringTokenizer(all12, "|");
                                String tok1_12 = toks12.nextToken();
                                String tok2_12 = toks12.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_12 + "|" +
                                                tok2_12);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

}
