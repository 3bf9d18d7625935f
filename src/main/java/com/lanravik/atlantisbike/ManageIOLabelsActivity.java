/*
 * Lets the user edit the labels of a device's digital input and digital output, and pick an image
 * for the input. onCreate asks the web service for all device settings. When they arrive,
 * loadSavedSettings fills the fields from the type 42 (input) and type 43 (output) entries, and
 * getDataImages may then override the input with values cached in GlobalVars before a gallery
 * visit. The change button validates the labels, stores them through savePreferences, and hands
 * each changed side to CreaJson, which has invokeSetDev PUT it. CreaJson echoes back the Activo
 * and TipoConfiguracion values that loadSavedSettings captured, so sending only makes sense after
 * loading has completed.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageIOLabelsActivity extends AppCompatActivity {

	private EditText edtDigitalInputLabel;
	private EditText edtDigitalOutputLabel;
	/**
	 * Credentials and imei are read once in onCreate and reused in the settings URL and in every
	 * JSON body built by CreaJson.
	 */
	private String userPrf;
	private String passwordPrf;
	private String imei;
	private TextView txtDigitalInputLabel, txtDigitalOutputLabel,
			txtTitleManageDigitalIOLabels;

	/**
	 * Null until the first successful GetAppAllDevSettings response fills it.
	 */
	List<DevSettings> listDevSet;
	LinearLayout linearLayout;
	int responseConfig = 0;
	/**
	 * Builds request URLs, parses responses and maps response codes to message resources.
	 */
	WebService wS = new WebService();
	private ImageView imgSen2;
	private TextView tvEdit1;
	private RelativeLayout rl;
	/**
	 * Holds the code parsed from the last SetAppDevSettings reply; 1 means success.
	 */
	private int responseChange = 0;
	/**
	 * Captured from the type 42 entry and sent back unchanged by CreaJson(0, ...); keeps the
	 * defaults false, 0 and "" if loading has not finished.
	 */
	private Boolean activoIn = false;
	private int tipoConfiguracionIn = 0;
	private String parametersIn = "";
	/**
	 * The same as the input fields, for the type 43 entry and CreaJson(1, ...).
	 */
	private Boolean activoOut = false;
	private int tipoConfiguracionOut = 0;
	private String parametersOut = "";
	/**
	 * "settings" means the server values are authoritative and seed the caches; any other value
	 * lets getDataImages restore the cached input label and image.
	 */
	private String origin = "";
	private String labelsCache = "";
	/**
	 * Stays -1 only when the intent has no extras bundle, because getInt yields 0 for a missing
	 * key.
	 */
	private int sensorChange = -1;
	/**
	 * Image id text; getDataImages takes its first whitespace-separated token.
	 */
	private String idImatges = "";
	/**
	 * Key "edtDigitalInput" maps to the image id appended after "|" to the input label before it
	 * is sent.
	 */
	private HashMap<String, String> listImagesSensors = new HashMap<String, String>();
	private String initialImages = "";
	/**
	 * Becomes false as soon as either cache holds a value.
	 */
	private Boolean firstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manage_iolabels);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Button btnChangeDigitalIOLabels = (Button) this
				.findViewById(R.id.btnChangeDigitalIOLabels);
		edtDigitalInputLabel = (EditText) this
				.findViewById(R.id.edtDigitalInputLabel);
		edtDigitalOutputLabel = (EditText) this
				.findViewById(R.id.edtDigitalOutputLabel);
		// These must be set before invokeConfigs below, which builds its URL from them.
		userPrf = GlobalVars.getUserDB();
		passwordPrf = GlobalVars.getPassDB();
		imei = GlobalVars.getImeiDB();

		txtDigitalInputLabel = (TextView) this
				.findViewById(R.id.txtDigitalInputLabel);
		txtDigitalOutputLabel = (TextView) this
				.findViewById(R.id.txtDigitalOutputLabel);
		txtTitleManageDigitalIOLabels = (TextView) this
				.findViewById(R.id.txtTitleManageDigitalIOLabels);
		linearLayout = (LinearLayout) this.findViewById(R.id.linearLayout1);

		imgSen2 = (ImageView) this.findViewById(R.id.imgSen2);
		tvEdit1 = (TextView) this.findViewById(R.id.edit1);
		setImagesClickListeners();

		/* Clear the labels */
		edtDigitalInputLabel.setText("");
		edtDigitalOutputLabel.setText("");

		// Without an extras bundle the exception is logged, and origin keeps "" and sensorChange
		// keeps -1.
		try {
			origin = (String) getIntent().getExtras().getString("origin");
			sensorChange = (int) getIntent().getExtras().getInt("sensorChange");
		} catch (Exception ex) {
			Log.i("catch",ex.toString());
		}

		// Filled by the gallery click listeners, or by loadSavedSettings when origin is
		// "settings".
		idImatges = GlobalVars.getImagesEventsCache();
		labelsCache = GlobalVars.getLabelsCache();

		if (!idImatges.equals("") || !labelsCache.equals(""))
			firstTime = false;

		edtDigitalInputLabel.setText("");
		edtDigitalOutputLabel.setText("");

		/* Hide keyboard on start */
		new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(300);
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(
							edtDigitalInputLabel.getWindowToken(), 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		/* Invoke to GetAppAllDevSettings */
		if (GlobalVars.Shared == 1) {
			// Shared == 1 sends boolSharing false, any other value sends true; shareId is always
			// "1".
			invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei,
					false, "1");
		} else {
			invokeConfigs("GetAppAllDevSettings", userPrf, passwordPrf, imei,
					true, "1");
		}

		/* Concox devices: only the digital output is shown */
		if (GlobalVars.getConcox()) {
			txtDigitalInputLabel.setVisibility(View.INVISIBLE);
			edtDigitalInputLabel.setVisibility(View.INVISIBLE);
			linearLayout.setVisibility(View.INVISIBLE);
			rl = (RelativeLayout) this.findViewById(R.id.rel);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl.removeView(txtDigitalOutputLabel);
			layoutParams.addRule(RelativeLayout.BELOW,
					txtTitleManageDigitalIOLabels.getId());
			txtDigitalOutputLabel.setLayoutParams(layoutParams);
			rl.addView(txtDigitalOutputLabel);
			txtTitleManageDigitalIOLabels
					.setText(R.string.manageDigitalIOLabelsC);
		}

		/* Listener button "Change" on "Manage digital I/O labels" */
		btnChangeDigitalIOLabels.setOnClickListener(new View.OnClickListener() {

			/* Button "CHANGE" */
			@Override
			public void onClick(View v) {

				// `&` evaluates both sides. Only output filled sends just the output, only input
				// filled sends just the input, and anything else goes through isDataCorrect. If
				// both are empty, isDataCorrect reports the empty input.
				if (listDevSet == null) {
					showAlert(R.string.Error, R.string.NoconexionIn);
				} else if (edtDigitalInputLabel.getText().toString().trim().length() == 0
						& edtDigitalOutputLabel.getText().toString().trim()
								.length() != 0) {
					/* Set digital I/O labels in Auto_Web */
					/* Get new digital output label. */
					String newDOutLabel = edtDigitalOutputLabel.getText()
							.toString();
					/* Modify labels for digital I/O in Auto_Web. */
					if (newDOutLabel.contains(",")) {
						showAlert(R.string.Error, getString(R.string.incorrectFormat));
					} else if (newDOutLabel.trim().length() > 20) {
						showAlert(
								R.string.Error,
								String.format(getString(R.string.fieldCannotBeEmptySe),
										getString(R.string.digitalOutputLabel)));
					} else if (isOnline()) {
						/* Save label. */
						savePreferences("currentDevice_DOutLabel", newDOutLabel);
						/* Create the Json for "SetAppDevSettings". */
						CreaJson(1, newDOutLabel);
						/* Display alert. */
						if (GlobalVars.getConcox()) {
							showAlert(R.string.manageDigitalIOLabelsC,
									R.string.digitalIOChangedOKC);
						} else {
							showAlert(R.string.manageDigitalIOLabels,
									R.string.digitalIOChangedOK);
						}

					} else {
						showAlert(R.string.Error, R.string.Noconexion);
					}

				} else if (edtDigitalInputLabel.getText().toString().trim()
						.length() != 0
						& edtDigitalOutputLabel.getText().toString().trim()
								.length() == 0) {

					/* Set digital I/O labels in Auto_Web */
					/* Get new digital input label. */
					String newDInLabel = edtDigitalInputLabel.getText()
							.toString()
							+ "|"
							+ listImagesSensors.get("edtDigitalInput");
					/* Modify labels for digital I/O in Auto_Web. */
					if (edtDigitalInputLabel.getText().toString().trim().length() > 20) {
						showAlert(
								R.string.Error,
								String.format(getString(R.string.fieldCannotBeEmptySe),
										getString(R.string.digitalInputLabel)));
					} else if (edtDigitalInputLabel.getText().toString().contains(",")) {
						showAlert(R.string.Error, getString(R.string.incorrectFormat));
					} else if (isOnline()) {
						/* Save label. */
						savePreferences("currentDevice_DInLabel", newDInLabel);
						/* Create the Json for "SetAppDevSettings". */
						CreaJson(0, newDInLabel);

						/* Display alert. */
						showAlert(R.string.manageDigitalIOLabels,
								R.string.digitalIOChangedOK);
					} else {
						/* Offline: reset the image caches */
						GlobalVars.setImagesEventsCache("");
						// When offline in this branch the two image caches are also cleared.
						GlobalVars.setInitialImagesCache("");
						showAlert(R.string.Error, R.string.Noconexion);
					}

				} else if (isDataCorrect()) {
					/* Set digital I/O labels in Auto_Web */
					/* Get new digital input y output label. */
					String newDInLabel = edtDigitalInputLabel.getText()
							.toString()
							+ "|"
							+ listImagesSensors.get("edtDigitalInput");

					// Reached only when isDataCorrect passed; on failure it has already shown its
					// own alert.
					String newDOutLabel = edtDigitalOutputLabel.getText()
							.toString();
					Log.i("INFO","newDInLabel: " + newDInLabel);
					Log.i("INFO","newDOutLabel: " + newDOutLabel);
					/* Modify labels for digital I/O in Auto_Web. */
					if (isOnline()) {
						/* Save labels. */
						changeLabels(newDInLabel, newDOutLabel);

						/* Create the Json for "SetAppDevSettings". */
						CreaJson(0, newDInLabel);
						// Two separate PUTs, each carrying one settings entry; their replies may
						// arrive in either order.
						CreaJson(1, newDOutLabel);

						/* Display alert. */
						if (GlobalVars.getConcox()) {
							showAlert(R.string.manageDigitalIOLabelsC,
									R.string.digitalIOChangedOKC);
						} else {
							showAlert(R.string.manageDigitalIOLabels,
									R.string.digitalIOChangedOK);
						}

					} else {
						showAlert(R.string.Error, R.string.Noconexion);
					}
				}
			}
		});

	}

	/**
	 * The image and its text both open GalleryActivity for sensor 1. Before leaving, they store
	 * the current image id and the typed input label in GlobalVars so onCreate can read them
	 * again. Any exception while attaching the listeners is swallowed.
	 */
	private void setImagesClickListeners() {
		try {
			imgSen2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ManageIOLabelsActivity.this,
							GalleryActivity.class);
					intent.putExtra("entrySel",
							getString(R.string.digitalInputLabel));
					intent.putExtra("sensorSel", 1);
					GlobalVars.setImagesEventsCache(idImatges);
					GlobalVars.setLabelsCache(edtDigitalInputLabel.getText()
							.toString());
					startActivity(intent);
				}
			});

			tvEdit1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ManageIOLabelsActivity.this,
							GalleryActivity.class);
					intent.putExtra("entrySel",
							getString(R.string.digitalInputLabel));
					intent.putExtra("sensorSel", 1);
					GlobalVars.setImagesEventsCache(idImatges);
					GlobalVars.setLabelsCache(edtDigitalInputLabel.getText()
							.toString());
					startActivity(intent);
				}
			});
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_manage_iolabels, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the image cache so a later visit does not restore a stale image.
		GlobalVars.setImagesEventsCache("");
		GlobalVars.setImagesEventsCache("");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_device:
			if (GlobalVars.getConcox()) {
				startActivity(new Intent(this, DeviceTableActivityConcox.class));
			} else {
				startActivity(new Intent(this, DeviceTableActivity.class));
			}
			return true;
		case R.id.action_events:
			// Devices with comType 2 or 3 go to HistoricalActivtiy and all others to
			// EventsTableActivity, both with "events" set to true.
			if (GlobalVars.getdev().getcomType() == 2
					|| GlobalVars.getdev().getcomType() == 3) {
				Intent i = new Intent(this, HistoricalActivtiy.class);
				i.putExtra("events", true);

				startActivity(i);
			} else {
				Intent i = new Intent(this, EventsTableActivity.class);
				i.putExtra("events", true);
				startActivity(i);
			}
			return true;
		case R.id.action_map:
			startActivity(new Intent(this, RouteMapActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* Truth if the labels can be changed. */
	public boolean isDataCorrect() {

		/* Truth if the digital input label is correct */
		if (edtDigitalInputLabel.getText().toString().trim().length() == 0) {

			// Checks run in order and only the first failure is reported. Input: not empty after
			// trimming, at most 20 trimmed characters, no comma. Output: the same checks with
			// comma tested before length. For example, "Front door light switch" has 23 characters
			// and is rejected.
			showAlert(
					R.string.Error,
					String.format(getString(R.string.fieldCannotBeEmpty),
							getString(R.string.digitalInputLabel)));
			return false;
		} else if (edtDigitalInputLabel.getText().toString().trim().length() > 20) {

			showAlert(
					R.string.Error,
					String.format(getString(R.string.fieldCannotBeEmptySe),
							getString(R.string.digitalInputLabel)));
			return false;
		} else if (edtDigitalInputLabel.getText().toString().contains(",")) {
			showAlert(R.string.Error, getString(R.string.incorrectFormat));
			return false;
		}

		/* Truth if the digital output label is correct */
		else if (edtDigitalOutputLabel.getText().toString().trim().length() == 0) {

			showAlert(
					R.string.Error,
					String.format(getString(R.string.fieldCannotBeEmpty),
							getString(R.string.digitalOutputLabel)));
			return false;
		} else if (edtDigitalOutputLabel.getText().toString().contains(",")) {
			showAlert(R.string.Error, getString(R.string.incorrectFormat));
			return false;
		} else if (edtDigitalOutputLabel.getText().toString().trim().length() > 20) {

			showAlert(
					R.string.Error,
					String.format(getString(R.string.fieldCannotBeEmptySe),
							getString(R.string.digitalOutputLabel)));
			return false;
		}

		return true;

	}

	/* Save the labels for digital I/O into the local database. */
	public void changeLabels(String newDInLabel, String newDOutLabel) {

		// Stores both labels under fixed keys; any exception shows the error message that wS gives
		// for code 100.
		try {

			/* Save labels */
			savePreferences("currentDevice_DInLabel", newDInLabel);
			savePreferences("currentDevice_DOutLabel", newDOutLabel);

		} catch (Exception e) {
			e.printStackTrace();
			showAlert(R.string.Error, wS.getErrorMessage(100));
		}

	}

	/**
	 * Runs after loadSavedSettings, so cached values override the server's. With idImatges "7" and
	 * labelsCache "Door", image 7 is shown and the label becomes "Door". With empty caches
	 * nextToken throws, the exception is swallowed silently, and the server values stay.
	 */
	private void getDataImages() {
		try {
		if (!origin.equals("settings")) {
			StringTokenizer st = new StringTokenizer(idImatges);
			StringTokenizer labels = new StringTokenizer(labelsCache, "|");
			String i1 = st.nextToken(); 
			Log.i("INFO","responseLogin:" + responseChange);
			Bitmap icon2 = BitmapFactory.decodeResource(getResources(),
					wS.getInputImage(i1));
			imgSen2.setImageBitmap(icon2);
			listImagesSensors.put("edtDigitalInput", i1);
			edtDigitalInputLabel.setText(labels.nextToken());
		}} catch (Exception ex) {}

	}

	public void savePreferences(String key, String value) {

		UsersSQLiteHelper usdbh;
		SQLiteDatabase db;
		String codi_code = value;
		// Opens a new helper on database "DBUsers", version 1, on every call, then passes the
		// value and key to ComprovaDetail.
		usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
		db = usdbh.getWritableDatabase();

		usdbh.ComprovaDetail(db, codi_code, key);

	}

	/* Invocation Auto_Web Webservice GetAppAllDevSettings. */
	public void invokeConfigs(String method, String username, String password,
			String imei, boolean boolSharing, String shareId) {
		Log.i("INFO","dins invokeWS");
		AsyncHttpClient client = new AsyncHttpClient();
		String url = null;

		// Only this method name produces a URL.
		if (method.matches("GetAppAllDevSettings")) {
			Log.i("INFO","SI ES GetAppAllDevSettings");
			url = wS.createDevSetURL(username, password, imei, shareId,
					boolSharing, method);
		}

		client.get(url, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// Any transport failure shows the no-connection alert.
				showAlert(R.string.Error, R.string.NoconexionIn);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.i("INFO","onSuccess");
				GlobalVars globVar = (GlobalVars) getApplicationContext();
				responseConfig = wS.getResponseConfig(responseString);
				// A code of 1 means the settings list can be parsed; loadSavedSettings must run
				// before getDataImages so that the cache restore wins.
				if (responseConfig == 1) {
					Log.i("INFO","Resposta");

					listDevSet = wS.getListDevSettings(responseString);
					loadSavedSettings();

					getDataImages();
				} else {
					Log.i("INFO","getListDevices incorrecte");
					Log.i("INFO","responseWS:" + responseConfig);
					// Other codes are mapped to a message resource by wS.
					int errorMessage = wS.getErrorMessage(responseConfig);
					showAlert(R.string.Error, errorMessage);
				}

			}
		});
	}

	/* Display information about the digital I/O settings. */
	public void loadSavedSettings() {

		/* Get the configuration for each digital I/O. */
		for (int i = 0; i < listDevSet.size(); i++) {

			/* Get the type of configuration for each result of the request. */
			switch (listDevSet.get(i).tipoConfiguracio) {

			/* Digital Input. */
			case 42:
				/* Get input information and show it on screen. */
				activoIn = listDevSet.get(i).Activo;
				// The input's parameters have the form "label|imageId". For example, "Door|7"
				// gives the label "Door" and image 7.
				tipoConfiguracionIn = listDevSet.get(i).tipoConfiguracio;
				parametersIn = listDevSet.get(i).parametres;
				StringTokenizer st = new StringTokenizer(parametersIn, "|");
				if (parametersIn.equals("")) {
					parametersIn = getResources().getString(R.string.alarm);
				} else {
					// The tokenizer was built from the original text, so an empty value leaves it
					// empty and the image falls back to "14".
					parametersIn = st.nextToken();

				}
				/* Image id after the "|" separator, "14" by default */
				String i1 = "14";
				try {
					// "Door" alone has no second token, so i1 stays "14".
					i1 = st.nextToken();
				} catch (Exception ex) {}
				Bitmap icon2 = BitmapFactory.decodeResource(getResources(),
						wS.getInputImage(i1));
				imgSen2.setImageBitmap(icon2);
				listImagesSensors.put("edtDigitalInput", i1);
				// When opened from settings, the server's image becomes both the current and the
				// initial image.
				if (origin.equals("settings")) {
					idImatges = i1;
					initialImages = i1;
				}
				/* Editable text on digital input selected. */
				if (listDevSet.get(i).parametres.length() > 0) {
					edtDigitalInputLabel.setText(parametersIn);
				} else {
					/* Digital Input not customized */
					CreaJson(0, getResources().getString(R.string.alarm));
					edtDigitalInputLabel.setText(getResources().getString(
							R.string.alarm));

				}
				break;

			/* Digital Output. */
			case 43:
				/* Get output information and show it on screen. */
				activoOut = listDevSet.get(i).Activo;
				tipoConfiguracionOut = listDevSet.get(i).tipoConfiguracio;
				parametersOut = listDevSet.get(i).parametres;

				/* Editable text on digital output selected. */
				if (listDevSet.get(i).parametres.length() > 0) {
					edtDigitalOutputLabel.setText(parametersOut);
				} else {
					/* Digital Output not customized */
					CreaJson(1, getResources().getString(R.string.digitalOutput));
					edtDigitalOutputLabel.setText(getResources().getString(
							R.string.digitalOutput));
				}
				break;
			}
		}
		// Seeds both the initial and the current caches with what was just loaded, so later
		// gallery visits start from the server state.
		if (origin.equals("settings")) {
			GlobalVars.setInitialLabelsCache(edtDigitalInputLabel.getText()
					.toString());
			GlobalVars.setInitialImagesCache(idImatges);
			GlobalVars.setLabelsCache(edtDigitalInputLabel.getText().toString());
			GlobalVars.setImagesEventsCache(idImatges);
		}
	}

	/* Create the Json for "SetAppDevSettings". */
	public void CreaJson(int io, String newdigialIOLabel) {

		try {
			JSONObject json = new JSONObject();
			json.put("user", userPrf);
			json.put("password", passwordPrf);
			json.put("imei", imei);

			JSONArray array1 = new JSONArray();
			JSONObject obj = new JSONObject();

			int temp = io;

			switch (temp) {

			case 0:
				obj.put("TipoConfiguracion", tipoConfiguracionIn);
				obj.put("Activo", activoIn);
				obj.put("Parameters", newdigialIOLabel);
				array1.put(obj);
				break;

			case 1:
				obj.put("TipoConfiguracion", tipoConfiguracionOut);
				obj.put("Activo", activoOut);
				obj.put("Parameters", newdigialIOLabel);
				array1.put(obj);

				break;

			}

			json.put("dSettings", array1);

			/* Call to "setAppDevSettings" method to set new values. */
			invokeSetDev("SetAppDevSettings", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/* Invocation Auto_Web Webservice SetAppDevSettings. */
	public void invokeSetDev(String method, JSONObject json) {

		StringEntity entity = null;
		String url = null;

		try {
			// Serialized as UTF-8 so labels outside ASCII keep their characters.
			entity = new StringEntity(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();

		if (method.matches("SetAppDevSettings")) {
			Log.i("INFO","SI ES SetAppDevSettings");
			// Only "SetAppDevSettings" produces a URL.
			url = wS.createChangeVehicleProfileURL(method);
		}

		// Sends the body as a PUT with content type application/json; the activity is passed as
		// the request context.
		client.put(this, url, entity, "application/json",
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.i("INFO","onSuccess");
						// A reply of 1 is only logged. Any other code opens a cancelable error
						// dialog, which differs from showAlert's non-cancelable one.
						responseChange = wS.getResponseLogin(responseString);
						if (responseChange == 1) {
							Log.i("INFO","onSuccess");
						} else {
							Log.i("INFO","responseLogin:" + responseChange);
							int errorMessage = wS
									.getErrorMessage(responseChange);
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ManageIOLabelsActivity.this);
							alert.setTitle(R.string.Error);
							alert.setMessage(errorMessage);
							alert.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
							alert.create().show();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						showAlert(R.string.Error, R.string.Noconexion);
					}
				});
	}

	/**
	 * Shows a non-cancelable dialog whose message is a string resource; only OK dismisses it.
	 */
	public void showAlert(int title, int message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				ManageIOLabelsActivity.this);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alert.create().show();
	}

	/**
	 * Same as above, but takes an already formatted message text.
	 */
	public void showAlert(int title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				ManageIOLabelsActivity.this);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alert.create().show();
	}

	@Override
	protected void onRestart() {
		Log.i("INFO","onRestart ManageIOLabelsActivity");
		super.onRestart();
		// onRestart runs before onStart's increment, so a count of 0 means no other activity of
		// the app was started, that is, the app is returning from the background.
		if (GlobalVars.getActivities() == 0) {
			Log.i("INFO","BACK FROM BACKGROUND");
		}
	}

	@Override
	protected void onStop() {
		Log.i("INFO","onStop ManageIOLabelsActivity");
		super.onStop();
		// Paired with the increment in onStart, this keeps a count of started activities in
		// GlobalVars.
		GlobalVars.setActivities(GlobalVars.getActivities() - 1);
	}

	@Override
	protected void onStart() {
		Log.i("INFO","onStart ManageIOLabelsActivity");
		super.onStart();
		GlobalVars.setActivities(GlobalVars.getActivities() + 1);
	}

	// Method to know if there is net conexion
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null NetworkInfo means there is no active network, and the method returns false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

}
