package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.math.BigDecimal;
import java.util.List;
import java.util.StringTokenizer;

public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoadImageTask.Listener {
	SharedPreferences sharedpreferences;
	
	LatLng LatLongZona;
	
	EventCursa eventCursa;
	private String[] Radis;
	private Spinner sRadio;
	private CheckBox cEntrada;
	private CheckBox cSalida;
	private ProgressBar spinner2;

    private GoogleMap mMap;


  ImageButton  ibtnDevice;

  int responseWS;
  
  CommMethod comM;
  String userPrf , passwordPrf;
  Device dev;

   Marker  marker;
  List<PromoLocation> listPromo;
  List<FriendLocation> listFriends;
  
  Circle circle;
  
  
  int radio;
  
  boolean promocion;
  
  int odom;

  String modeSecZone;

  String msgt;
  String issOnt;
  String textt;
  Boolean isOnt;
  int Jsont;

  private void setUpMapListener(){
	  try {
		  mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			  @Override
			  public void onInfoWindowClick(Marker marker) {
                  try {
                      AlertDialog.Builder dialogoAl = new AlertDialog.Builder(RouteMapActivity.this);
				  
                      AlertDialog.Builder varaux = new AlertDialog.Builder(RouteMapActivity.this);
                  
                      new AlertDialog.Builder(RouteMapActivity.this);
                      Log.i("INFO", "setUpMapListener");
                      Object tag = marker.getTag();
                      if (tag != null) {

                          if (tag.equals("bike")) {
                              // Info Device

                              LayoutInflater inflater = RouteMapActivity.this.getLayoutInflater();

                              View dialoglayout = inflater.inflate(R.layout.template_map_info, null);
                              OmpleShowInfo(dialoglayout);

                              varaux.setView(dialoglayout);

                              varaux.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dia, int id) {
                                      dia.cancel();
                                  }
                              });
                              varaux.create().show();
                          } else if (marker.getTag().equals("pos")) {
                              // Info posicio
                              LayoutInflater inflater = RouteMapActivity.this.getLayoutInflater();

                              View dialoglayout = inflater.inflate(R.layout.template_security_zone, null);
                              OmpleSecurityZone(dialoglayout);

                              varaux.setView(dialoglayout);


                              varaux.setPositiveButton(R.string.Actualitza, new DialogInterface.OnClickListener() {
                                  public void onClick(
                                          DialogInterface dia, int id) {
                                      dia.cancel();
                                      int count = sRadio.getSelectedItemPosition();
                                      String str = Radis[count];
                                      radio = Integer.parseInt(str);
                                      if (!(dev == null)) {
                                          if (ReturnModeSec()) {
                                              if (ATLProtocol.getDeviceType(dev.deviceTypeId) ==
                                                      ATLProtocol.DeviceType.CONCOX) {
                                                  ReturnModeSecCon();

                                                  String opcion = ATLProtocol.getSecZoneCommandConcox(dev.deviceTypeId,
                                                          true,
                                                          modeSecZone,
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)),
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)),
                                                          String.valueOf(radio));
                                                  if (!opcion.equals("UNSUPPORTED")) {
                                                      GlobalVars.Mapa = true;

                                                    String sms = "";
                                                    sms = modeSecZone + "/" + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)) + "/"
                                                              + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)) + "/" + radio;

                                                      if (isOnline()) {
                                                          RouteMapActivity.this.msgt = opcion;
                                                          RouteMapActivity.this.issOnt = "";
                                                          RouteMapActivity.this.textt = sms;
                                                          RouteMapActivity.this.isOnt = true;
                                                          RouteMapActivity.this.Jsont = 10;

                                                          if (Missatgeria.Missatge(comM, opcion, 11, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "true", sms, true, 10) == 2) {
                                                              showAlert(R.string.Error, R.string.NoconexionSet);
                                                          } else
                                                              circle.setRadius(radio);
                                                      } else {
                                                          showAlert(R.string.Error, R.string.Noconexion);
                                                      }
                                                  } else
                                                      showAlert(R.string.Error, R.string.error100);

                                              } else {

                                                  String opcion = ATLProtocol.getSecurityZoneCommand(dev.deviceTypeId,
                                                          modeSecZone,
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)),
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)),
                                                          String.valueOf(radio));
                                                  if (!opcion.equals("UNSUPPORTED")) {
                                                      GlobalVars.Mapa = true;

                                                      String sms = "";
                                                      sms = modeSecZone + "/" + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)) + "/"
                                                              + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)) + "/" + radio;

                                                      if (isOnline()) {
                                                          RouteMapActivity.this.msgt = opcion;
                                                          RouteMapActivity.this.issOnt = " ";
                                                          RouteMapActivity.this.textt = sms;

                                                          RouteMapActivity.this.isOnt = true;
                                                          RouteMapActivity.this.Jsont = 10;

                                                          if (Missatgeria.Missatge(comM, opcion, 11, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "true", sms, true, 10) == 2) {
                                                              showAlert(R.string.Error, R.string.NoconexionSet);
                                                          } else
                                                              circle.setRadius(radio);
                                                      } else {
                                                          showAlert(R.string.Error, R.string.Noconexion);
                                                      }

                                                  } else
                                                      showAlert(R.string.Error, R.string.error100);

                                              }
                                          }
                                      } else
                                          showAlert(R.string.Error, R.string.error100);
                                  }
                              });
                              varaux.create().show();

                          } else {
                              if (isNumeric((String) tag)) {
                                  //POI
                                  POIs pointofInterest = new POIs();
                                  for (int i = 0; i < eventCursa.getPOIs().size(); i++) {

                                      if (String.valueOf(((POIs) eventCursa.getPOIs().get(i)).getIdPoi()).equals(((String) tag))) {
                                          pointofInterest = (POIs) eventCursa.getPOIs().get(i);

                                      }
                                  }
                                  if (pointofInterest.getIdPoi() != 0) {


                                      showPOIInfoAlert(pointofInterest);
                                  }

                              } else {
                                  // tag format: id/type
                                  StringTokenizer tagTokens = new StringTokenizer(marker.getTag().toString(), "/");
                                  int eventselected_index = Integer.valueOf(tagTokens.nextToken());
                                  String auxEventName = tagTokens.nextToken();

                                  if (auxEventName.equals("FRIEND")) {

                                      LayoutInflater inflater = RouteMapActivity.this.getLayoutInflater();

                                      View dialoglayout = inflater.inflate(R.layout.template_map_friend, null);

                                      varaux.setTitle(R.string.coordinates);
                                      int friendselected_index = Integer.valueOf(new StringTokenizer(marker.getTag().toString(), "/").nextToken());

                                      TextView xtxt = (TextView) dialoglayout.findViewById(R.id.textView19);
                                      TextView ytxt = (TextView) dialoglayout.findViewById(R.id.textView20);
                                      TextView txt = (TextView) dialoglayout.findViewById(R.id.textView22);
                                      for (int i = 0; i < listFriends.size(); i++) {

                                          if (friendselected_index == listFriends.get(i).getfriend().getprofile().getidProfile()) {
                                              ytxt.setText(getResources().getString(R.string.longitude) + listFriends.get(i).getLastPosLongitude());
                                              xtxt.setText(getResources().getString(R.string.latitude) + listFriends.get(i).getLastPosLatitude());
                                              txt.setText(listFriends.get(i).getfriend().getprofile().getShortProfileInfo());

                                              varaux.setView(dialoglayout);

                                              varaux.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dia, int id) {
                                                      dia.cancel();
                                                  }
                                              });
                                              varaux.create().show();
                                          }
                                      }
                                  } else {
                                      if (promocion) {

                                          StringTokenizer st = new StringTokenizer(marker.getTag().toString());

                                          st.nextToken("/");

                                          st.nextToken("/");
                                          if (listPromo.get(eventselected_index).getpromoD().getItemType() == 3) {

                                              dialogoAl.setTitle(R.string.coordinates);
                                              dialogoAl.setMessage(getResources().getString(R.string.latitude) +
                                                      listPromo.get(eventselected_index).getLastPosLatitude() +
                                                      " \n" + getResources().getString(R.string.longitude) +
                                                      listPromo.get(eventselected_index).getLastPosLongitude());
                                              dialogoAl.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dia, int id) {
                                                      dia.cancel();
                                                  }
                                              });
                                              dialogoAl.create().show();
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  } catch(Exception e) {
                      Log.i("INFO", "catch setuplistener " + e.toString());
                  }
			  }
		});  		
       } catch(Exception e) {
      
       }
  }
  
  private void OmpleShowInfo(View dialoglayout){
	  TextView ytxt = (TextView) dialoglayout.findViewById(R.id.textView19); 
	  ytxt.setText(getResources().getString(R.string.latitude)+ dev.lastPosLatitude);
	  
	  ytxt = (TextView) dialoglayout.findViewById(R.id.textView20); 
	  ytxt.setText(getResources().getString(R.string.longitude)+ dev.lastPosLongitude);
	  
	  ytxt = (TextView) dialoglayout.findViewById(R.id.textView22);

	  if(UnitLocale.getDefault()==UnitLocale.Imperial) {
          double odomDouble=Double.parseDouble(sharedpreferences.getString(userPrf + "currentDevice_odom", "0"));
          //pasem de km a milles
		  odomDouble=odomDouble*0.621371 ;
		  int odomfinal = (int)odomDouble;
	 	  ytxt.setText(String.valueOf(odomfinal) + " "+getResources().getString(R.string.Miles));
	  } else {
		  odom = Integer.valueOf(sharedpreferences.getString(userPrf+"currentDevice_odom", "0"));
		  ytxt.setText(String.valueOf(odom) + " "+getResources().getString(R.string.kms));
	  }
  }
  
  private void clearMap(){
  	  removePositionMarker();
      removeFriendsMarkers();
      removeMarkersPromo();
  }
  
  private void OmpleSecurityZone(View dialoglayout){
	  ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Radis);

	  if(UnitLocale.getDefault()==UnitLocale.Imperial) {
		  //pasem de m a ft
		  String[] Radis1 = { "164", "328", "656", "1312", "2625", "3281" };
		  //set adapter to spinner
		  adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Radis1);
		  TextView r = (TextView) dialoglayout.findViewById(R.id.textView5);
		  r.setText(R.string.distanceZoneft);
	  } else {
		  adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Radis);
	  }


	  TextView t = (TextView) dialoglayout.findViewById(R.id.latLong);
	  t.setText (getResources().getString(R.string.latitude)+" "
			  + round((float) LatLongZona.latitude,6)
			  + " "+getResources().getString(R.string.longitude) +" "
			  + round((float) LatLongZona.longitude,6));
	  
      sRadio  = (Spinner) dialoglayout.findViewById(R.id.spinnerRadio);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      sRadio.setAdapter(adapter);
        
      //selection
      int sel=0;
      switch (radio) {
      case 50: sel=0;
      	break;
      case 100: sel=1;
        	break;
      case 200: sel=2;
      	break;
      case 400: sel=3;
      	break;
      case 800: sel=4;
      	break;
      case 1000: sel=5;
      	break;
    }
    sRadio.setSelection(sel);
    
    //checkboxes
    cEntrada = (CheckBox) dialoglayout.findViewById(R.id.cEntrada); 
    cSalida = (CheckBox) dialoglayout.findViewById(R.id.cSalida);    

        if (ATLProtocol.getDeviceType(dev.deviceTypeId)  == ATLProtocol.DeviceType.CONCOX) {

            switch(modeSecZone){

                case "IN":
                    cEntrada.setChecked(true);
                    break;
                case "OUT":
                    cSalida.setChecked(true);
                break;
                case "":
                    cEntrada.setChecked(true);
                    cSalida.setChecked(true);
                    break;

        }

    } else {
        switch(modeSecZone){

            case "1":
                cEntrada.setChecked(true);
                break;
            case "2":
                cSalida.setChecked(true);
                break;
            case "3":
                cEntrada.setChecked(true);
                cSalida.setChecked(true);
                break;
        }
    }		
  }
  
  private void OmpleEventZone(View dialoglayout, String image, String description, final String EnlaceVideo, final String EnlaceBlog, String title){

	  
	  
	  spinner2 = (ProgressBar)dialoglayout.findViewById(R.id.progressBarE);
	  spinner2.setVisibility(View.VISIBLE);
	  ImageView promoImg = (ImageView) dialoglayout.findViewById(R.id.imgPromo);
	  
	  new DownloadImageTask((ImageView) dialoglayout.findViewById(R.id.imgPromo),
			  spinner2).execute(image);

	  
	  TextView t = (TextView) dialoglayout.findViewById(R.id.txtTitol);
	  t.setText(title);
	  
	  WebView webview = (WebView) dialoglayout.findViewById(R.id.webView1);

	  String web = "<html><body><p align=\"justify\">";
      web+= description;
      web+= "</p></body></html>";
	  String mime = "text/html";
	  String encoding = "utf-8";
	  webview.loadData(web, mime, encoding);

	  Button btnVideo = (Button) dialoglayout.findViewById(R.id.btnVideo);
	  Button btnBlog = (Button) dialoglayout.findViewById(R.id.btnBlog);


	  
	  if (EnlaceVideo.trim().length()==0){
		  btnVideo.setVisibility(View.INVISIBLE);
	  }
	  
	  if (EnlaceBlog.trim().length()==0){
		  btnBlog.setVisibility(View.INVISIBLE);
	  }
	  
	  
	  btnVideo.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
			{
				Uri uri = Uri.parse(EnlaceVideo);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		      	startActivity(intent);
			}
			});
	  
	  btnBlog.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
		 	{
			Uri uri = Uri.parse(EnlaceBlog);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(intent);
		 	}
		});
  }

    public static float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
  
  
  

 
  public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_maps_show, menu);
      return true;
  }
  
  public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
      case R.id.action_device: 
      {

    	  Util.showAlert(getString(R.string.information),
      		      getString(R.string.menuDisabled)
          		, RouteMapActivity.this); 
    	  
      }
      break;
      case R.id.action_events:
      {

				Util.showAlert(getString(R.string.information),
          		getString(R.string.menuDisabled)
              		, RouteMapActivity.this); 
    	  	}
      break;
      case R.id.action_settings:
      {

    	  	Util.showAlert(getString(R.string.information),
    	  			getString(R.string.menuDisabled)
    	            , RouteMapActivity.this); 

      }
      break;
      
	  }
	  return true;
  }
  
  public void addButtonListener() {
	ibtnDevice = (ImageButton) findViewById(R.id.ibtn_device);
	

	ibtnDevice.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           String userPrf = RouteMapActivity.this.userPrf;
           String passwordPrf = RouteMapActivity.this.passwordPrf;
           if (responseWS == 1) {
             setUpMapIfNeeded();
           } else {
               setUpMapIfNeeded();

           }
         }
    });
 }
}
