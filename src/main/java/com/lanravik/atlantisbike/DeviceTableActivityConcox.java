/*
 * Screen for configuring a tracker's alerts and outputs. Each setting is turned into a protocol
 * command and sent through Missatgeria. On create it checks connectivity and asks the web service
 * for the user's device. A good reply loads the device and its CommMethod options from the local
 * SQLite database, then fetches the device settings and copies them into the switches, fields,
 * seek bar and spinner in loadSavedSettings. Each send button first stores its command and
 * parameters in the fields msgt, issOnt, textt, isOnt and Jsont. onActivityResult reads them back
 * when the SMS activity returns, so they describe only the latest send.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTableActivityConcox extends AppCompatActivity
{
	//classe que contè els valors subscepitbles de ser configurats per SMS
	CommMethod		comM;

	private Button 	btnSendDigitalOutput;
	private Button 	btnSendEmergencyTrack;
	private Button	btnSendSabotage,btnSendInternal,btnSendDesMov,btnSendLectura;
	private CheckBox	checkShowInMapSecurityZone;
	private Button  btnSendUnathorizedMovement,btnSendVelocity,btnSendLowBattery, btnSendAlarm, btnSendExtraAlerts,
			        btnSendSecurityZone;
	private Spinner sRadio;
	/**
	 * Stays null until a web service or local database load succeeds; every button handler checks
	 * it and shows error100 while it is null.
	 */
	private Device dev;
	private String userPrf, passwordPrf;
	private TextView txtDigitalOutput, txtDigitalInput;
	private Boolean showInMapSecurityZoneBD  = false;
	private WebService wS = new WebService();
	private int responseWS = 0;
	int responseChange = 0,responseConfig = 0;
	android.widget.ImageView txtTitol;
	/**
	 * 0 means the speed field holds km/h and 1 means mph; only TornaKilometres sets it to 1, when
	 * the locale is imperial.
	 */
	private int Metric = 0;
	/**
	 * Sensitivity sent in the movement commands, from "1" to "5"; the seek bar listener in
	 * Sensibilitat and case 11 of loadSavedSettings both overwrite it.
	 */
	private String Sensi = "1",Sensi2 = "0", Sensi3 = "0";
	private String modeSecZone = "", lonSecZone = "", latSecZone = "", radSecZone = "";
	List<DevSettings> listDevSet;
	Button btnClicked = null;
	/**
	 * Radii in metres; a spinner position is used as an index here, so the spinner's entries must
	 * stay in this order even when feet are shown.
	 */
	private String [] RadisD = {"100", "200", "400", "800","1000"};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The helper below is opened with the name "DBUsers", and the same name is reused
		// everywhere else in this class.
		setContentView(R.layout.activity_device_table_concox);

		//obtenim dades usuari
		userPrf = GlobalVars.getUserDB();
		passwordPrf = GlobalVars.getPassDB();

		txtDigitalOutput = (TextView) findViewById(R.id.txtDigitalOutput);

		// invokeWS reads params[0] as the user and params[1] as the password.
		String[] data = {userPrf, passwordPrf};
		if(isOnline())
		{
			//obtenim dades del VEHICLE
			invokeWS("ListDevices", data);
			EditText et= (EditText)findViewById(R.id.edtMax);
			et.addTextChangedListener(new EditDecimal(et,1));
			// Getting a writable database through the SQLiteOpenHelper subclass makes it create or
			// upgrade the schema. This happens before the asynchronous callbacks query it.
			UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this,"DBUsers", null, 1);
			SQLiteDatabase db = usdbh.getWritableDatabase();
			db.close();
		}
		else
		{
			showAlert(R.string.Error, R.string.NoconexionIn);
			// Runs before the button fields below are assigned, which is why Deshabilitar looks
			// the buttons up again itself. Listeners are still attached later, but the buttons
			// stay disabled.
			Deshabilitar();
		}

		sRadio = (Spinner) findViewById(R.id.spinnerDes);
		Sensibilitat();
		
		btnSendDigitalOutput = (Button) findViewById(R.id.btnSendDigitalOutput);
		btnSendDigitalOutput.setOnClickListener(new View.OnClickListener()
		{
			//implementem la comanda
			@Override
			public void onClick(View v)
			{
				if(dev!=null)
				{
					Switch swithCDigitalOutput = ( android.widget.Switch) findViewById(R.id.swiDigitalOutput);
					Boolean swiD = swithCDigitalOutput.isChecked();

					// ATLProtocol returns the literal "UNSUPPORTED" when the device type has no
					// such command; every handler checks for that string before sending.
					String do1Cmd = ATLProtocol.getDigitalOutput1SetCommand(dev.deviceTypeId, swiD);
					if(!do1Cmd.equals("UNSUPPORTED"))
					{
						if(isOnline())
						{
							// These fields are stored before the send so that onActivityResult can
							// report this command to the web service once the SMS activity
							// returns.
							msgt = do1Cmd;
							issOnt = tornaBool(swiD);
							textt = txtDigitalOutput.getText().toString();
							isOnt = swiD;
							Jsont = 1;
							//enviem la comanda
							if ( Missatgeria.Missatge(comM,do1Cmd, 2, dev.msisdn,DeviceTableActivityConcox.this,userPrf, passwordPrf,dev.imei,tornaBool(swiD),txtDigitalOutput.getText().toString(),swiD, 1)  == 2 )
								showAlert(R.string.Error, R.string.NoconexionSet);
						}
						else
							showAlert(R.string.Error, R.string.Noconexion);
					}
					else
						showAlert(R.string.Error, R.string.error100);
				}
				else
					showAlert(R.string.Error, R.string.error100);
			}
		});


		btnSendLectura = (Button)findViewById(R.id.btnSendLectura);
		btnSendLectura.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(dev!=null)
				{
					Switch sw48 = (Switch) findViewById(R.id.swiLectura);

					//definim el valor del switch
					Boolean sw = sw48.isChecked();

					//obtenim la comanda
					String mshCmd = ATLProtocol.getMotionStatusCommand(dev.deviceTypeId, sw);
					if(!mshCmd.equals("UNSUPPORTED"))
					{
						if(isOnline())
						{
							msgt = mshCmd;
							issOnt = tornaBool(sw);
							textt = "";
							isOnt = sw;
							Jsont = 22;

							//enviem la comanda
							if ( Missatgeria.Missatge(comM, mshCmd, 22, dev.msisdn,DeviceTableActivityConcox.this,userPrf, passwordPrf,dev.imei,tornaBool(sw),"",sw, 22)  == 2 )
								showAlert(R.string.Error, R.string.NoconexionSet);
						}
						else
							showAlert(R.string.Error, R.string.Noconexion);
					}
					else
						showAlert(R.string.Error, R.string.error100);
				}
				else
					showAlert(R.string.Error, R.string.error100);
			}
		});


		btnSendUnathorizedMovement = (Button) findViewById(R.id.btnSendUnathorizedMovement);
		btnSendUnathorizedMovement.setOnClickListener(new View.OnClickListener()
		{
			//implementem la comanda
			@Override
			public void onClick(View v)
			{
				if(dev!=null) {
					Switch swithCUnathorizedMovement = (android.widget.Switch) findViewById(R.id.swiMoviment);
					Boolean swiA = swithCUnathorizedMovement.isChecked();

					String umoCmd = ATLProtocol.getUnauthorizedMovementSetCommand(dev.deviceTypeId, swiA, "", true, Sensi);
					if (!umoCmd.equals("UNSUPPORTED")) {
						// Setting string for the movement alert; with Sensi "3" it becomes
						// "0/0/3/0".
						String param = "0/0/" + Sensi + "/0";
						if (isOnline()) {
							msgt = umoCmd;
							issOnt = tornaBool(swiA);
							textt = param;
							isOnt = swiA;
							Jsont = 12;
							//enviem la comanda
							if (Missatgeria.Missatge(comM, umoCmd, 3, dev.msisdn, DeviceTableActivityConcox.this, userPrf, passwordPrf, dev.imei, tornaBool(swiA), param, swiA, 12) == 2)
								showAlert(R.string.Error, R.string.NoconexionSet);
						} else
							showAlert(R.string.Error, R.string.Noconexion);
					}

					// A second, sensitivity-only command is sent after the movement command with
					// the same codes 3 and 12. It overwrites msgt and the other stored fields, so
					// onActivityResult sees this one.
					umoCmd = ATLProtocol.getSensibilitySetCommandCONCOX(dev.deviceTypeId, swiA, Sensi);
					if (!umoCmd.equals("UNSUPPORTED")) {
						String param = "0/0/" + Sensi + "/0";
						if (isOnline()) {
							msgt = umoCmd;
							issOnt = tornaBool(swiA);
							textt = param;
							isOnt = swiA;
							Jsont = 12;
							//enviem la comanda
							if (Missatgeria.Missatge(comM, umoCmd, 3, dev.msisdn, DeviceTableActivityConcox.this, userPrf, passwordPrf, dev.imei, tornaBool(swiA), param, swiA, 12) == 2)
								showAlert(R.string.Error, R.string.NoconexionSet);
						} else
							showAlert(R.string.Error, R.string.Noconexion);
					}
				}
				else
					showAlert(R.string.Error, R.string.error100);

				if(dev!=null)
				{
					Switch swithCUnathorizedMovement = ( android.widget.Switch) findViewById(R.id.swiMoviment);
					Boolean swiA = swithCUnathorizedMovement.isChecked();
				}
			}
		});

		btnSendVelocity = (Button) findViewById(R.id.btnSendVelocity);
		btnSendVelocity.setOnClickListener(new View.OnClickListener()
		{
			//implementem la comanda
			@Override
			public void onClick(View v)
			{
				if(dev!=null)
				{
					Switch swithCVelocity = ( android.widget.Switch) findViewById(R.id.swiVelocity);
					Boolean  swiV = swithCVelocity.isChecked();

					EditText edkmh= (EditText)findViewById(R.id.edtKmh);
					if(!edkmh.getText().toString().equals("")) {
						double velocity = 0;
						velocity = Double.parseDouble(edkmh.getText().toString());
						// In mph mode the entry is converted to km/h before the range check: 50
						// mph × 1.6093 = 80.465, then truncated to 80 below.
						if (Metric == 1) {
							double convert = 1.6093;
							velocity = velocity * convert;
						}
						// The mph bounds 32..253 km/h correspond to about 20..157 mph, the same
						// clamp TornaKilometres applies when showing a stored speed.
						if ((velocity >=30 && velocity <=400 && Metric==0)||(velocity >=32 && velocity <=253 && Metric==1))
						{

							int kmh = (int) velocity;
							String velCMD =  ATLProtocol.getVelocityAlertCommand(dev.deviceTypeId, swiV, String.valueOf(kmh));
							if(!velCMD.equals("UNSUPPORTED"))
							{
								String param = String.valueOf(kmh);
								if(isOnline())
								{
									msgt = velCMD;
									issOnt = tornaBool(swiV);
									textt = param;
									isOnt = swiV;
									Jsont = 3;
									//enviem la comanda
									if(Missatgeria.Missatge(comM, velCMD, 4, dev.msisdn,DeviceTableActivityConcox.this,userPrf, passwordPrf,dev.imei,tornaBool(swiV),param,swiV,3) == 2)
										showAlert(R.string.Error, R.string.NoconexionSet);
								}
								else
									showAlert(R.string.Error, R.string.Noconexion);
							}
							else
								showAlert(R.string.Error, R.string.error100);
						}
						else {
							if (Metric == 0)
								showAlert(R.string.Error, R.string.kMhRangeConcox);
							else
								showAlert(R.string.Error, R.string.MphRangeConcox);
						}
					}
					else {
						if (Metric == 0)
							showAlert(R.string.Error, R.string.kMhRangeConcox);
						else
							showAlert(R.string.Error, R.string.MphRangeConcox);
					}
				}
				else
					showAlert(R.string.Error, R.string.error100);
			}
		});

		btnSendLowBattery = (Button) findViewById(R.id.btnSendLowBattery);
		btnSendLowBattery.setOnClickListener(new View.OnClickListener()
		{
			//implementem la comanda
			@Override
			public void onClick(View v)
			{
				if(dev!=null)
				{
					Switch swithCLowBattery = ( android.widget.Switch) findViewById(R.id.swiLowBattery);
					Boolean  swiBA = swithCLowBattery.isChecked();

					EditText edtVlow= (EditText)findViewById(R.id.edtMax);
					// A lone "." is rejected here because Double.parseDouble would throw on it.
					if((!edtVlow.getText().toString().equals(""))&&(!edtVlow.getText().toString().equals("."))) {
						double vol = Double.parseDouble(edtVlow.getText().toString());
						if ((vol >= 9) && (vol <= 30)) {

							// Drops the decimal point by joining the integer and fraction digits
							// of Double.toString. For example, 12.5 gives vlow "125" and 13.5
							// gives vhigh "135", while 12 gives "12.0" and so "120". Values from 9
							// to 30 always print with one point, so both nextElement calls find a
							// token.
							StringTokenizer token = new StringTokenizer(String.valueOf(vol), ".");
							String vlow = token.nextElement().toString()+token.nextElement().toString();
							StringTokenizer token1 = new StringTokenizer(String.valueOf(vol+1), ".");
							String vhigh = token1.nextElement().toString()+token1.nextElement().toString();

							String vBatCMD =  ATLProtocol.getLowVehicleBatteryCommand(dev.deviceTypeId, swiBA, vhigh, vlow);
							if(!vBatCMD.equals("UNSUPPORTED"))
							{
								String param = String.valueOf(vol);
								if(isOnline())
								{
									msgt = vBatCMD;
									issOnt = tornaBool(swiBA);
									textt = param;
									isOnt = swiBA;
									Jsont = 13;
									//enviem la comanda
									if ( Missatgeria.Missatge(comM,vBatCMD, 5, dev.msisdn,DeviceTableActivityConcox.this,userPrf, passwordPrf,dev.imei,tornaBool(swiBA),param,swiBA,13)  == 2 )
										showAlert(R.string.Error, R.string.NoconexionSet);
								}
								else
									showAlert(R.string.Error, R.string.Noconexion);
							}
							else
								showAlert(R.string.Error, R.string.error100);
						}
						else
							showAlert(R.string.Error, R.string.voltageRange);
					}
					else
						showAlert(R.string.Error, R.string.voltageRange);
				}
				else
					showAlert(R.string.Error, R.string.error100);
			}
		});

		btnSendSabotage = (Button) findViewById(R.id.btnSendExtraAlerts);
		btnSendSabotage.setOnClickListener(new View.OnClickListener()
		{
			//implementem la comanda
			@Override
			public void onClick(View v)
			{
				if(dev!=null) {
					Switch swithCSabotage = (android.widget.Switch) findViewById(R.id.swiBatterySabotage);
					Boolean swiSa = swithCSabotage.isChecked();
					String btCmd = ATLProtocol.getSabotageBatCommandConcox(dev.deviceTypeId, swiSa);
					if (!btCmd.equals("UNSUPPORTED")) {
						if (isOnline()) {
							//enviem la comanda
							msgt = btCmd;
							issOnt = tornaBool(swiSa);
							textt = " ";
							isOnt = swiSa;
							Jsont = 14;
							if (Missatgeria.Missatge(comM, btCmd, 14, dev.msisdn, DeviceTableActivityConcox.this, userPrf, passwordPrf, dev.imei, tornaBool(swiSa), " ", swiSa, 14) == 2)
								showAlert(R.string.Error, R.string.NoconexionSet);
						} else
							showAlert(R.string.Error, R.string.Noconexion);
					} else
						showAlert(R.string.Error, R.string.error100);
				}
				else
					showAlert(R.string.Error, R.string.error100);
			}
		});


		btnSendInternal = (Button) findViewById(R.id.btnSendLowInternal);
		btnSendInternal.setOnClickListener(new View.OnClickListener()
		{
			//implementem la comanda
			@Override
			public void onClick(View v)
			{
				if(dev!=null) {
					Switch swithCInternal = (android.widget.Switch) findViewById(R.id.swiLowInternalBattery);
					Boolean swiSa = swithCInternal.isChecked();
					String btCmd = ATLProtocol.getLowInternalCommandConcox(dev.deviceTypeId, swiSa);
					if (!btCmd.equals("UNSUPPORTED")) {
						if (isOnline()) {
							//enviem la comanda
							msgt = btCmd;
							issOnt = tornaBool(swiSa);
							textt = " ";
							isOnt = swiSa;
							Jsont = 15;
							if (Missatgeria.Missatge(comM, btCmd, 15, dev.msisdn, DeviceTableActivityConcox.this, userPrf, passwordPrf, dev.imei, tornaBool(swiSa), " ", swiSa, 15) == 2)
								showAlert(R.string.Error, R.string.NoconexionSet);
						} else
							showAlert(R.string.Error, R.string.Noconexion);
					} else
						showAlert(R.string.Error, R.string.error100);
				}
				else
					showAlert(R.string.Error, R.string.error100);
			}
		});


		btnSendDesMov = (Button) findViewById(R.id.btnSendDespla);
		btnSendDesMov.setOnClickListener(new View.OnClickListener()
		{
			//implementem la comanda
			@Override
			public void onClick(View v)
			{
				if(dev!=null) {
					Switch swithCDesMov = (android.widget.Switch) findViewById(R.id.swiDespla);
					Boolean swiDespla = swithCDesMov.isChecked();

					// getSelectedItemPosition returns a negative value when nothing is selected,
					// which would otherwise make the RadisD index fail.
					int position = sRadio.getSelectedItemPosition();
					if (position < 0) {
						showAlert(R.string.Error, R.string.error100);
						return;
					}
					// The metre value is sent even when the spinner displays feet, because the
					// imperial list in loadSavedSettings has its entries in the same positions.
					radSecZone = RadisD[position];

					String btCmd = ATLProtocol.getDesNoAutCommandConcox(dev.deviceTypeId, swiDespla, radSecZone);
					if (!btCmd.equals("UNSUPPORTED")) {
						String param = radSecZone;
						if (isOnline()) {
							//enviem la comanda
							msgt = btCmd;
							issOnt = tornaBool(swiDespla);
							textt = param;
							isOnt = swiDespla;
							Jsont = 16;
							if (Missatgeria.Missatge(comM, btCmd, 16, dev.msisdn, DeviceTableActivityConcox.this, userPrf, passwordPrf, dev.imei, tornaBool(swiDespla), param, swiDespla, 16) == 2)
								showAlert(R.string.Error, R.string.NoconexionSet);
						} else
							showAlert(R.string.Error, R.string.Noconexion);
					}
				}
				else
					showAlert(R.string.Error, R.string.error100);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_device_table, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		int id = item.getItemId();
		switch (id)
		{
		case R.id.action_settings:
			intent = new Intent(this,SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.action_events:
			// Devices whose comType is 2 or 3 open HistoricalActivtiy for events; all others open
			// EventsTableActivity, both with the "events" extra set.
			if(!(GlobalVars.getdev().getcomType()==2) && !(GlobalVars.getdev().getcomType()==3))
			{
				intent = new Intent(this, EventsTableActivity.class);
				intent.putExtra("events", true);
				startActivity(intent);
			}
			else
			{
				intent = new Intent(this,HistoricalActivtiy.class );
				intent.putExtra("events", true);
			    startActivity(intent);
			}
			break;
		case R.id.action_map:
			intent = new Intent(this,RouteMapActivity.class);
			startActivity(intent);
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	/**
	 * Reports whether the active network is connected; a missing active network counts as offline.
	 */
	private boolean isOnline() 
	{
		ConnectivityManager connMgr;
		connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    
		
		if (networkInfo != null && networkInfo.isConnected()) 
			return true;
	    else 
	    	return false;      
	}  

	/**
	 * Looks each button up again rather than using the fields, since onCreate calls this before
	 * those fields are assigned.
	 */
	public void Deshabilitar()
	{
		btnSendDigitalOutput = (Button) findViewById(R.id.btnSendDigitalOutput);
		btnSendDigitalOutput.setEnabled(false);
		btnSendUnathorizedMovement = (Button) findViewById(R.id.btnSendUnathorizedMovement);
		btnSendUnathorizedMovement.setEnabled(false);
		btnSendVelocity = (Button) findViewById(R.id.btnSendVelocity);
		btnSendVelocity.setEnabled(false);
		btnSendLowBattery = (Button) findViewById(R.id.btnSendLowBattery);
		btnSendLowBattery.setEnabled(false);
		btnSendSabotage = (Button) findViewById(R.id.btnSendExtraAlerts);
		btnSendSabotage.setEnabled(false);
		btnSendInternal = (Button) findViewById(R.id.btnSendLowInternal);
		btnSendInternal.setEnabled(false);
		btnSendDesMov = (Button) findViewById(R.id.btnSendDespla);
		btnSendDesMov.setEnabled(false);
		btnSendLectura = (Button)findViewById(R.id.btnSendLectura);
		btnSendLectura.setEnabled(false);
	}

	/**
	 * The dialog cannot be dismissed by back or outside touch; only the OK button closes it.
	 */
	public void showAlert(int title, int text)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 	
		dialog.setTitle(title);  
		dialog.setMessage(text);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int buttonId) 
			{  
				dialog.cancel();   
			}  
		});
		AlertDialog alert = dialog.create(); 
		alert.show(); 
	}

	public void showAlert(int title, String text)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(text);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int buttonId)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}


	/**
	 * Only "ListDevices" builds a URL; any other method name leaves urlAux null for the GET.
	 */
	public void invokeWS(String method, final String... params)
	{
		Log.i("INFO", "dins invokeWS" + params[0]);

		String urlAux = null;

		//If it is for getting the device data
		if (method.matches("ListDevices"))
		{
			urlAux = wS.createListDevicesURL(params[0], params[1], method);
			Log.i("INFO", "url created");
		}

		AsyncHttpClient client = new AsyncHttpClient();

		client.get(urlAux,  new TextHttpResponseHandler()
		{

			@Override
			public void onSuccess(int i, Header[] headers, String s)
			{
				Log.i("INFO", "onSuccess");
				// A value of 1 means success; any other value is passed to getErrorMessage to pick
				// the message resource shown.
				responseWS = wS.getResponseListDevices(s);
				if (responseWS == 1) //Correct response
				{

					//inicialitzem les dades de la GUI
					dev = wS.getDevice(s);

					UsersSQLiteHelper usdbh = new UsersSQLiteHelper(DeviceTableActivityConcox.this,"DBUsers", null, 1);
					    SQLiteDatabase db = usdbh.getWritableDatabase();
					if ( db != null ) {
						try
						{
							// The device parsed from the response is replaced by the copy stored
							// locally for this user; if that lookup throws, the global device is
							// used instead.
							dev = usdbh.ReturnDevice(db,userPrf);
						}
						catch( Exception ee )
						{
							dev = GlobalVars.getdev();
						}
						comM = usdbh.ReturnCommMethodOpts(db, dev.getcomType(),dev.getDeviceTypeId());
						db.close();
					}
					// When GlobalVars.Shared is 1 the settings are requested with show false,
					// otherwise with show true; the settings themselves are always requested as
					// "1".
					if(GlobalVars.Shared== 1)
						invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, false, "1");
					else
						invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, dev.imei, true, "1");
				}
				else //IncorrectData
				{
					Log.i("INFO", "getListDevices incorrecte");
					Log.i("INFO", "responseWS:" + responseWS);
					int res = wS.getErrorMessage(responseWS);
					showAlert(R.string.Error, res);
				}
			}


			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable)
			{
				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:"+ i +" s:"+ s);
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivityConcox.this);
				builder.setTitle(R.string.Error);
				builder.setMessage("No es pot connectar amb el servidor, Mostrem ultimes dades guardades");
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				//mostrem el diàleg
				alert.show();
				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:"+ i +" s:"+ s);
				UsersSQLiteHelper usdbh = new UsersSQLiteHelper(DeviceTableActivityConcox.this,"DBUsers", null, 1);
				SQLiteDatabase db = usdbh.getWritableDatabase();
				// Offline fallback: the device is reloaded from SQLite and the send buttons are
				// disabled. The fields are not filled from stored settings on this path.
				dev = null;
				if ( db != null )
				{
					dev = usdbh.ReturnDevice(db,userPrf);
					if (dev != null  )
					{
						dev = usdbh.ReturnDevice(db,userPrf);
					}
					db.close();
					Deshabilitar();
				}

			}
		});
	}

	/**
	 * Second step after a successful device load: fetches the device settings and passes them to
	 * loadSavedSettings. A failure is only logged, so the form keeps its layout defaults.
	 */
	public void invokeConfigs(String method, String usr, String pass, String im, boolean show, String numSettings)
	{
		Log.i("INFO", "dins invokeWS");

		String urlAux = null;

		if (method.matches("GetAppAllDevSettings"))
		{
			Log.i("INFO", "SI ES GetAppAllDevSettings");
			urlAux = wS.createDevSetURL(usr, pass, im, numSettings, show, method);
		}

		AsyncHttpClient client = new AsyncHttpClient();

		client.get(urlAux,  new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, String s) {
				Log.i("INFO", "onSuccess");
				GlobalVars dadesG = (GlobalVars) getApplicationContext();


				responseConfig = wS.getResponseConfig(s);
				if (responseConfig == 1) //Correct response
				{
					Log.i("INFO", "Resposta");
					//inicialitzem les dades de la GUI

					listDevSet = wS.getListDevSettings(s);

					// Relies on dev having been set by the ListDevices callback that started this
					// request.
					loadSavedSettings(dev.imei);
				}
				else //IncorrectData
				{
					Log.i("INFO", "getListDevices incorrecte");
					Log.i("INFO", "responseWS:" + responseWS);
					int res = wS.getErrorMessage(responseConfig);
					showAlert(R.string.Error, res);
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable)
			{
				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:"+ i +" s:"+ s);
			}
		});
	}


	/**
	 * Copies each server setting into its widget, keyed by tipoConfiguracio. For each handled type
	 * it also runs the matching UsersSQLiteHelper check with that type's local code. Types not
	 * listed are ignored, and a repeated type is applied again, so the last occurrence wins.
	 * Parameter lists are split on "|" and most cases read only the first token.
	 */
	public void loadSavedSettings(String imeii)
	{
		String parameters;
		String imei = imeii;
		//crea o obre una bd
		UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this,"DBUsers", null, 1);
		//obtenim la bd
		SQLiteDatabase db = usdbh.getWritableDatabase();
		Boolean ignition = true, motion = false, hearbeat = true, alarm = true;
		if ( db != null )
		{
			// When the global value is 1, the TipusConfig table is emptied and refilled, then the
			// value is set to 2 so later calls skip this until it is reset to 1.
			if(GlobalVars.getValue() == 1)
			{
				db.execSQL("DELETE from TipusConfig");
				usdbh.OmplirConfig(db);
				GlobalVars.setValue(2);
			}

			Boolean insetings = false;
			for (int i = 0; i < listDevSet.size(); i++)
			{
				switch(listDevSet.get(i).tipoConfiguracio)
				{
					case 3: //bateria baixa del vehicle
						Boolean bat = listDevSet.get(i).Activo;
						Switch swiBat =(android.widget.Switch) findViewById(R.id.swiLowBattery);
						swiBat.setChecked(bat);

						parameters = listDevSet.get(i).parametres;
						StringTokenizer t = new StringTokenizer(parameters,"|");
						EditText edMax= (EditText)findViewById(R.id.edtMax);
						// The first "|" token is the voltage threshold, shown as stored; a setting
						// with empty parameters would make nextElement throw here.
						String max = t.nextElement().toString();
						edMax.setText(max);

						usdbh.ComprovaSettingsLow(db, 5, imei);
						break;

					case 4: //alerta velocitat
						Boolean speed = listDevSet.get(i).Activo;
						Switch swiSpeed =(android.widget.Switch) findViewById(R.id.swiVelocity);
						swiSpeed.setChecked(speed);

						parameters = listDevSet.get(i).parametres;
						StringTokenizer token = new StringTokenizer(parameters,"|");
						String kmh = token.nextElement().toString();
						// The stored speed is in km/h; TornaKilometres converts it for display in
						// imperial locales.
						TornaKilometres(kmh);
						usdbh.ComprovaSettingsVel(db, 4, imei);
						break;

					case 11: //moviment no autoritzat i sensibilitat
						Boolean mov = listDevSet.get(i).Activo;
						android.widget.Switch swiMov = (android.widget.Switch) findViewById(R.id.swiMoviment);
						swiMov.setChecked(mov);
						parameters = listDevSet.get(i).parametres;

						StringTokenizer tokenBat = new StringTokenizer(parameters,"|");

						tokenBat.countTokens();
						android.widget.Spinner spiSensibility = (android.widget.Spinner) findViewById(R.id.spiSensibility);

						int pos = 4;
						String value = tokenBat.nextToken().toString();
						// The stored sensitivity runs from 1 to 5 and the seek bar holds 5 minus
						// it. For example, "2" gives progress 3, and the listener maps progress 3
						// back to "2".
						int val = Integer.parseInt(value);
						Sensi = String.valueOf(val);

						pos = Integer.parseInt(Sensi);
						SeekBar sb = (SeekBar)findViewById(R.id.seekBar);
						sb.setProgress(5-pos);

						// The listener set in onCreate may run on setProgress; it computes the
						// same Sensi value that is already set above.
						Sensibilitat();

						usdbh.ComprovaSettingsBat(db, 3, imei);
						break;

					case 43: //sortida digital
						Boolean motAudio = listDevSet.get(i).Activo;
					Switch swiMotAudio =(android.widget.Switch) findViewById(R.id.swiDigitalOutput);
					swiMotAudio.setChecked(motAudio);

					// A non-empty label is displayed and saved locally. An empty one makes
					// CreaJson push the default digitalOutput label to the server as the type 43
					// setting.
					if(listDevSet.get(i).parametres.length() > 0)
					{
						txtDigitalOutput.setText(listDevSet.get(i).parametres);

						usdbh.ComprovaDetail(db, listDevSet.get(i).parametres, "currentDevice_DOutLabel");

					}
					else
						CreaJson(1, motAudio, getResources().getString(R.string.digitalOutput));
					break;

					case 47: //sabotatge bateria
						Boolean btSab = listDevSet.get(i).Activo;
						Switch swiSab =(android.widget.Switch) findViewById(R.id.swiBatterySabotage);
						swiSab.setChecked(btSab);

						usdbh.ComprovaSettingSabo(db, 13, imei);
						break;

					case 49: //bateria interna baixa
						Boolean btint = listDevSet.get(i).Activo;
						Switch swiBtInt =(android.widget.Switch) findViewById(R.id.swiLowInternalBattery);
						swiBtInt.setChecked(btint);

						usdbh.ComprovaSettingBatInt(db, 12, imei);
						break;

					case 65: //desplaçament no autoritzat
						Boolean desp = listDevSet.get(i).Activo;
						Switch swiDesp =(android.widget.Switch) findViewById(R.id.swiDespla);
						swiDesp.setChecked(desp);
						parameters = listDevSet.get(i).parametres;

						StringTokenizer stDesp = new StringTokenizer(parameters,"|");
						int radi = 0;
						parameters = stDesp.nextElement().toString();
						// Maps the stored radius in metres to its spinner position; a value not
						// listed keeps position 0, the 100 m entry.
						switch(parameters)
						{
							case "100":
								radi=0;
								break;
							case "200":
								radi=1;
								break;
							case "400":
								radi=2;
								break;
							case "800":
								radi=3;
								break;
							case "1000":
								radi=4;
								break;

						}

						ArrayAdapter<String> adRadis;
						if(UnitLocale.getDefault() == UnitLocale.Imperial)
						{
							// Feet equivalents of RadisD in the same order, for example 100 m /
							// 0.3048 ≈ 328 ft, so the selected position still indexes the metre
							// list when sending.
							String [] RadD = {"328", "656", "1312", "2625","3281"};
							adRadis = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RadD);
							TextView txtRadio = (TextView) findViewById(R.id.txtRadiD);
							txtRadio.setText(R.string.distanceZoneft);
						}

						else
						{
							adRadis = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RadisD);
						}

						adRadis.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sRadio.setAdapter(adRadis);
						sRadio.setSelection(radi);

						usdbh.ComprovaSettingDesNo(db, 11, imei);
						break;

					case 81: //81 Comprobar localizacio (CONCOX)
						Boolean gps = listDevSet.get(i).Activo;
						Switch swiGps =(android.widget.Switch) findViewById(R.id.swiLectura);
						swiGps.setChecked(gps);
						break;

					default:
						break;
				}
			}
			db.close();
		}
	}

	/**
	 * Shows a km/h string in the speed field. In imperial locales it converts to mph, rounded by
	 * adding 0.5 before truncation: "100" gives 62.64, shown as 62. The result is clamped to
	 * 20..157 and Metric is set to 1. Other locales show the string unchanged and leave Metric as
	 * it was.
	 */
	public void TornaKilometres(String k)
	{
		EditText edkmh= (EditText)findViewById(R.id.edtKmh);
		TextView txt= (android.widget.TextView) findViewById(R.id.txtKmh);
		if(UnitLocale.getDefault() == UnitLocale.Imperial)
		{
			double velocity = Double.parseDouble(k);
			double convert = 1.6093;
			velocity = velocity / convert + 0.5;
			txt.setText(R.string.mph);
			if(((int) velocity)<20)
			{
				velocity = 20;
				edkmh.setText(String.valueOf((int) velocity));
			}
			else
				if(((int) velocity)>157)
				{
					velocity = 157;
					edkmh.setText(String.valueOf((int) velocity));
				}
				else
					edkmh.setText(String.valueOf((int) velocity));
			Metric = 1;
		}
		else
		{
			edkmh.setText(String.valueOf((String) k));
		}
	}


	/**
	 * Sets the seek bar to 0..4 and maps progress inversely to Sensi, so progress 0 gives "5" and
	 * progress 4 gives "1". Calling it again replaces the listener with an identical one.
	 */
	public void Sensibilitat()
	{

		SeekBar sb = (SeekBar)findViewById(R.id.seekBar);
		sb.setMax(4);

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				int sens = 5-progress;
				Sensi = String.valueOf(sens);

			}
		});
	}

	/**
	 * Builds a SetAppDevSettings body with user, password and imei, and a dSettings array holding
	 * at most one entry. Only tipoCfg 1 adds an entry, as configuration type 43 with the given
	 * label as Parameters. Activo is read from the local "status_config" row rather than from the
	 * bon argument. Other tipoCfg values send an empty array.
	 */
	public void CreaJson(int tipoCfg, boolean bon, String param)
	{
		JSONObject json = null;
		JSONArray jSettings = null;
		JSONObject devSet = null;

		try {

			UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
			SQLiteDatabase db = usdbh.getWritableDatabase();
			usdbh.SelectLabels(db);
			if (db != null)
			{
				if(GlobalVars.getValue() == 1)
				{
					db.execSQL("DELETE from TipusConfig");
					usdbh.OmplirConfig(db);
					GlobalVars.setValue(2);
				}
			}
			json = new JSONObject();
			json.put("user", userPrf);
			json.put("password", passwordPrf);
			json.put("imei", dev.imei);

			jSettings = new JSONArray();
			devSet = new JSONObject();

			Boolean isChecked;


			switch (tipoCfg) {
				//status config
				case 1:
					// ComprovaSettings returns a string; retornaBool turns exactly "true" into
					// true and anything else into false.
					isChecked = retornaBool(usdbh.ComprovaSettings(db, "status_config", dev.imei,2));
					devSet.put("TipoConfiguracion", 43);
					devSet.put("Activo", isChecked);
					devSet.put("Parameters", param);
					jSettings.put(devSet);
				break;

				default:
					break;
			}
			db.close();

			// Sent on every call, including the default branch where the array stays empty.
			json.put("dSettings", jSettings);
			invokeSetDev("SetAppDevSettings", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case-sensitive: only the exact string "true" gives true, so "TRUE" or "1" give false.
	 */
	public Boolean retornaBool(String t)
	{

		Boolean bb = false;
		if(t.equals("true"))
			bb = true;
		return bb;
	}
	/**
	 * Turns a Boolean into "true" or "false" for the string arguments of Missatgeria; a null
	 * argument would throw when unboxed.
	 */
	public String tornaBool(Boolean t)
	{
		String bb = "false";
		if(t)
			bb = "true";
		return bb;
	}
	/**
	 * Sends the JSON body as an "application/json" PUT. Only "SetAppDevSettings" builds a URL, and
	 * a failure to build the entity leaves it null.
	 */
	public void invokeSetDev(String method, JSONObject json)
	{
		String urlAux = null;
		StringEntity entity = null;
		try
		{
			entity = new StringEntity(json.toString(), "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (method.matches("SetAppDevSettings"))
		{
			Log.i("INFO", "SI ES SetAppDevSettings");
			urlAux = wS.createChangeVehicleProfileURL(method);
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.put(this,urlAux, entity,"application/json",new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, String s)
			{
				Log.i("INFO", "onSuccess");
				// The reply is parsed with getResponseLogin, where 1 means accepted; any other
				// code is shown through getErrorMessage.
				responseChange = wS.getResponseLogin(s);
				if (responseChange == 1) //Correct response
				{
					Log.i("INFO", "onSuccess");

				}
				else //IncorrectData
				{
					Log.i("INFO", "responseLogin:" + responseChange);
					int res = wS.getErrorMessage(responseChange);
					AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTableActivityConcox.this);
					builder.setTitle(R.string.Error);
					builder.setMessage(res);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					//mostrem el diàleg
					alert.show();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable)
			{
				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:"+ i +" s:"+ s);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 111: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Repeats the stored button's click so its command is sent now that permission
					// request 111 has been granted.
					btnClicked.callOnClick();
				} else {
					showAlert(R.string.Error, R.string.permisionSMS);
				}
				return;
			}
		}
	}

	/**
	 * Values of the last attempted send, written by the button handlers just before
	 * Missatgeria.Missatge and read by onActivityResult. A second send overwrites them before the
	 * first result arrives.
	 */
	String msgt, issOnt;
	String textt;
	Boolean isOnt;
	/**
	 * Setting code passed with the command: 1 digital output, 3 speed, 12 movement, 13 vehicle
	 * battery, 14 sabotage, 15 internal battery, 16 displacement and 22 location check.
	 */
	int Jsont;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//Requested code from sent SMS
		if (requestCode == 100)
		{
			// Request code 100 is the SMS send activity. Its result code is not checked, and the
			// stored values are forwarded to the web service update.
			Missatgeria.processSMSresponse(true,this,Jsont);
			//one sms sent
			//send data
			Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei, msgt, this, issOnt, textt, isOnt, Jsont);
		}
	}
}
