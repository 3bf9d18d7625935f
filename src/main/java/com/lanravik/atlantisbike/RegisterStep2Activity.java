/*
 * Runs the second registration screen. It receives the device name, IMEI and MSISDN extras from
 * RegisterStep1Activity and collects a username, password, confirmation and email. When the button
 * is pressed, dialogCorrectField must return 0 before anything is sent. The six values then go in
 * a fixed order to invokeWS, which builds the URL with WebService.createRegisterURL and posts it
 * with AsyncHttpClient. The response code from WebService.getResponseLogin decides the outcome: 1
 * shows a success alert that leads to MainActivity, and any other value shows the text from
 * getErrorMessage. A network failure shows the exception or body text instead.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterStep2Activity extends AppCompatActivity {

	private Button btnRegister;
	private EditText edtUsernamePlaceHolder;
	private EditText edtPasswordPlaceHolder;
	private EditText edtConfirmPasswordPlaceHolder;
	private EditText edtEmailPlaceHolder;
	
	/**
	 * These stay null if the activity is started without extras, and they are then passed into the
	 * request array as null.
	 */
	String deviceNamePlaceHolder =null;
	String imeiPlaceHolder =null;
	String msisdnPlaceHolder =null;
	
	/**
	 * This one WebService instance both builds the request URL and parses the response.
	 */
	WebService wS = new WebService();
	
	/**
	 * Set in onSuccess to the code parsed from the last response.
	 */
	int responseLogin = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step2);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		btnRegister = (Button) findViewById(R.id.btnRegister);
		edtUsernamePlaceHolder = (EditText) findViewById(R.id.edtUsernamePlaceHolder);
		edtPasswordPlaceHolder = (EditText) findViewById(R.id.edtPasswordPlaceHolder);
		edtConfirmPasswordPlaceHolder = (EditText) findViewById(R.id.edtConfirmPasswordPlaceHolder);
		edtEmailPlaceHolder = (EditText) findViewById(R.id.edtEmailPlaceHolder);
		
		//Es recullen els extres que s'han passat per intent
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the starting Intent carries no extras, so nothing is read in
		// that case.
		if (extras != null) {
			deviceNamePlaceHolder = extras.getString("DeviceNamePlaceHolder");
			imeiPlaceHolder = extras.getString("IMEIPlaceHolder");
			msisdnPlaceHolder = extras.getString("MSISDNPlaceHolder");

			Log.i("INFO", deviceNamePlaceHolder);
		}
		
		//Click en el botó per fer el Register
	    btnRegister.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View view) {
	    	if(dialogCorrectField(view)==0){
	        //S'obtenen les dades per passar als paràmetres de la crida de WebService
	        String username = String.valueOf(edtUsernamePlaceHolder.getText());
	        String password = String.valueOf(edtPasswordPlaceHolder.getText());
	        String email = String.valueOf(edtEmailPlaceHolder.getText());
	        
	        //S'fa el paquet de paràmetres per a passar als WS
	        String[] dades = new String[] {deviceNamePlaceHolder,imeiPlaceHolder,msisdnPlaceHolder,username,password,email};

	        Log.i("INFO", dades[0]+dades[1]+dades[2]+dades[3]+dades[5]);


	        //S'invoca el WS RegisterUser i es passa el paquet de paràmetres
	        invokeWS("RegisterUser", dades);
	        
	        Log.i("INFO", "Despres de WS");
	    }}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
