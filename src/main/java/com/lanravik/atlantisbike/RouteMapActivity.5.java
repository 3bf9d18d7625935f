package com.lanravik.atlantisbike;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Map screen for the user's device. Which setup runs is chosen by the device type returned by
 * ListDevices: PROMO, OPENAPP or the regular tracker path, with CONCOX as a variant of the regular
 * path.
 */
public class RouteMapActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LoadImageTask.Listener{

	private boolean queryCommMethod;

	List<DevSettings> listDevSet;
	Boolean NoPos;

	boolean oberta;
	Device devshare;
	boolean Zona;

	private Boolean checkShowInMapSecurityZone;

	boolean primeraV;

    boolean one;

	int odom;
	LatLng MAPAACTUAL;

	Device dev;

	private GoogleMap mMap;
	CommMethod comM;
	private ProgressBar spinner;
	LatLng ATLANTISITBIKE;
	Location mCurrentLocation;
	WebService wS;
	boolean promocion;
	String userPrf, passwordPrf;
	int responseWS;
	int responseChange;
	int responseConfig;

	/**
	 * Callers must pass at least two parameters, the user and the password, because both are read
	 * even before the action is checked. URL is only built for "ListDevices"; matches() compares
	 * the whole string as a regex.
	 */
	public void invokeWS(final String action, String... parametres) {

		Log.i("INFO", "dins invokeWS"+parametres[0]+parametres[1]);

		String URL = null;

		AsyncHttpClient client= new AsyncHttpClient();

		if (action.matches("ListDevices")  ) {
			URL = wS.createListDevicesURL(parametres[0],parametres[1], action);
			Log.i("INFO", "url:" + URL);
		}

		client.get(URL, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {

				AlertDialog.Builder bld = new AlertDialog.Builder(RouteMapActivity.this);

				bld.setTitle(R.string.Error);

				if(GlobalVars.getPROMO() || GlobalVars.getOPENAPP())
				{
				bld.setMessage(wS.getErrorMessage(responseWS));
				}

				bld.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				bld.create();
				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:" + statusCode +" s:"+ responseString);

				// Fall back to the device stored locally
				UsersSQLiteHelper usdbh = new  UsersSQLiteHelper(RouteMapActivity.this,"DBUsers", null, 1);
				SQLiteDatabase db = usdbh.getWritableDatabase();
				dev=null;

				if (db != null) {

					dev = usdbh.ReturnDevice(db, userPrf);

					if(dev!=null)
					{

				// Only the regular tracker path is rebuilt offline. If the promo or open-app flag
				// is still set from an earlier run, nothing on the map is set up here.
				if(!GlobalVars.getPROMO() && !GlobalVars.getOPENAPP())
				{
					Log.i("INFO", "deviceName:" + dev.deviceName+" deviceTypeId:"+ dev.deviceTypeId+" imei:"+dev.imei+" lastPosAltitude:"+dev.lastPosAltitude+" lastPosGpsFix:"+dev.lastPosGpsFix+" lastPosGpsTime:"+dev.lastPosGpsTime+" lastPosHeading:"+dev.lastPosHeading+" lastPosLatitude:"+dev.lastPosLatitude+" lastPosLongitude:"+dev.lastPosLongitude+" lastPosSpeed:"+dev.lastPosSpeed+" msisdn:"+dev.msisdn);

					double lat1 = dev.getLastPosLatitude();
					double lon1 =  dev.getLastPosLongitude();
					LatLng campus1 = new LatLng(lat1, lon1);
					ATLANTISITBIKE = campus1;

					if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.CONCOX )
			        {
			        	GlobalVars.setConcox(true);
			        	queryCommMethod = false;
			        }
			        else
			        {
			        	GlobalVars.setConcox(false);
			        }
					// TipusConfig is emptied and refilled before ComprovaSettings reads setting
					// 10. Without the refill, the security-zone check would read an empty table.
					String del = "DELETE from TipusConfig";
					db.execSQL(del);
					usdbh.OmplirConfig(db);
					checkShowInMapSecurityZone =  retornaBool(usdbh.ComprovaSettings(db, "status_config",dev.imei, 10));
					setUpMapIfNeeded();
					setUpMapAdapter();
					setUpMap();
					setUpMapListener();

					// With NoPos set, the map zooms without a device position. Otherwise Zoom() is
					// used, and a FileNotFoundException from it is only logged.
					if(NoPos)
					{

				        ZoomNOPos();

					}
					else
					{

						try {
							Zoom();
						} catch (FileNotFoundException e) {
							Log.i("catch zoom5", e.toString());
							e.printStackTrace();
						}

					}

					spinner.setVisibility(View.GONE);

				}
				}

					else
					{
						Log.e("INFO", "onFailure");
						Log.e("INFO", "i:" + statusCode +" s:"+ responseString);
					}

				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,	String responseString) {
				primeraV = false;

				Log.i("INFO", "onSuccess");

				// A value of 1 means the device list was returned. Any other value skips all map
				// setup in this handler.
				responseWS = wS.getResponseListDevices(responseString);

				if (responseWS==1){
					dev = wS.getDevice(responseString);
					odom=dev.odom;
					savePreferences(userPrf+"currentDevice_odom", String.valueOf(dev.odom));
					GlobalVars.setdev(dev);

					Log.i("INFO", "deviceName:" + dev.deviceName+" deviceTypeId:"+ dev.deviceTypeId+" imei:"+dev.imei+" lastPosAltitude:"+dev.lastPosAltitude+" lastPosGpsFix:"+dev.lastPosGpsFix+" lastPosGpsTime:"+dev.lastPosGpsTime+" lastPosHeading:"+dev.lastPosHeading+" lastPosLatitude:"+dev.lastPosLatitude+" lastPosLongitude:"+dev.lastPosLongitude+" lastPosSpeed:"+dev.lastPosSpeed+" msisdn:"+dev.msisdn+"odom"+dev.odom);

				double lat1 = dev.getLastPosLatitude();
				double lon1 =  dev.getLastPosLongitude();
				LatLng campus1 = new LatLng(lat1, lon1);
				Log.i("LastPosition",lat1+" "+lon1);

				UsersSQLiteHelper usdbh = new UsersSQLiteHelper(RouteMapActivity.this,"DBUsers", null, 1);
				SQLiteDatabase db = usdbh.getWritableDatabase();

				devshare = dev;
				// The device is saved and then read back, so dev and comM below reflect the stored
				// row rather than the parsed response.
				usdbh.insertDevice(db, userPrf, dev.imei, dev.deviceName, dev.deviceTypeId, dev.lastPosAltitude, dev.lastPosGpsFix, dev.lastPosGpsTime, dev.lastPosHeading, dev.lastPosLatitude, dev.lastPosLongitude, dev.lastPosSpeed, dev.msisdn, dev.comType);

				dev=usdbh.ReturnDevice(db, userPrf);

				comM=usdbh.ReturnCommMethodOpts(db,dev.comType, dev.getDeviceTypeId());

                // checksoundshared() runs only once per activity, because one is cleared right
                // after the call.
                if(one)
                {

                        checksoundshared();

                	one=false;

                }

				    // The PROMO, OPENAPP and CONCOX flags are set so that at most one mode flag is
				    // true. Later code branches on them through GlobalVars.
				    if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.PROMO )
			        {
					spinner.setVisibility(View.VISIBLE);
					GlobalVars.setPROMO(true);
					GlobalVars.setOPENAPP(false);
					GlobalVars.setConcox(false);
					promocion = true;
					setUpMapIfNeeded();
					setUpMapAdapter();

					if(NoPos)
					{

				        ZoomNOPos();

					}
					else
					{

						try {
							Zoom();
						} catch (FileNotFoundException e) {
							Log.i("catch zoom5", e.toString());
							e.printStackTrace();
						}

					}

					spinner.setVisibility(View.GONE);

					final String language = Locale.getDefault().getLanguage();
					String[] parametres_data = {userPrf,passwordPrf,"1", language};
					invokeWSPROMO("GetPromo",parametres_data);
					setUpMapListener();

				}

				else if (ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.OPENAPP){

					// Open-app setup runs after a one-second delay
					CountDownTimer cont = new CountDownTimer(1000, 1000) {

						public void onTick(long millisUntilFinished) {

						}

						public void onFinish() {
							GlobalVars.setOPENAPP(true);
							GlobalVars.setPROMO(false);
							GlobalVars.setConcox(false);
							oberta=true;

							if(GlobalVars.routeNavigator || GlobalVars.raceNavigator)
							{
								// A location of exactly 0,0 is treated as no fix, and the device's
								// last position is used instead. The user's own position is used
								// only while route or race navigation is active.
								if ((mCurrentLocation != null) && (mCurrentLocation.getLatitude() != 0 || mCurrentLocation.getLongitude() != 0)) {
									LatLng ltlng1 = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
									ATLANTISITBIKE = ltlng1;
								}
								else {
									ATLANTISITBIKE = campus1;
								}

							}
							else
							{
								ATLANTISITBIKE = campus1;

							}

							Log.d("compartir open app", "compartir open app");

							String[] parametres_first = {userPrf,passwordPrf};

							invokeWSCompartir("GetSharedDevices",parametres_first);
							spinner.setVisibility(View.GONE);

						}
					};
					cont.start();
				}

				else
                {
                	GlobalVars.setOPENAPP(false);
					GlobalVars.setPROMO(false);

					if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.CONCOX )
			        {
			        	GlobalVars.setConcox(true);
			        	// CONCOX devices clear queryCommMethod, so the communication-method prompt
			        	// is never shown for them.
			        	queryCommMethod = false;
			        }
			        else
			        {
			        	GlobalVars.setConcox(false);
			        }

					if(GlobalVars.routeNavigator || GlobalVars.raceNavigator)
					{
						if ((mCurrentLocation != null) && (mCurrentLocation.getLatitude() != 0 || mCurrentLocation.getLongitude() != 0)) {

							LatLng ltlng1 = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
							ATLANTISITBIKE = ltlng1;

						}
						else {
							ATLANTISITBIKE = campus1;

						}

					}
					else
					{
						ATLANTISITBIKE = campus1;

					}

					{

    					  // 56 is the settings type requested and "1" is passed as the language.
    					  invokeConfigs("GetAppDevSettingByType", userPrf, passwordPrf, dev.imei, 56, "1");

					if((dev.comType == 2) || dev.comType == 3 ){

						// The prompt is offered at most once. queryCommMethod is cleared whether
						// or not the alert was shown, including when the user chose not to be
						// asked again.
						if(queryCommMethod)
						{

							if(!usdbh.ReturnChkNotAskAgainCommMethod(db, dev.comType))
							{
								ShowCommAlert();
							}
								queryCommMethod = false;
							}
						}
					}
				}
				}

			}
		});

	}

	/**
	 * Like invokeWS, this builds a URL only for its one known action, "GetAppDevSettingByType".
	 */
	public void invokeConfigs(final String action,String userPrf,String passwordPrf,String imei, int typeconfig, String lang) {

		Log.i("INFO", "dins invokeWS");

		String URL = null;

		AsyncHttpClient client= new AsyncHttpClient();

		if (action.matches("GetAppDevSettingByType")  ) {
			Log.i("INFO", "SI ES GetAppDevSettingByType");
			URL = wS.createDevByTypeURL(userPrf, passwordPrf, imei, lang, typeconfig, action);
		}

		client.get(URL, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {

				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:" + statusCode +" s:"+ responseString);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,	String responseString) {

				try{
				Log.i("INFO", "onSuccess");
				GlobalVars ap = (GlobalVars) getApplicationContext();
				responseConfig = wS.getResponseConfig(responseString);

				// A value of 1 means the settings list was returned. Map setup and the follow-up
				// requests happen only in this case.
				if (responseConfig==1){
					Log.i("INFO", "Resposta");
					listDevSet = wS.getListDevSettings(responseString);

					Zona = loadSavedSettings(dev.imei);
					UsersSQLiteHelper usdbh = new  UsersSQLiteHelper(RouteMapActivity.this,"DBUsers", null, 1);
					SQLiteDatabase db = usdbh.getWritableDatabase();

					String del = "DELETE from TipusConfig";
					db.execSQL(del);
					usdbh.OmplirConfig(db);
					checkShowInMapSecurityZone =  retornaBool(usdbh.ComprovaSettings(db, "status_config",dev.imei, 10));

					setUpMapIfNeeded();
					setUpMapAdapter();
					setUpMap();
					setUpMapListener();

					// The camera target is read after setUpMap() so MAPAACTUAL records where the
					// map ended up after setup.
					MAPAACTUAL = new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);

							 // These values are the arguments for GetNotices, which is only called
							 // for OPENAPP devices. Other device types request the shared devices
							 // instead.
							 String[] parametres_data = {userPrf,passwordPrf,dev.getImei(),String.valueOf(30),String.valueOf(false)};

						if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.OPENAPP)
						{
							invokeWSNotices("GetNotices",parametres_data);
						}
						else
						{
							String[] parametres_first = {userPrf,passwordPrf};
							invokeWSCompartir("GetSharedDevices",parametres_first);

						}

				}

				else{
							Log.i("INFOError ", "getListDevices incorrecte");
							Log.i("INFOError ", "responseWS:" + responseWS);
							wS.getErrorMessage(responseWS);
							spinner.setVisibility(View.GONE);

				}
			}catch(Exception ex){

			}
			}
		});

	}

	/**
	 * Sends arg1 as a UTF-8 JSON body with PUT. If building the entity throws, entity stays null
	 * and the request is still made.
	 */
	public void invokeWSGuardaOpen(final String action, JSONObject arg1) {

		StringEntity entity = null;
		try {
			entity = new StringEntity(arg1.toString(),"UTF-8");
		} catch (Exception e) {

			e.printStackTrace();
		}
		String URL = null;

		// URL is only set for "AddUserPosition".
		if (action.matches("AddUserPosition")  ) {
			Log.i("INFO", "SI ES AddUserPosition");
			URL = wS.createChangeVehicleProfileURL(action);
		}

		AsyncHttpClient client= new AsyncHttpClient();
		client.put(this, URL,entity,"application/json", new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				showAlert(R.string.Error, R.string.NoconexionIn);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.i("INFO", "onSuccess");

				responseChange = wS.getResponseLogin(responseString);

					// A value of 1 is success and needs no feedback. Any other code is shown to
					// the user as an error dialog.
					if( responseChange==1){

					}
					else{
						Log.i("INFOError", "responseLogin:" + responseChange);
						int messageID = wS.getErrorMessage(responseChange);
						AlertDialog.Builder builder = new AlertDialog.Builder(RouteMapActivity.this);

						builder.setTitle(R.string.Error);
						builder.setMessage(messageID);
						builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alDialog = builder.create();
						alDialog.show();
					}

			}
		});
	}

}
