/*
 * Runs the last registration screen. It reads the device, vehicle and SIM data that the previous
 * step passes under a case code in "Cas", checks the account fields the user types, and sends
 * everything to the server as one JSON PUT. Case "5" takes a lighter path with no SIM data and no
 * coverage check. When the server accepts the account, the code may first confirm a pending SIM
 * change. It then sends the device its setup commands, either through the phone's SMS composer or
 * through Missatgeria, and its final dialogs lead back to MainActivity. The case code, the typed
 * fields and the phone number the server returns are shared state that these steps read one after
 * another.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class RegisterStep3NewActivity extends AppCompatActivity {

	private Button btnRegister;
	private EditText edtUsernamePlaceHolder;
	private EditText edtPasswordPlaceHolder;
	private EditText edtConfirmPasswordPlaceHolder;
	private EditText edtEmailPlaceHolder;
	private Button btn_info_Pas3;
	private EditText edtAliasPlaceHolder;

	/**
	 * Communication options looked up in EnviaMissatge from the case number and device type, then
	 * handed to Missatgeria.
	 */
	CommMethod comM;
	/**
	 * Case code from the previous step. It stays "" when the intent has no extras, and the
	 * register click treats that like any case other than "5".
	 */
	String cas = "";
	/**
	 * Country prefix joined in front of msisdnPlaceHolder to form the full number; only cases 1, 3
	 * and 4 replace it from the extras.
	 */
	String prefix = "+34";
	String operador = "";
	int metric = 0;
	String deviceNamePlaceHolder = null;
	String imeiPlaceHolder = null;
	/**
	 * Device number. Cases 2 and 5 keep this default. A successful register response overwrites it
	 * with the number the server returns, and the SMS commands are then addressed to that number.
	 */
	String msisdnPlaceHolder = "000000000";
	/**
	 * Builds the request URLs and parses every server response used below.
	 */
	WebService wS = new WebService();
	int responseRegister = 0;
	int cilindrada = 0;
	int kilometres = 0;
	int vehicleAny = 0;
	String codigoPostal = "";
	String CodiPais = "";
	String ZonaHoraria = "";
	int idMarca = 0;
	int idModel = 0;
	/**
	 * Cases 1 and 2 set idApn and isCustom to -1, case 4 sets 0 and 1, case 3 reads both from the
	 * extras, and case 5 leaves both at 0.
	 */
	int idApn = 0;
	String ApnName = "";
	String StateApn = "";
	String UsernameApn = "";
	String PasswordApn = "";
	int isCustom = 0;
	private SMSsender sms = new SMSsender();
	/**
	 * msgt, Jsont, issOnt, isOnt and textt are filled just before the Missatgeria send in
	 * EnviaMissatge; Jsont is later handed to Missatgeria.processSMSresponse for request code 100.
	 */
	String msgt;
	int Jsont;
	String issOnt;
	Boolean isOnt;
	String textt;
	/**
	 * Set once the alias field gains focus; from then on the alias no longer mirrors the username.
	 */
	private Boolean aliasTouched = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step3_new);

		btnRegister  = findViewById(R.id.btnRegister);
		edtUsernamePlaceHolder = findViewById(R.id.edtUsernamePlaceHolder);
		edtPasswordPlaceHolder = findViewById(R.id.edtPasswordPlaceHolder);
		edtConfirmPasswordPlaceHolder = findViewById(R.id.edtConfirmPasswordPlaceHolder);
		edtEmailPlaceHolder = findViewById(R.id.edtEmailPlaceHolder);
		edtAliasPlaceHolder = findViewById(R.id.edtAliasPlaceHolder);

		Bundle bundle = getIntent().getExtras();
		// The device's default time zone ID is sent as TimeZone in both JSON payloads.
		ZonaHoraria = TimeZone.getDefault().getID();
		if (bundle != null) {
			cas = bundle.getString("Cas");
			// Each case reads only the extras that its later path sends; fields it does not read
			// keep their defaults above. Switching on a String needs cas to be non-null, so the
			// extras are expected to carry "Cas".
			switch (cas) {
				case "1":
					imeiPlaceHolder = bundle.getString("IMEIPlaceHolder");
					msisdnPlaceHolder = bundle.getString("MSISDNPlaceHolder");
					prefix = bundle.getString("Prefix");
					cilindrada = bundle.getInt("Cilindrada");
					kilometres = bundle.getInt("Kilometres");
					vehicleAny = bundle.getInt("VehicleAny");
					codigoPostal = bundle.getString("CodigoPostal");
					CodiPais = bundle.getString("CodiPais");
					deviceNamePlaceHolder = bundle.getString("DeviceNamePlaceHolder");
					idMarca = bundle.getInt("idMarca");
					idModel = bundle.getInt("idModel");
					idApn = -1;
					isCustom = -1;
					break;
				case "2":
					imeiPlaceHolder = bundle.getString("IMEIPlaceHolder");
					cilindrada = bundle.getInt("Cilindrada");
					kilometres = bundle.getInt("Kilometres");
					vehicleAny = bundle.getInt("VehicleAny");
					codigoPostal = bundle.getString("CodigoPostal");
					CodiPais = bundle.getString("CodiPais");
					deviceNamePlaceHolder = bundle.getString("DeviceNamePlaceHolder");
					idMarca = bundle.getInt("idMarca");
					idModel = bundle.getInt("idModel");
					idApn = -1;
					isCustom = -1;
					break;
				case "3":
					imeiPlaceHolder = bundle.getString("IMEIPlaceHolder");
					msisdnPlaceHolder = bundle.getString("MSISDNPlaceHolder");
					prefix = bundle.getString("Prefix");
					operador = bundle.getString("Operador");
					cilindrada = bundle.getInt("Cilindrada");
					kilometres = bundle.getInt("Kilometres");
					vehicleAny = bundle.getInt("VehicleAny");
					codigoPostal = bundle.getString("CodigoPostal");
					CodiPais = bundle.getString("CodiPais");
					deviceNamePlaceHolder = bundle.getString("DeviceNamePlaceHolder");
					idMarca = bundle.getInt("idMarca");
					idModel = bundle.getInt("idModel");
					ApnName = bundle.getString("ApnName");
					StateApn = bundle.getString("StateApn");
					UsernameApn = bundle.getString("Username");
					PasswordApn = bundle.getString("Password");
					isCustom = bundle.getInt("isCustom");
					idApn = bundle.getInt("idApn");
					break;
				case "4":
					imeiPlaceHolder = bundle.getString("IMEIPlaceHolder");
					msisdnPlaceHolder = bundle.getString("MSISDNPlaceHolder");
					prefix = bundle.getString("Prefix");
					operador = bundle.getString("Operador");
					ApnName = bundle.getString("ApnName");
					UsernameApn = bundle.getString("Username");
					PasswordApn = bundle.getString("Password");
					cilindrada = bundle.getInt("Cilindrada");
					kilometres = bundle.getInt("Kilometres");
					vehicleAny = bundle.getInt("VehicleAny");
					codigoPostal = bundle.getString("CodigoPostal");
					CodiPais = bundle.getString("CodiPais");
					deviceNamePlaceHolder = bundle.getString("DeviceNamePlaceHolder");
					idMarca = bundle.getInt("idMarca");
					idModel = bundle.getInt("idModel");
					StateApn = bundle.getString("StateApn");
					isCustom = 1;
					idApn = 0;
					break;
				case "5":
					imeiPlaceHolder = bundle.getString("IMEIPlaceHolder");
					cilindrada = bundle.getInt("Cilindrada");
					kilometres = bundle.getInt("Kilometres");
					vehicleAny = bundle.getInt("VehicleAny");
					codigoPostal = bundle.getString("CodigoPostal");
					CodiPais = bundle.getString("CodiPais");
					deviceNamePlaceHolder = bundle.getString("DeviceNamePlaceHolder");
					idMarca = bundle.getInt("idMarca");
					idModel = bundle.getInt("idModel");
					break;
			}
		}

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// dialogCorrectField returns 0 only when every check passes; otherwise it has
				// already shown the error dialog. Case "5" builds the payload without SIM data.
				if (dialogCorrectField(v) == 0){
					if (!cas.equals("5")) {
						CreaJson();
					}else {
						CreaJson2();
					}
				}
			}
		});

		btn_info_Pas3 = findViewById(R.id.btn_info_Pas3);
		btn_info_Pas3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAlert(R.string.information, R.string.Pas3Info);
			}

		});

		edtUsernamePlaceHolder.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Only auto-fill if the user hasn't manually edited the alias field
				if (!aliasTouched) {
					// Copies the username into the alias on every edit until aliasTouched is set,
					// so the alias check passes whenever the username is filled in and the alias
					// field was never focused.
					edtAliasPlaceHolder.setText(edtUsernamePlaceHolder.getText());
				}
			}
		});

		edtAliasPlaceHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Focus alone marks the alias as touched, even if the user then leaves it
					// unchanged.
					aliasTouched = true;
				}
			}
		});

	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure: username, password,
	 * confirmation and email for emptiness, then the email format, then the password match, and
	 * only when the passwords match, the alias. Emptiness is tested on trimmed text, but the
	 * password comparison uses the raw text, so "abc " and "abc" do not match. Returns 1 after
	 * showing one error dialog, or 0.
	 */
	public int dialogCorrectField(View v) {
		EditText edtUsernamePlaceHolder = findViewById(R.id.edtUsernamePlaceHolder);
		EditText edtPasswordPlaceHolder = findViewById(R.id.edtPasswordPlaceHolder);
		EditText edtConfirmPasswordPlaceHolder = findViewById(R.id.edtConfirmPasswordPlaceHolder);
		EditText edtEmailPlaceHolder = findViewById(R.id.edtEmailPlaceHolder);

		String txt1 = ""; // pre message
		String txt2 = ""; // field name
		String txt3 = ""; // post message
		int correctFields = 0;
		if (edtUsernamePlaceHolder.getText().toString().trim().length() == 0) { // Camp Username buit
			txt1 = getString(R.string.fieldCannotBeEmpty1);
			txt2 = getString(R.string.username);
			txt3 = getString(R.string.fieldCannotBeEmpty2);
			correctFields = 1;
		} else if (edtPasswordPlaceHolder.getText().toString().trim().length() == 0) { // Camp Password buit
			txt1 = getString(R.string.fieldCannotBeEmpty1);
			txt2 = getString(R.string.password);
			txt3 = getString(R.string.fieldCannotBeEmpty2);
			correctFields = 1;
		} else if (edtConfirmPasswordPlaceHolder.getText().toString().trim().length() == 0) { // Camp Confirmar password buit
			txt1 = getString(R.string.fieldCannotBeEmpty1);
			txt2 = getString(R.string.confirmPassword);
			txt3 = getString(R.string.fieldCannotBeEmpty2);
			correctFields = 1;
		} else if (edtEmailPlaceHolder.getText().toString().trim().length() == 0) { // Camp Email buit
			txt1 = getString(R.string.fieldCannotBeEmpty1);
			txt2 = getString(R.string.email);
			txt3 = getString(R.string.fieldCannotBeEmpty2);
			correctFields = 1;
		} else if (!Util.isValidEmail(edtEmailPlaceHolder.getText().toString()) ) { // Camp Email format incorrecte
			// Only txt3 is set here, so the joined message is two spaces followed by the email
			// hint text.
			txt3 = getString(R.string.emailPlaceHolder);
			correctFields = 1;
		} else if (edtPasswordPlaceHolder.getText().toString().equals(edtConfirmPasswordPlaceHolder.getText().toString())) { // Coincidencia password
			if (edtAliasPlaceHolder.getText().toString().trim().length() == 0) { // Camp Alias buit
				txt1 = getString(R.string.fieldCannotBeEmpty1);
				txt2 = getString(R.string.alias);
				txt3 = getString(R.string.fieldCannotBeEmpty2);
				correctFields = 1;
			}
		} else {
			Log.i("INFO", "no coincideixen");
			// The mismatch text goes in the middle slot, so it shows with one space on each side
			// of it.
			txt2 = getString(R.string.passwordsDoNotMatch);
			correctFields = 1;
		}
		if (correctFields == 1){
			// For an empty field this reads as the prefix text, the field name and the suffix
			// text, separated by single spaces.
			String m_Text = txt1 + " " + txt2 + " " + txt3;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Error);
			builder.setMessage(m_Text);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			Dialog alertDialog = builder.create();
			alertDialog.show();
		}
		return correctFields;
	}

	// For Info register
	public void showAlert(int title, int message, final boolean backToMainScreen) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The user has read the info and closes the dialog
			}
		});
		// Only a cancel, from the back button or a touch outside since the dialog is cancelable,
		// reaches this listener. Pressing OK dismisses without cancelling, so OK never returns to
		// the main screen.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (backToMainScreen) {
					// If backToMainScreen = true and when the user hits the background to close the dialog.
					// Returns to the main screen
					Intent intent = new Intent(RegisterStep3NewActivity.this, MainActivity.class);
					startActivity(intent);
					dialog.cancel();
				}
			}
		});
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Returns 1 when the default unit locale is imperial, otherwise the current field value. The
	 * field is never reset to 0, so once it is 1 it stays 1 for this activity. The result fills
	 * MetricsId in both the user and the vehicle objects.
	 */
	public int Metric() {

		if (UnitLocale.getDefault() == UnitLocale.Imperial) {
			metric = 1;
		}
		return metric;
	}

	/**
	 * Builds the full payload of userNew, vehicleNew and simNew, which holds its own Apn object,
	 * for every case except "5". It is sent only when ComprovacioCob reports a ready SIM and a
	 * connected network. A JSONException is printed and nothing is sent.
	 */
	public void CreaJson () {
		try {

			// For example, prefix "+34" and number "600 123 456" give "+34600 123 456". userNew
			// gets it with the spaces removed, "+34600123456", while simNew keeps them. In case 2
			// the defaults give "+34000000000".
			String msisdncompeto = prefix + msisdnPlaceHolder;
			JSONObject postparams = new JSONObject();
			JSONObject userNew = new JSONObject();
			userNew.put("DeviceName", deviceNamePlaceHolder);
			userNew.put("Imei", imeiPlaceHolder);
			userNew.put("Msisdn", msisdncompeto.replace(" ", ""));
			userNew.put("User", edtUsernamePlaceHolder.getText().toString());
			userNew.put("Password", edtPasswordPlaceHolder.getText().toString());
			userNew.put("Email", edtEmailPlaceHolder.getText().toString());
			userNew.put("AppType", "1");
			userNew.put("TimeZone", ZonaHoraria);
			userNew.put("MetricsId", Metric());
			userNew.put("AliasFriends", edtAliasPlaceHolder.getText());
			postparams.put("userNew", userNew);

			JSONObject vehicleNew = new JSONObject();
			vehicleNew.put("IdMovil", 0);
			vehicleNew.put("IdMarca", idMarca);
			vehicleNew.put("IdModel", idModel);
			vehicleNew.put("Cilindrada", cilindrada);
			vehicleNew.put("Kms", kilometres);
			vehicleNew.put("AnyVehiculo", vehicleAny);
			vehicleNew.put("CodiPais", CodiPais);
			vehicleNew.put("Cp", codigoPostal);
			vehicleNew.put("MetricsId", Metric());
			postparams.put("vehicleNew", vehicleNew);

			JSONObject simNew = new JSONObject();
			simNew.put("Msisdn", msisdncompeto);
			simNew.put("IdApn", idApn);
			JSONObject apnNew = new JSONObject();
			apnNew.put("IdApn", idApn);
			apnNew.put("StateApn", StateApn);
			apnNew.put("OperatorName", operador);
			apnNew.put("ApnName", ApnName);
			apnNew.put("UserName", UsernameApn);
			apnNew.put("Password", PasswordApn);
			apnNew.put("IsCustomApn", isCustom);
			simNew.put("Apn", apnNew);
			postparams.put("simNew", simNew);

			if (ComprovacioCob()) {
				invokeWS("RegisterAppUserV2", postparams);
			} else {
				showAlert(R.string.Error, R.string.NoconexionSMS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case "5" payload: Imei and Msisdn are sent as the number 0, there is no simNew object, and
	 * it goes out without the coverage check that CreaJson makes.
	 */
	public void CreaJson2 () {
		try {
			JSONObject postparams = new JSONObject();
			JSONObject userNew = new JSONObject();
			userNew.put("DeviceName", deviceNamePlaceHolder);
			userNew.put("Imei", 0);
			userNew.put("Msisdn", 0);
			userNew.put("User", edtUsernamePlaceHolder.getText().toString());
			userNew.put("Password", edtPasswordPlaceHolder.getText().toString());
			userNew.put("Email", edtEmailPlaceHolder.getText().toString());
			userNew.put("AppType", "1");
			userNew.put("TimeZone", ZonaHoraria);
			userNew.put("MetricsId", Metric());
			userNew.put("AliasFriends", edtAliasPlaceHolder.getText());
			postparams.put("userNew", userNew);

			JSONObject vehicleNew = new JSONObject();
			vehicleNew.put("IdMovil", 0);
			vehicleNew.put("IdMarca", idMarca);
			vehicleNew.put("IdModel", idModel);
			vehicleNew.put("Cilindrada", cilindrada);
			vehicleNew.put("Kms", kilometres);
			vehicleNew.put("AnyVehiculo", vehicleAny);
			vehicleNew.put("CodiPais", CodiPais);
			vehicleNew.put("Cp", codigoPostal);
			vehicleNew.put("MetricsId", Metric());
			postparams.put("vehicleNew", vehicleNew);
			invokeWS("RegisterAppUserOpenApp", postparams);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * PUTs the JSON body and acts on the register result. The URL is built only when the action
	 * fits the case: RegisterAppUserOpenApp for "5" and RegisterAppUserV2 otherwise. With any
	 * other pairing url stays null.
	 */
	public void invokeWS(final String action, JSONObject postparams) {
		String url = null;
		StringEntity entity = null;

		try {
			// The body is sent as UTF-8 text; if building it fails, entity stays null.
			entity = new StringEntity(postparams.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cas.equals("5")){
			// matches treats its argument as a regular expression; these action names hold no
			// special characters, so it acts like equals.
			if (action.matches("RegisterAppUserOpenApp")) {
				Log.i("INFO","SI ES RegisterAppUserOpenApp");

				url = wS.createRegisterURLV2(action);

				Log.i("JSONregistreURL",url);
			}
		} else {
			if (action.matches("RegisterAppUserV2")) {
				Log.i("INFO","SI ES RegisterAppUserV2");

				url = wS.createRegisterURLV2(action);
				Log.i("JSONregistreURLOpen",url);
			}
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.put(this, url, entity, RequestParams.APPLICATION_JSON, new TextHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers,
								  String responseString) {

				Log.i("INFO", "onSuccess");

				// Any code other than 1, 208 and 357 falls through to a generic error dialog whose
				// text comes from getErrorMessage.
				responseRegister = wS.getResponseRegister(responseString);

				if (responseRegister == 1) { // Registrar-se correctament
					int simType = wS.getTypeSim(responseString);
					int pendingActiveSim = wS.getPendingActivateSim(responseString);
					int devType = wS.getDeviceType(responseString);
					// Overwrites the stored number with the server's, so later SMS intents and the
					// Missatgeria send go to that number rather than the one passed in from the
					// previous step.
					msisdnPlaceHolder = wS.getMsisdn(responseString);
					// SIM type 2 with a pending activation needs the SIM change confirmed first.
					// The user has to press OK, which sends command 1 and continues the flow in
					// invokeWSchangesim.
					if (simType == 2 && pendingActiveSim == 1) {

						Spanned txt = HtmlCompat.fromHtml(getString(R.string.infoEmnify1), HtmlCompat.FROM_HTML_MODE_LEGACY);
						final AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep3NewActivity.this);
						builder.setTitle(R.string.information);
						builder.setMessage(txt);
						builder.setCancelable(false); // Botó "back" aturat
						builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// If the user hits button OK
								int command = 1;

								invokeWSchangesim(imeiPlaceHolder, edtUsernamePlaceHolder.getText().toString(), edtPasswordPlaceHolder.getText().toString(), command, "ChangeSIMservice", devType);

							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();

					} else {

						// Send the register SMS to the device
						if (!cas.equals("5")) {

							try {
								// Exceptions from the SMS step are caught and reported with an
								// error dialog.
								EnviaMissatge(devType, cas);
							}catch (Exception e) {
								showAlert(R.string.Error, R.string.smsSentError);
							}

						} else {
							showAlertReg(R.string.app_name, R.string.registerOK);
						}
					}
				} else if (responseRegister == 208) { // Username already exists
					showAlert(R.string.app_name, R.string.usernameExists);
				} else if (responseRegister == 357) { // Alias already exists
					showAlert(R.string.app_name, R.string.aliasExists);
				} else { // Altres errors
					Log.i("INFO", "responseLogin:" + responseRegister);
					// Map error code to message
					int errMessage = wS.getErrorMessage(responseRegister);
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep3NewActivity.this);
					builder.setTitle(R.string.Error);
					builder.setMessage(errMessage);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					Dialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
			// Any HTTP failure or network error shows the same no-connection message; the status
			// code is not inspected.
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				showAlert(R.string.Error, R.string.NoconexionRe);
			}
		});
	}

	// FUNCTIONS TO SEND SMS
	public void EnviaMissatge(int DevType, String cas) {

		// Only cases "3" and "4" send the APN setup command first. The kilometre command after the
		// switch runs in every case, so these two cases open two composers, each with request code
		// 102, and each result reaches onActivityResult and shows its own dialog.
		switch (cas) {
			case "3": case "4": // CUSTOM APN AND OPERATOR APN
				// Device type 54 uses the Conc form of the command, and that form is sent without
				// the UNSUPPORTED check applied to other types.
				if (DevType == 54) {
					String txt2 = ATLProtocol.getLowRegister2CommandConc(DevType, ApnName, UsernameApn, PasswordApn);
					Intent intent2 = new Intent(Intent.ACTION_SENDTO);
					intent2.setData(Uri.parse("smsto:" + msisdnPlaceHolder));
					intent2.putExtra("sms_body", txt2);
					// exit_on_sent asks the SMS app to return after sending, so that
					// onActivityResult receives the outcome.
					intent2.putExtra("exit_on_sent", true);
					startActivityForResult(intent2, 102);
				} else {
					String lowRegisterCommand2 = ATLProtocol.getLowRegister2Command(DevType, ApnName, UsernameApn, PasswordApn);
					if (!lowRegisterCommand2.equals("UNSUPPORTED")) {
						Intent intent2 = new Intent(Intent.ACTION_SENDTO);
						intent2.setData(Uri.parse("smsto:" + msisdnPlaceHolder));
						intent2.putExtra("sms_body", lowRegisterCommand2);
						intent2.putExtra("exit_on_sent", true);
						startActivityForResult(intent2, 102);
					} else {
						showAlert(R.string.Error, R.string.error100);
					}
				}
		}

		// Kilometre register command for the vehicle
		String txt1 = ATLProtocol.getLowRegisterCommand(DevType, kilometres);
		if (!txt1.equals("UNSUPPORTED")) {
			UsersSQLiteHelper usersdb = new UsersSQLiteHelper(this, "DBUsers", null, 1);
			SQLiteDatabase dbusers = usersdb.getWritableDatabase();
			// Integer.valueOf throws on a non-numeric cas. Callers catch this and show an error.
			int caract = Integer.valueOf(cas);
			// The case code is used as a number to look up the options together with the device
			// type.
			comM = usersdb.ReturnCommMethodOpts(dbusers, caract, DevType);
			// For type 54 the UNSUPPORTED check was made on txt1, but txt2, the Conc form, is what
			// gets sent.
			if (DevType == 54) {
				String txt2 = ATLProtocol.getLowRegisterCommandConc(DevType, kilometres);
				if (cas.equals("2")) { // If it is only IMEI, send through Missatgeria
					msgt = txt2;
					issOnt = "";
					textt = "";
					isOnt = true;
					Jsont = 9;
					// The values 17 and 9 are passed through as they stand; 9 matches the Jsont
					// value stored just above. A return of 2 shows the connection error, and any
					// other value counts as registered and leads back to the main screen.
					int recon = Missatgeria.Missatge(comM, txt2, 17, msisdnPlaceHolder, this, edtUsernamePlaceHolder.getText().toString(), edtPasswordPlaceHolder.getText().toString(), imeiPlaceHolder, "", "", true, 9);
					if (recon == 2) { // Error sending Conc
						showAlert(R.string.Error, R.string.NoconexionSet);
					} else {
						showAlertReg(R.string.app_name, R.string.registerOK);
					}
				} else { // Send through the SMS app
					Intent intent3 = new Intent(Intent.ACTION_SENDTO);
					intent3.setData(Uri.parse("smsto:" + msisdnPlaceHolder));
					intent3.putExtra("sms_body", txt2);
					intent3.putExtra("exit_on_sent", true);
					startActivityForResult(intent3, 102);
				}
			} else {
				// Device types other than 54 always send the plain kilometre command through the
				// composer, whatever the case.
				Intent intent3 = new Intent(Intent.ACTION_SENDTO);
				intent3.setData(Uri.parse("smsto:" + msisdnPlaceHolder));
				intent3.putExtra("sms_body", txt1);
				intent3.putExtra("exit_on_sent", true);
				startActivityForResult(intent3, 102);
			}
		} else {
			showAlert(R.string.Error, R.string.error100);
		}
	}

	/**
	 * Returns true only when the SIM state is READY and an active network reports connected. With
	 * no ready SIM or no network it returns false, and CreaJson then shows NoconexionSMS instead
	 * of registering.
	 */
	public boolean ComprovacioCob() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean SimState;
		SimState = false;
		if(TelephonyManager.SIM_STATE_READY==telManager.getSimState()){ //Confirma que la SIM està preparada
			SimState = true;
		}
		if (SimState){
			boolean Conected = true;
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); // Comprova si se disposa d'accés a la xarxa
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
				Conected = false;
			}
			return Conected;
		} else {
			return false;
		}
	}

	/**
	 * Handles composer results other than request code 100. Success goes through showAlertReg, so
	 * OK leads back to MainActivity.
	 */
	public void processSMSresponse(Boolean ok){
		if(ok) {
			showAlertReg(R.string.deviceTab, R.string.smsSentOk);
		}else {
			showAlert(R.string.Error, R.string.smsSentError);
		}
	}

	/**
	 * Not cancelable, so only OK closes it. Unlike showAlertReg it stays on this screen, and the
	 * user can correct the fields and retry.
	 */
	public void showAlert(int titleStr, int messageStr) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleStr);
		builder.setMessage(messageStr);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Same as showAlert, but OK opens MainActivity; used once registration or the SMS step has
	 * finished.
	 */
	public void showAlertReg(int titleStr, int messageStr) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleStr);
		builder.setMessage(messageStr);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(RegisterStep3NewActivity.this, MainActivity.class);
				startActivity(intent);
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 111 repeats the register click when the permission is granted, so
		// validation and the payload are rebuilt from the current fields; any other code is
		// ignored.
		switch (requestCode) {
			case 111:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					btnRegister.callOnClick();
				} else {
					showAlert(R.string.Error, R.string.permisionSMS);
				}
				return;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Only RESULT_OK counts as sent; a cancelled composer is reported as an error.
		Boolean ok = resultCode == RESULT_OK;
		// Code 100 results go to Missatgeria with the Jsont stored when the message was sent.
		// Every other code, including 102 from the composer intents here, goes to the local
		// handler.
		if (requestCode == 100){

			Missatgeria.processSMSresponse(ok, RegisterStep3NewActivity.this, Jsont);

		}else{
			processSMSresponse(ok);

		}

	}

	/**
	 * Confirms the SIM change on the server with a 50-second timeout. A result other than 1 still
	 * reports registration as OK, without sending the SMS. A request failure is logged and shown
	 * as a connection error.
	 */
	public void invokeWSchangesim(String imei, String user, String pwd, int command, final String action, int devType) {

		String url = null;
		try {

			// url stays null unless the action is ChangeSIMservice, which is the only value
			// invokeWS passes.
			if (action.matches("ChangeSIMservice")) {
				Log.i("INFO","SI ES ChangeSIMservice");

				url = wS.createChangesimURL(imei, user, pwd, command, action);
			}

			AsyncHttpClient client = new AsyncHttpClient();
			// setTimeout takes milliseconds, so 50000 gives the 50 seconds.
			client.setTimeout(50000);

			client.put(url, new TextHttpResponseHandler() {

				public void onSuccess(int statusCode, Header[] headers,
									  String responseString) {
					try {

						Log.i("INFO","invokeWSchangesim onSuccess " + responseString);

						// Only a result of 1 goes on to send the device commands; in case "5" it
						// still just reports success.
						int responseI = wS.getResult3(responseString);

						if (responseI != 1)	{
							showAlertReg(R.string.app_name, R.string.registerOK);
						}else{

							if (cas.equals("5")) {
								showAlertReg(R.string.app_name, R.string.registerOK);
							}else {
								try {
									EnviaMissatge(devType, cas);
								} catch (Exception e) {
									showAlert(R.string.Error, R.string.smsSentError);
								}
							}

						}

					} catch (Exception e) {
						// Exceptions inside the handler are only logged, so the user sees no
						// dialog for them.
						Log.e("INFO", "Catch invokeWSchangesim " + e.toString());
					}
				}

				public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {
					Log.e("INFO"," invokeWSchangesim onFailure");
					showAlert(R.string.Error, R.string.Noconexion);
				}
			});

		} catch (Exception e) {
			// Covers errors while building the client, URL or request; these are logged and no
			// dialog is shown.
			Log.e("INFO", "Catch2 invokeWSchangesim" + e.toString());
		}


	}


}