//Diferents dialegs que avisen de que hi ha dades que no hi han estat introduides correctament
		public int dialogCorrectField(View v){   
	    	EditText edtUsernamePlaceHolder = (EditText) findViewById(R.id.edtUsernamePlaceHolder);
	    	EditText edtPasswordPlaceHolder = (EditText) findViewById(R.id.edtPasswordPlaceHolder);
	    	EditText edtConfirmPasswordPlaceHolder = (EditText) findViewById(R.id.edtConfirmPasswordPlaceHolder);
	    	EditText edtEmailPlaceHolder = (EditText) findViewById(R.id.edtEmailPlaceHolder);
	    	String message1="";
	    	String message2="";
	    	String message3="";
	    	int error = 0;
	    	
	    	// The checks run in order (username, password and confirmation empty, email empty,
	    	// email format, then password match), and only the first failure is reported. The
	    	// emptiness checks use trimmed text.
	    	if (edtUsernamePlaceHolder.getText().toString().trim().length() == 0){
	    		message1 = getString(R.string.fieldCannotBeEmpty1);
	    		message2 = getString(R.string.username);
	    		message3 = getString(R.string.fieldCannotBeEmpty2);
	    		error = 1;
	    	}else if (edtPasswordPlaceHolder.getText().toString().trim().length() == 0){
	    		message1 = getString(R.string.fieldCannotBeEmpty1);
	    		message2 = getString(R.string.password);
	    		message3 = getString(R.string.fieldCannotBeEmpty2);
	    		error = 1;
	    	}else if (edtConfirmPasswordPlaceHolder.getText().toString().trim().length() == 0){
	    		message1 = getString(R.string.fieldCannotBeEmpty1);
	    		message2 = getString(R.string.confirmPassword);
	    		message3 = getString(R.string.fieldCannotBeEmpty2);
	    		error = 1;
	    	}else	{
	    		if(edtEmailPlaceHolder.getText().toString().trim().length() == 0){
	    			message1 = getString(R.string.fieldCannotBeEmpty1);
	        		message2 = getString(R.string.email);
	        		message3 = getString(R.string.fieldCannotBeEmpty2);
	        		error = 1;
	    		}else if (!Util.isValidEmail(edtEmailPlaceHolder.getText().toString())){
	    			message3 = getString(R.string.emailPlaceHolder);
		    		error = 1;
	    		}else if (!edtPasswordPlaceHolder.getText().toString().equals(edtConfirmPasswordPlaceHolder.getText().toString())){
	    			Log.i("INFO", "no coincideixen");
	    			message2 = getString(R.string.passwordsDoNotMatch);
	    			error = 1;
	    		}
	    	}
	    	
	    	if (error==1){
		    	String message=message1+" "+message2+" "+message3;
			    // Alert Dialog Builder
			      AlertDialog.Builder builder = new AlertDialog.Builder(this);
			          builder.setTitle(R.string.Error);
			          builder.setMessage(message);
			          builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int which) {
			            	  dialog.cancel();
			              }
			          });
			          builder.create().show();
		        }
	    	
	    	return error;
	    }
		
		public String urlEncoderTheString (String s) {
	        try {
	            s = URLEncoder.encode(s, "UTF-8");

	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	       return s;
	    }
		

		/**
		 * Takes an operation name and the request values. Only "RegisterUser" builds a URL.
		 * String.matches treats its argument as a regex, but "RegisterUser" has no special
		 * characters, so this is an exact whole-string match. Any other name leaves URL null.
		 */
		public void invokeWS(String case01,final String ... dades){
			
		String URL = null ;
		
		if (case01.matches("RegisterUser"))
		{
		 //Si l'string passada per paràmetre és RegisterUser...
		Log.i("INFO", "SI ES RegisterUser");
		
		URL = wS.createRegisterURL(dades[0],dades[1],dades[2],dades[3],dades[4],dades[5], case01);
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
        // The callbacks below run later, after invokeWS has already returned.
        client.post(URL, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
            	Log.i("INFO", "onSuccess");
            	responseLogin = wS.getResponseLogin(s);
    	        
    	        // A code of 1 means success. showAlert is called with exit set to true, so closing
    	        // that alert opens MainActivity.
    	        if (responseLogin == 1){
    	        	showAlert(R.string.app_name, R.string.registerOK, true);  
    	        }else{
    	        	Log.i("INFO", "responseLogin:"+responseLogin);
    	        	// Turns the response code into a string resource id, which is then used with
    	        	// setMessage(int).
    	        	int error = wS.getErrorMessage(responseLogin);

    	        	AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep2Activity.this);
    	  	          builder.setTitle(R.string.Error);
    	  	          builder.setMessage(error);
    	  	          builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    	  	              public void onClick(DialogInterface dialog, int which) {
    	  	            	  dialog.cancel();
    	  	              	}
    	  	          		});
    	  	      builder.create().show();
    	        }	
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            	// Network failures are logged and shown to the user in an error dialog.
            	Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep2Activity.this);
                builder.setTitle(R.string.Error);
                // Uses the exception's localized message when there is one, otherwise the response
                // body. A null listener on the positive button still lets the button close the
                // dialog.
                builder.setMessage(throwable != null ? throwable.getLocalizedMessage() : s);
                builder.setPositiveButton(R.string.OK, null);
                builder.create().show();
            }  

        });
	}

		
		/**
		 * Shows a cancelable alert. When exit is true, both pressing OK and cancelling (back or
		 * tapping outside) start MainActivity. When exit is false, pressing OK just closes the
		 * dialog.
		 */
		public void showAlert( final int title,final int message, final boolean exit) {
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
		builder.setTitle(title);
		builder.setMessage(message);  
		builder.setCancelable(true);  
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {  
                 
            	public void onClick(DialogInterface dialog, int id) {  
                
            		if (exit==true ){
            		// Starts MainActivity on top; this activity is not finished here, so it stays
            		// in the back stack.
            		Intent intent = new Intent(RegisterStep2Activity.this, MainActivity.class);
            		startActivity(intent);
                    dialog.dismiss();
            		}
                }  
        });  
        
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {  

            	if (exit==true ){
            		Intent intent = new Intent(RegisterStep2Activity.this, MainActivity.class);
            		startActivity(intent);
                    dialog.cancel();
            		}
            }
           
        });
        
               builder.create().show();         
 
	}
		
		@Override
		protected void onRestart() {
			Log.i("INFO", "onRestart RegisterStep2Activity");
		    super.onRestart();
		    // As in RegisterStep1Activity, the value only decides whether the extra log line is
		    // written.
		    int i = GlobalVars.getActivities();
		    if(i==0){
		    	Log.i("INFO", "BACK FROM BACKGROUND");
		    }
		}
		
		@Override
		protected void onStop() {
			Log.i("INFO", "onStop RegisterStep2Activity");
		    super.onStop();
		}
		
		@Override
		protected void onStart() {
			Log.i("INFO", "onStart RegisterStep2Activity");
		    super.onStart();
		}
}
