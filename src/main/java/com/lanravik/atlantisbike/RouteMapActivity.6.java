package com.lanravik.atlantisbike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Map screen that frames the camera around a base point, the device's last known location,
 * friends' last positions and an optional security zone; also counts started activities in
 * GlobalVars so the app can tell when it returns from background.
 */
public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoadImageTask.Listener {
	/* Google Maps */
	private GoogleMap mMap;
	float ZoomSize;
	GoogleApiClient mGoogleApiClient;
	Location mCurrentLocation;
	Device dev;
	/* List */
	List<FriendLocation> listFriends;
	
	int casZ, refresh;
	
	SharedPreferences sharedpreferences;
	private SharedPreferences.Editor editor;
	
	private Boolean checkShowInMapSecurityZone;
	int refreshRouteZoom;
	
	boolean primeraV, oberta, promocion; 
	Boolean promoInfo;
	boolean Centrar; 
	
	/* Securiti Zone */
	boolean Zona;
	LatLng LatLongZona;
	String modeSecZone; // "3" salida y entrada, "2" salida, "1" entrada.
	String userPrf, passwordPrf;
	
	private ProgressBar spinner; 
	private CheckBox cEntrada, cSalida;
	
	LatLng ATLANTISITBIKE;
	LatLng ATLANTISITBIKE2;

	/**
	 * Picks one camera move per call depending on navigator mode, whether Comprova() returns true,
	 * whether a last location is known and whether the network is up. Returns silently when
	 * neither location permission is granted, because getLastLocation and setMyLocationEnabled
	 * need one of them.
	 */
	public void Zoom() throws FileNotFoundException {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		
		if(GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
			/* Modo navegador de ruta o carrera */
			/* **************************************************************************************************** */
    		if(refreshRouteZoom < 1) {
     			// In route or race navigation the camera is handed to zoomRoute() only while
     			// refreshRouteZoom is below 1; otherwise this method leaves the camera alone.
     			zoomRoute();	
     		}
    		/* **************************************************************************************************** */
		} else{
			/* Modo normal */
			/* **************************************************************************************************** */
		 	if(refresh == 1) {
		 		casZ++;
	     		boolean ret = Comprova();
				if(!ret) {
					if(mCurrentLocation == null) {
						mMap.setMyLocationEnabled(false);
						/* Zoom general total */
						if(promocion || oberta) {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
							Log.i("Zoom()", "move2.1");
						} else {
							Builder builder = new LatLngBounds.Builder();
	            			builder.include(ATLANTISITBIKE);
	            			if(listFriends != null && listFriends.size() > 0) {
		            			for(int i=0;i<listFriends.size();i++) {
		            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		            			}
	            			}
	            			
	            			// LatLongZona is read only when both checkShowInMapSecurityZone and
	            			// Zona are true, so it may stay null while either is false.
	            			if(checkShowInMapSecurityZone && Zona) {
	            				builder.include(LatLongZona);
	            				drawZone();
	            				
	            				LatLngBounds bounds = builder.build();
	            				// When the zone centre is exactly the base point and there are no
	            				// friends, the bounds hold a single point, so a fixed zoom of 15
	            				// is used instead of a bounds fit.
	            				if( ATLANTISITBIKE.longitude == LatLongZona.longitude && ATLANTISITBIKE.latitude == LatLongZona.latitude) {
									if(listFriends == null || listFriends.size() == 0) {
		    		        			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
										Log.i("Zoom()", "move0");
		    		        		}else {
										// 210 is the padding in pixels kept between the bounds and
										// the map edges.
										mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
										Log.i("Zoom()", "move1");
									}
	            				}else {
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
									Log.i("Zoom()", "move1");
								}
	            			} else {
    		            		LatLngBounds bounds = builder.build();
								// With no friends and no zone the bounds hold only the base point;
								// a fixed zoom of 15 gives a usable view.
								if(listFriends == null || listFriends.size() == 0) {
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom()", "move1.5");
								} else {
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
									Log.i("Zoom()", "move2");
								}
	            			}
						}
	            	}else{
	            		if (isOnline()) {
							try {
								mMap.setMyLocationEnabled(true);
								
								double longitude = mCurrentLocation.getLongitude();
								double latitude = mCurrentLocation.getLatitude();
	    	        	        
								if(promocion || oberta) {
									// In promotion or open mode the base point is replaced by the
									// current location, so later calls centre on the last fix
									// rather than the original point.
									ATLANTISITBIKE = new LatLng(latitude, longitude);
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom()", "move4");
								}else{
									// ATLANTISITBIKE2 keeps the device fix separately, so the
									// bounds cover both the base point and the device.
									ATLANTISITBIKE2 = new LatLng(latitude, longitude);
									Builder builder = new LatLngBounds.Builder();
		 	            			builder.include(ATLANTISITBIKE);
		 	            			builder.include(ATLANTISITBIKE2);
		 	            			
		 	            			if(listFriends != null && listFriends.size() > 0) {
		 		            			for(int i=0;i<listFriends.size();i++) {
		 		            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		 		            			}
		 	            			}
		 	            			if(checkShowInMapSecurityZone && Zona) {
		 	            				builder.include(LatLongZona);
		 	            				drawZone();
		 	            			}
		
		    		            	LatLngBounds bounds = builder.build();
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
		    	        			Log.i("Zoom()", "move3");
		            			}
							} catch(Exception e) {
								if(!promocion && !oberta) {
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom()", "move5");
								}
							}
	            		} else { 
	            			mMap.setMyLocationEnabled(false);
	            		}
					}
				} else {
					// When Comprova() returns true the camera is normally left where the user put
					// it; it is recentred only once, when Centrar is set, and Centrar is cleared
					// straight after.
					if(mCurrentLocation == null) {
						mMap.setMyLocationEnabled(false);
	
		    			if(promocion || oberta) {
		    				Log.i("Zoom()", "move6.2");
		    			} else {
		    				if(checkShowInMapSecurityZone && Zona) {
			            		drawZone();
			            	}
		    					
			            	if(Centrar) {
			            		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE,15f));
			            		Log.i("Zoom()", "move6");
			            		Centrar = false;
			            	} else {
		            			Log.i("Zoom()", "move6.1");
			            	}			            			
		    			}
					}else if (isOnline()) {
							try {
								mMap.setMyLocationEnabled(true);
							
								double longitude = mCurrentLocation.getLongitude();
								double latitude = mCurrentLocation.getLatitude();
								
								if(promocion || oberta) {
									Log.i("Zoom()", "move7");
								}else {
									ATLANTISITBIKE2 = new LatLng(latitude, longitude);
			    					if(checkShowInMapSecurityZone && Zona) {
			            				drawZone();
			            			}
		    	        	        Log.i("Zoom()", "move6.9");
								}
							} catch (Exception e) {}
	        			} else {
        					mMap.setMyLocationEnabled(false);
	        			}
				}
	 		} else {
	 			// First pass: refresh goes from 0 to 1, so this full initial framing runs once per
	 			// activity instance.
	 			refresh += 1;
	     		if(mCurrentLocation == null) {
	 				mMap.setMyLocationEnabled(false);
	 				// Zoom general total 
	 				if(promocion || oberta) {
	 					Builder builder = new LatLngBounds.Builder();
    	            	builder.include(ATLANTISITBIKE);
    	            	// Here the bounds are built only when friends exist; with none, a fixed
    	            	// zoom of 15 avoids fitting a single point.
    	            	if(listFriends != null && listFriends.size() > 0) {
	        				for(int i=0;i<listFriends.size();i++) {
	            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
	            			}
	            			LatLngBounds bounds = builder.build();
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
								Log.i("Zoom() ", "move8.8");
        				}else {
        					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
        					Log.i("Zoom() ", "move8.9");
        				}
	 				}else {
	 					// Zoom general total
	 					Builder builder = new LatLngBounds.Builder();
    	            	builder.include(ATLANTISITBIKE);
	 					if(listFriends != null && listFriends.size() > 0) {
	 						for(int i=0;i<listFriends.size();i++) {
	            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
	            			}
	 					}
            			if(checkShowInMapSecurityZone && Zona) {
            				builder.include(LatLongZona);
            				drawZone();
            				
            				LatLngBounds bounds = builder.build();
            				if( ATLANTISITBIKE.longitude == LatLongZona.longitude && ATLANTISITBIKE.latitude == LatLongZona.latitude) {
								if(listFriends == null || listFriends.size() == 0) {
	    		        			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom() ", "move8");
	    		        		}else {
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
									Log.i("Zoom() ", "move8.5");
								}
            				}else {
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
								Log.i("Zoom() ", "move8.5");
							}
            			} else {
		            		LatLngBounds bounds = builder.build();
	    	        		if(listFriends == null || listFriends.size() == 0) {
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
								Log.i("Zoom() ", "move8.6");
	    		        	}else {
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
								Log.i("Zoom() ", "move8.7");
							}
            			} 
	 				}
	 			}else if (isOnline()) {
						mMap.setMyLocationEnabled(true);
						double longitude = mCurrentLocation.getLongitude();
						double latitude = mCurrentLocation.getLatitude();
	        	        
        			if(promocion || oberta) {
	        			Builder builder = new LatLngBounds.Builder();
	        			// The assignment inside include() also moves the stored base point to the
	        			// current fix.
	        			builder.include(ATLANTISITBIKE= new LatLng(latitude, longitude));
	        			if(listFriends != null && listFriends.size() > 0) {
		        			for(int i=0;i<listFriends.size();i++) {
		        				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		        			}
		        			LatLngBounds bounds = builder.build();
		        			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
		        			Log.i("Zoom() ", "move9.9");
	        			}else {
	        				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
	        				Log.i("Zoom() ", "move10");
	        			}
	        		}else{
			        	ATLANTISITBIKE2 = new LatLng(latitude, longitude);
					
						Builder builder = new LatLngBounds.Builder();
	 	            	builder.include(ATLANTISITBIKE);
	 	            	builder.include(ATLANTISITBIKE2);
		 			    	
		 	            if(checkShowInMapSecurityZone && Zona) {
		            		builder.include(LatLongZona);
		            		drawZone();
		            	}
		 	            if(listFriends != null && listFriends.size() > 0) {
		            		for(int i=0;i<listFriends.size();i++) {
		            			builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		            		}
		            	}
		            	LatLngBounds bounds = builder.build();
	        			
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
	        			Log.i("Zoom() ", "move9");
	        		}
				} else {
					// Offline with a known location: fine location is requested again with request
					// code 112, and the camera still falls back to the base point.
					if (ContextCompat.checkSelfPermission(RouteMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(RouteMapActivity.this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						112);
				
					}
					mMap.setMyLocationEnabled(false);
	
	        		if(promocion || oberta) {
	        			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE,15f));
	        		} else {
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE,15f));
						Log.i("Zoom() ", "move12");
	        		}
	        	}
	 		}
	 		// Stores the zoom level after this call's camera move so other code can read it.
	 		ZoomSize = mMap.getCameraPosition().zoom;
		}
	}
	
	/**
	 * Treats both connected and connecting networks as online; no active network counts as
	 * offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	public void savePreferences(String key, String value){
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key, value);
		// commit() writes synchronously and returns only after the preferences are stored.
		editor.commit();
	}
	
	public void showAlert(int Title, int Msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	builder.setTitle(Title);
	   	builder.setMessage(Msg);
	   	builder.setCancelable(false);
	   	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.cancel();
	           }
	       });
	
	   	AlertDialog alert11 = builder.create();
	   	alert11.show();
	}

	/**
	 * A count of 0 when restarting means no activity in the app was started, so the app is coming
	 * back from the background.
	 */
	@Override protected void onRestart()
	{
		Log.i("INFO","onRestart RouteMapActivity");
		super.onRestart();
		if(GlobalVars.getActivities() == 0) {
			Log.i("INFO","BACK FROM BACKGROUND");    		
		}    	
	}
	
	@Override protected void onStop()
	{
		Log.i("INFO","onStop RouteMapActivity");
		super.onStop();
		// Balances the increment in onStart; GlobalVars keeps the number of started activities
		// across the app.
		GlobalVars.setActivities(GlobalVars.getActivities()-1);
		Log.i("INFO","act="+GlobalVars.getActivities());
		try {
			// Disconnect failures are ignored, so stopping the activity can never fail here.
			mGoogleApiClient.disconnect();
		}catch(Exception e){};		
	}

	@Override protected void onStart(){
		Log.i("INFO","onStart RouteMapActivity");
		super.onStart();
		GlobalVars.setActivities(GlobalVars.getActivities()+1);
		Log.i("INFO","act="+GlobalVars.getActivities());
		try{
			mGoogleApiClient.connect();
		} catch (Exception e){}
	}

    /**
     * On the first load, or when the app is not marked open, the map is cleared and devices are
     * reloaded through ListDevices. Otherwise, after a 1 second delay, the last fix is sent with
     * CreaJson (when known) and shared devices are fetched.
     */
    public void refreshMap() {
		Log.i("INFO", "in refreshMap");
		spinner.setVisibility(View.VISIBLE);
		if (primeraV) {
			String[] args = new String[] {userPrf,passwordPrf};
			// Obtenemos y rellenamos los datos con la información adquirida
			// por el servicio web.
			clearMap();
			try {
				invokeWS("ListDevices", args);
			} catch (Exception e) {
			}
		} else {
			if (GlobalVars.getOPENAPP()) {
				// A 1000 ms timer with a 1000 ms interval: onTick does nothing and onFinish runs
				// once.
				final CountDownTimer waitFinish = new CountDownTimer(1000, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
                        if(mCurrentLocation != null) {
							CreaJson(mCurrentLocation);
						}
						String[] args = new String[] {userPrf,passwordPrf};
						// Obtenemos y rellenamos los datos con la información
						// adquirida
						// por el servicio web.
						invokeWSCompartir("GetSharedDevices", args);
					}
				};
				waitFinish.start();
			} else {
				String[] args = new String[] {userPrf,passwordPrf};
				// Obtenemos y rellenamos los datos con la información adquirida
				// por el servicio web.
				clearMap();
				try {
					invokeWS("ListDevices", args);
				} catch (Exception e) {
				}
			}
		}
		
	}

	public void ShowCommAlert() {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	LayoutInflater inflater = LayoutInflater.from(RouteMapActivity.this);
	   	final View dialoglayout = inflater.inflate(R.layout.checkbox, null);
	   	builder.setTitle(R.string.alertDialog);
	   	builder.setMessage(R.string.commAlert);
	   	builder.setPositiveButton(R.string.okButton,new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id){
				   // Tapping OK stores "don't ask again" for the communication type of dev, so the
				   // alert is suppressed for that type.
				   UsersSQLiteHelper usdbh = new UsersSQLiteHelper(RouteMapActivity.this, "DBUsers", null, 1);
				   SQLiteDatabase db = usdbh.getWritableDatabase();
				   if (db != null){
					   usdbh.UpdateChkNotAskAgainCommMethod(db, dev.comType, true);
				   }
			   }
		   });
	   	builder.show();
	}

    public void ShowPROMO() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialoglayout = this.getLayoutInflater().inflate(R.layout.template_info_promo, null);
        Button btLink = (Button) dialoglayout.findViewById(R.id.btnLink);

        builder.setTitle(R.string.alertDialog);
        btLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.bikepromo.example/promo/participa/");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                promoInfo = true;
                // The choice is kept per user: the preference key is userPrf with "promoInfo"
                // appended.
                editor.putBoolean(userPrf+"promoInfo", true);
                editor.commit();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                promoInfo = false;
                editor.putBoolean(userPrf+"promoInfo", false);
                editor.commit();
            }
        });
        builder.setView(dialoglayout);
        builder.create().show();
    }

	/**
	 * Returns true only for the exact lowercase string "true"; any other text gives false, and a
	 * null text throws.
	 */
	public Boolean retornaBool(String text) {
		Boolean ret = false;
    	if (text.equals("true")) {
    		ret = true;
    	} else {
    		ret = false;
    	}
		return ret;
	}
	
	/**
	 * Builds the numeric security zone mode: "3" for both exit and entry, "2" for exit only, "1"
	 * for entry only. If neither box is checked it shows an error and returns false, leaving
	 * modeSecZone unchanged.
	 */
	public boolean ReturnModeSec() {
		boolean ret = true;
		if (cSalida.isChecked() && cEntrada.isChecked()) {
			modeSecZone = "3";
		} else if (cSalida.isChecked()) {
			modeSecZone = "2";
		} else if (cEntrada.isChecked()) {
			modeSecZone = "1";
		} else {
			AlertDialog.Builder builderE = new AlertDialog.Builder(RouteMapActivity.this);
			builderE.setTitle(R.string.Error);
			builderE.setMessage(R.string.TipoAvisoVacio);
			builderE.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
               		dialog.cancel();
	            }
	        });
	
			ret = false;
			AlertDialog alertE = builderE.create();
			alertE.show();
		}	
		return ret;
	}

	/**
	 * Same checks as ReturnModeSec but with text values: an empty string for both, "OUT" for exit,
	 * "IN" for entry; returns false with an error dialog when neither box is checked.
	 */
	public boolean ReturnModeSecCon() {
		boolean ret = true;
		if (cSalida.isChecked() && cEntrada.isChecked()) {
			modeSecZone = "";
		} else if (cSalida.isChecked()) {
			modeSecZone = "OUT";
		} else if (cEntrada.isChecked()) {
			modeSecZone = "IN";
		} else {
			AlertDialog.Builder builderE = new AlertDialog.Builder(RouteMapActivity.this);
		    builderE.setTitle(R.string.Error);
		    builderE.setMessage(R.string.TipoAvisoVacio);
		    builderE.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		        }
		    });
		            
		    ret = false;
		    AlertDialog alertE = builderE.create();
		    alertE.show();
		}	
		return ret;
	}	
	
	
}
