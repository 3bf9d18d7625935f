/*
 * Shows the user's remaining credits and opens a purchase page for more. On create it reads the
 * stored user, password and imei, and if a network is up it fetches the balance asynchronously
 * through invokeWS. A reply with code 1 stores the credit count and purchase URL, then
 * imprimeixDades draws a coloured ring and the number and enables the button. Pressing the button
 * sets Compra and opens URL in a browser, so onResume fetches the balance again when the user
 * comes back. The options menu moves to the device, events, settings and map screens.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ManageCredits extends AppCompatActivity {
    private WebService wS = new WebService();
    /**
     * Status code from the last reply: 1 means success, 322 is ignored silently, and any other
     * value shows an error dialog.
     */
    private int responseWS = 0;
    int TotalCreditos=0;
    /**
     * Sent as the fourth parameter of GetCredits, after user, password and imei.
     */
    String appType = "1";
    public boolean Compra=false;
    private String userPrf;
    private String passwordPrf;
    private String URL;
    /**
     * Becomes true only after a successful reply has filled URL, so the button cannot open a page
     * before a URL exists.
     */
    private boolean Act=false;
    private TextView txtCreditos;
    private TextView txtC;
    private ImageView mImageView;
    private ImageView mImageView2;
    private Button buttonMoreCredits;
    private Button btninfoCredits;
    private TextView txtURL;
    String imei;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_credits);
        userPrf = GlobalVars.getUserDB();
        passwordPrf= GlobalVars.getPassDB();
        imei = GlobalVars.getImeiDB();
        txtCreditos = (TextView) findViewById(R.id.textView12);
        mImageView = (ImageView) findViewById(R.id.iv);
        mImageView2 = (ImageView) findViewById(R.id.iv2);
        txtC = (TextView) findViewById(R.id.txtCredits);



        // With no connection, no request is made and the ring and number stay empty.
        if (isOnline()) {
            invokeWS("GetCredits", userPrf, passwordPrf, imei, appType);
        }

        buttonMoreCredits = (Button) findViewById(R.id.buttonMoreCredits);
        buttonMoreCredits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(Act) {
                    // Set before leaving the activity so onResume knows to refresh the balance
                    // when the user returns from the purchase page.
                    Compra= true;
                    Uri uri1 = Uri.parse(URL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
                    startActivity(intent);
                }
            }
        });

    }

    public void invokeWS(String WS, String... params) {
        String urlT = null;
        Log.i("INFO", "dins invokeWS " + WS);
        // Only GetCredits builds a URL here; params are read in the order the callers pass them:
        // user, password, imei, appType.
        if (WS.matches("GetCredits")) {
            urlT = wS.createListAvisosMovilURL(params[0], params[1], params[2], params[3], WS);
            Log.i("INFO", "url created for " + WS);
        }
        AsyncHttpClient clientGetSMS = new AsyncHttpClient();
        // The handler runs after the request finishes, so the fields it sets are filled some time
        // after onCreate has returned.
        clientGetSMS.get(urlT, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                // The same reply text s is parsed three times: once for the status, then for the
                // credit count and purchase URL.
                responseWS = wS.getResponseListDevices(s);
                if(responseWS == 1) {
                    TotalCreditos= wS.getCreditosAv(s);
                    URL= wS.getURLAvisos(s);
                    imprimeixDades();
                }
                else if (responseWS == 322){
                }
                else{
                    Log.i("INFO", "GetAvisosmovil incorrecte");
                    Log.i("INFO", "responseWS:" + responseWS);
                    // Maps the status code to a string resource id, which the int overload of
                    // showAlert displays.
                    int errorMsg = wS.getErrorMessage(responseWS);
                    showAlert(R.string.Error, errorMsg);
                }
            }
            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, String s, java.lang.Throwable throwable) {
                // A transport failure is only logged; the screen keeps whatever it showed before.
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_device:
                // The GlobalVars flag chooses between the Concox device table and the standard
                // one.
                if (GlobalVars.getConcox()) {
                    Intent intentC = new Intent(this, DeviceTableActivityConcox.class);
                    startActivity(intentC);
                } else {
                    Intent intent = new Intent(this, DeviceTableActivity.class);
                    startActivity(intent);
                }
                return true;

            case R.id.action_events:
                // Muestro el activity de eventos
                if (GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3) {
                    Intent intent = new Intent(this, HistoricalActivtiy.class);
                    intent.putExtra("events", true);
                    startActivity(intent);
                }
                else {
                    Intent intent2 = new Intent(this, EventsTableActivity.class);
                    intent2.putExtra("events", true);
                    startActivity(intent2);
                }
                return true;

            case R.id.action_settings:
                // Muestro el activity de configuración
                Intent intentA = new Intent(this, SettingsActivity.class);
                startActivity(intentA);

                return true;

            case R.id.action_map:
                Intent intentMaps = new Intent(this, RouteMapActivity.class);
                startActivity(intentMaps);

                return true;
        }

        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }




    /**
     * Returns true only when an active network exists and reports connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Takes the message as a string resource id; the other overload takes literal text. The dialog
     * cannot be dismissed by back or an outside touch, only by OK.
     */
    public void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showAlert(int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Mètode que imprimeix els crèdits restants
     * */
    public void imprimeixDades(){
        //Dibuixem l'imatge del cercle
        Bitmap bitmap = Bitmap.createBitmap(500,
                300,
                Bitmap.Config.ARGB_8888);

        // Drawing goes into an off-screen 500x300 bitmap, which is then set on mImageView.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // Above 10 credits gives green, exactly 0 gives red, and anything else gives orange. For
        // example, 5 is orange, and a negative count is also orange because it is neither 0 nor
        // above 10.
        if(TotalCreditos>10){
            paint.setColor(Color.parseColor("#008000"));
        }else{
            if(TotalCreditos==0){
                paint.setColor(Color.parseColor("#FF0000"));
            }else{
                paint.setColor(Color.parseColor("#FF8C00"));
            }
        }

        int in=0;
        int out=0;

        // With in and out both 0, this is min(500, 300/2) = 150. The radius 150 around the centre
        // (250,150) makes the ring just touch the bitmap's top and bottom edges.
        int min= Math.min(canvas.getWidth(), canvas.getHeight()/2) + out - in;


        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, min, paint);



        mImageView.setImageBitmap(bitmap);
        // Enables the purchase button now that URL holds the value from this reply.
        Act=true;
        // The number's colour uses the same thresholds as the ring, so both always match.
        if(TotalCreditos>10){
            txtC.setTextColor(Color.parseColor("#008000"));
        }else{
            if(TotalCreditos==0){
                txtC.setTextColor(Color.parseColor("#FF0000"));
            }else{
                txtC.setTextColor(Color.parseColor("#FF8C00"));
            }
        }

        txtC.setText(TotalCreditos+"");


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "onResume");
        try {
            // onResume also runs right after onCreate; Compra is still false then, so the first
            // load does not fetch twice.
            if(Compra ==true) {
                if (isOnline()) {
                    invokeWS("GetCredits", userPrf, passwordPrf, imei, appType);

                }
            }
        }catch (Exception e){

        }
    }
}
