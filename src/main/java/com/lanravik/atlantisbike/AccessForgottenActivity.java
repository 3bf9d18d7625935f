/*
 * Lets a user recover access by entering either a known username or a known e-mail address. Each
 * button checks its field with isDataCorrect, then calls invokeWS with the value, a request type
 * ("1" for username, "2" for e-mail) and the device language. invokeWS builds the RequestPassword
 * URL, stores the type in paramType and sends an asynchronous GET. The callback turns the reply
 * into a code and calls showAlert, which either confirms and leads back to MainActivity or shows
 * an error message.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.Locale;

public class AccessForgottenActivity extends AppCompatActivity {

    private Button btnRequestUsername;
    private Button btnRequestEmail;
    /**
     * Builds the request URL, parses the text reply into an integer code and maps error codes to
     * string resources.
     */
    private WebService wS = new WebService();
    /**
     * Request type of the latest call, "1" for username or "2" for e-mail; invokeWS writes it
     * before sending, and the response callback reads it to pick the success dialog's title.
     */
    private String paramType = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_forgotten);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnRequestUsername = (Button) findViewById(R.id.btnRequestUsername);
        btnRequestEmail = (Button) findViewById(R.id.btnRequestEmail);

        btnRequestUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is looked up on every click, and its value is trimmed, so input made
                // only of spaces counts as empty.
                EditText edtKnownUsername=(EditText) findViewById(R.id.edtKnownUsername);

                if(isDataCorrect(edtKnownUsername.getText().toString().trim(),getString(R.string.username))){
                    //Check locale
                    String langease;
                    // Locale.getLanguage gives the device's language code, such as "en", which is
                    // sent as the third parameter.
                    langease = Locale.getDefault().getLanguage();
                    String[] params={edtKnownUsername.getText().toString().trim(),"1", langease};
                    invokeWS("RequestPassword",params);
                }
            }
        });


        btnRequestEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edtKnownEmail=(EditText) findViewById(R.id.edtKnownEmail);

                if(isDataCorrect(edtKnownEmail.getText().toString().trim(),getString(R.string.email))){

                    //Check locale
                    String langease;
                    langease = Locale.getDefault().getLanguage();
                    // Same parameter order as the username request, but with type "2", which later
                    // makes the success dialog show the e-mail title.
                    String[] params={edtKnownEmail.getText().toString().trim(),"2",langease};
                    invokeWS("RequestPassword", params);
                }
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_access_forgotten, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to check if the data inserted is correct
     * @param data value entered by the user
     * @param fieldName name of the field, used in the error message
     * @return true if the value can be sent
     */
    public boolean isDataCorrect(String data, String fieldName){
        // An empty value shows fieldCannotBeEmpty formatted with the field's label, and returning
        // false stops the request.
        if ((data.length()==0)){
            showAlert(R.string.Error, String.format(getString(R.string.fieldCannotBeEmpty),fieldName), false);
            return false;
        }
        // The e-mail format check is selected by comparing the label with the localized email
        // string, so it runs only for the e-mail field; a username passes as soon as it is
        // non-empty.
        if (fieldName.equals(getString(R.string.email))){
            if (!Util.isValidEmail(data)){
                showAlert(R.string.Error, getString(R.string.emailFormatError), false);
                return false;
            }
        }

        return true;
    }

    /**
     * Method to invoke the web service
     * @param wSname name of the web service
     */

    public void invokeWS(String wSname, final String ... params){
        String url=null;

        // matches() treats its argument as a regular expression and must match the whole name;
        // only "RequestPassword" builds a URL, with params in the order value, type, language.
        if (wSname.matches("RequestPassword")) {
            url = wS.createRequestPasswordURL(params[0],params[1], params[2],wSname);
            // Remember whether the request was made by username ("1") or by e-mail ("2")
            paramType = params[1];
        }


        AsyncHttpClient buserClient=new AsyncHttpClient();
        buserClient.get(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,String response) {
                int responseRequestPassword=0;

                // The reply text becomes an integer code; 1 means the request was accepted, and
                // any other value is turned into a message resource by getErrorMessage.
                responseRequestPassword=wS.getResponseRequestPassword(response);
                if(responseRequestPassword==1){

                    // paramType chooses the dialog title; close is true, so dismissing this dialog
                    // leads back to MainActivity.
                    if ("1".equals(paramType))
                        showAlert(R.string.recoverByKnownUsername, getString(R.string.recoverResultOK),true);
                    if ("2".equals(paramType))
                        showAlert(R.string.recoverByKnownEmail, getString(R.string.recoverResultOK),true);
                }
                else{ // There is an error
                    int errorMessage=wS.getErrorMessage(responseRequestPassword);
                    showAlert(R.string.Error,getString(errorMessage), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request has no reply to parse, so the fixed code 100 is passed to
                // getErrorMessage to choose the message.
                int errorMessage=wS.getErrorMessage(100);
                showAlert(R.string.Error, getString(errorMessage), false);
            }
        });
    }

    /**
     * Method to show the alert messages
     */
    public void showAlert(int title, String message, final boolean close){
        // Builds a dialog with a single OK button. When close is true, both pressing OK and
        // cancelling (allowed by setCancelable, for example with the back key) open MainActivity;
        // with close false the dialog only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (close){
                            Intent mainScreen= new Intent(AccessForgottenActivity.this, MainActivity.class);
                            startActivity(mainScreen);
                            dialog.dismiss();
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {


                if (close) {

                    Intent mainScreen = new Intent(AccessForgottenActivity.this, MainActivity.class);
                    startActivity(mainScreen);
                    dialog.cancel();
                }

            }

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart AccessForgottenActivity");

        super.onRestart();

        // This activity's onStart and onStop leave the counter unchanged, so the value read here
        // comes only from other activities.
        if(GlobalVars.getActivities()==0) {
            Log.i("INFO","BACK FROM BACKGROUND");
        }

    }

    /**
     * Called when leaving the activity
     */
    @Override
    protected void onStop() {
        Log.i("INFO", "onStop AccessForgottenActivity");
        super.onStop();
    }

    /**
     * Called when starting the activity
     */
    @Override
    protected void onStart() {
        Log.i("INFO", "onStart AccessForgottenActivity");
        super.onStart();
    }
}
