/*
 * Lets the user change the account e-mail address. The button checks that the field is not blank
 * and passes Util.isValidEmail, then sends user name, password hash and new address through
 * invokeWS as a PUT. A response code of 1 stores the address under currentEmail in the local users
 * database and confirms; other codes show a mapped error. onStart and onStop keep the shared
 * global count of started activities.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Activity in which the user can change his e-mail account.
 *
 */
public class ChangeUserEmailActivity extends AppCompatActivity {

	/* Web Service */
	WebService wS = new WebService();
	/* EditText for New Email Account */
	private EditText edtNewEmail;
	/**
	 * Captured at click time and read in the success callback, so later edits to the field do not
	 * change what is stored.
	 */
	private String newEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_user_email);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Button btnChangeEmail = findViewById(R.id.btnChangeEmail);
		edtNewEmail = findViewById(R.id.edtEmailPlaceHolder);

		btnChangeEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isDataCorrect()) {
					newEmail = edtNewEmail.getText().toString();

					String username = GlobalVars.getUserDB();
					String passhash  = GlobalVars.getPassDB();
					// Positional order used by invokeWS: user name, password hash, new e-mail.
					String data[] = { username, passhash, newEmail};

					String method = "ChangeEmail";
					invokeWS(method, data);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_change_user_email, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_device: {
			// Concox devices get their own device table activity.
			if (GlobalVars.getConcox())
				startActivity(new Intent(this, DeviceTableActivityConcox.class));
			else
				startActivity(new Intent(this, DeviceTableActivity.class));

			return true;
		}
		case R.id.action_events:

			// Communication types 2 and 3 open HistoricalActivtiy, other types
			// EventsTableActivity, both with the events extra set to true.
			if ((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3)) {
				Intent intent = new Intent(this, HistoricalActivtiy.class);
				intent.putExtra("events", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, EventsTableActivity.class);
				intent.putExtra("events", true);
				startActivity(intent);
			}

			return true;
		case R.id.action_map: {
			Intent i = new Intent(this, RouteMapActivity.class);
			startActivity(i);
			return true;
		}
		case R.id.action_settings: {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;
		}
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	public void invokeWS(String method, String... data) {
		AsyncHttpClient client = new AsyncHttpClient();
		String newURL;
		// Only ChangeEmail builds a URL, from the three values in order.
		if (method.matches("ChangeEmail")) {
			newURL = wS.createChangeEmailURL(data[0], data[1], data[2], method);
		} else {
			newURL = null;
		}

		// The request is asynchronous; the callbacks read newEmail when the response arrives.
		client.put(newURL, new TextHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers,
					String response) {
				// called when response HTTP status is "200 OK"
				int responseCode = wS.getResponseChangeEmail(response);
				// A code of 1 means success; other codes are mapped by getErrorMessage to a string
				// resource.
				if (responseCode == 1) {

					savePreferences("currentEmail", newEmail);
					showAlert(R.string.changeUserEmail, R.string.userEmailChangedOK);
				} else {
					int errorCode = wS.getErrorMessage(responseCode);
					showAlert(R.string.Error, errorCode);
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					String errorResponse, Throwable e) {
				// called when the request fails
				showAlert(R.string.Error, R.string.Noconexion);
			}
		});

	}

	@Override
	protected void onPause() {
		Log.e("INFO", "onPause ChangeUserEmailActivity");
		super.onPause();

	}

	/**
	 * This method verify if all the mandatory data for change the user e-mail has been entered by the user. 
	 * 
	 */
	public boolean isDataCorrect() {

		String fieldError = "";
		boolean correct = true;

		// Verify that new email account is entered and has the correct format
		if (edtNewEmail.getText().toString().trim().length() == 0) {
			// fieldCannotBeEmpty is used as a format string with the e-mail label filled in.
			fieldError = String.format(this.getString(R.string.fieldCannotBeEmpty), this.getString(R.string.email));
			correct = false;
			showAlert(R.string.Error, fieldError);
		} else if (!Util.isValidEmail(edtNewEmail.getText().toString())) {
			correct = false;
			showAlert(R.string.Error, R.string.emailFormatError);
		}

		return correct;
	}


	// Stores the value in the local database.
	public void savePreferences(String key, String value) {
		// Writes to the DBUsers database through ComprovaDetail, not to shared preferences.
		UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
		SQLiteDatabase db = usdbh.getWritableDatabase();
		usdbh.ComprovaDetail(db, value, key);
		usdbh.close();

	}

	// Show Alert with message for user
	public void showAlert(int title, int msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Show Alert with message for user
	public void showAlert(int title, String msg) {

		// String overload for messages built at run time, such as the formatted empty-field error.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onRestart() {
		Log.i("INFO", "onRestart ChangeUserEmailActivity");
		super.onRestart();
		// A count of 0 here means no activity of the app was started when this one restarts.
		if (GlobalVars.getActivities() == 0) {
			Log.i("INFO", "BACK FROM BACKGROUND");
		}
	}

	@Override
	protected void onStop() {
		Log.i("INFO", "onStop ChangeUserEmailActivity");
		super.onStop();
		// Pairs with the increment in onStart so the global count stays balanced.
		GlobalVars.setActivities(GlobalVars.getActivities() - 1);
	}

	@Override
	protected void onStart() {
		Log.i("INFO", "onStart ChangeUserEmailActivity");
		super.onStart();
		GlobalVars.setActivities(GlobalVars.getActivities() + 1);
	}

}
