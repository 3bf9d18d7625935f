/*
 * Runs the first registration screen, which collects a device name, an IMEI and an MSISDN. When
 * Next is pressed, dialogCorrectField checks the fields in a fixed order. On the first failure it
 * shows an error dialog and returns 1. Only when it returns 0 are the three values put into Intent
 * extras and RegisterStep2Activity started, and that activity reads the same three keys. The
 * lifecycle overrides only log, apart from onRestart, which also asks GlobalVars.getActivities and
 * logs an extra line when it returns 0.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterStep1Activity extends AppCompatActivity {
	
	private Button btnNext;
	private EditText edtDeviceNamePlaceHolder;
	private EditText edtIMEIPlaceHolder;
	private EditText edtMSISDNPlaceHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// These lookups must come after setContentView, because before the layout is set
		// findViewById finds no views.
		btnNext = (Button) findViewById(R.id.btnNext);
	    edtDeviceNamePlaceHolder = (EditText) findViewById(R.id.edtDeviceNamePlaceHolder);
	    edtIMEIPlaceHolder = (EditText) findViewById(R.id.edtIMEIPlaceHolder);
	    edtMSISDNPlaceHolder = (EditText) findViewById(R.id.edtMSISDNPlaceHolder);
	    
	    
	    //Click en el botó de Següent
	    btnNext.setOnClickListener(new View.OnClickListener() {
	    	
	    @Override
	    public void onClick(View view) {
	    	// Proceeds only on 0. On 1 the error dialog is already showing and the user stays on
	    	// this screen.
	    	if(dialogCorrectField(view)==0){
		    	
		    	//S'obtenen els paràmetres per passar per intent
		    	String [] dades = new String[] {
		    			String.valueOf(edtDeviceNamePlaceHolder.getText()),
		        		String.valueOf(edtIMEIPlaceHolder.getText()).trim(),
		        		String.valueOf(edtMSISDNPlaceHolder.getText())
		        };
	    	
	        Log.i("INFO", dades[0]+dades[1]+dades[2]);
	        
	        //Intent per passar a la següent activity i afegir els paràmetres extres
	        Intent intent = new Intent(RegisterStep1Activity.this, RegisterStep2Activity.class);
	        // These key names must match those read in RegisterStep2Activity.onCreate. Only the
	        // IMEI is trimmed here; the device name and MSISDN are passed as typed, even though
	        // validation looked at their trimmed text.
	        intent.putExtra("DeviceNamePlaceHolder", dades[0]);
	        intent.putExtra("IMEIPlaceHolder", dades[1]);
	        intent.putExtra("MSISDNPlaceHolder", dades[2]);
	        startActivity(intent);
	    	}   	
	    }});
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates this screen's menu resource, and returning true lets the menu be shown.
		getMenuInflater().inflate(R.menu.menu_register_step1, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	//Diferents dialegs que avisen de que hi ha dades que no hi han estat introduides correctament
	public int dialogCorrectField(View v){   
    	// Looks up the same views again by id, which returns the same instances the fields hold.
    	EditText edtDeviceNamePlaceHolder = (EditText) findViewById(R.id.edtDeviceNamePlaceHolder);
    	EditText edtIMEIPlaceHolder = (EditText) findViewById(R.id.edtIMEIPlaceHolder);
    	EditText edtMSISDNPlaceHolder = (EditText) findViewById(R.id.edtMSISDNPlaceHolder);
    	String message1="";
    	String message2="";
    	String message3="";
    	int error = 0;
    	
    	// The checks run in order (device name empty, IMEI empty, IMEI length, MSISDN empty,
    	// MSISDN prefix), and only the first failure is reported. Whitespace-only text counts as
    	// empty.
    	if (edtDeviceNamePlaceHolder.getText().toString().trim().length() == 0){
    		message1 = getString(R.string.fieldCannotBeEmpty1);
    		message2 = getString(R.string.deviceName);
    		message3 = getString(R.string.fieldCannotBeEmpty2);
    		error = 1;
    	}else if (edtIMEIPlaceHolder.getText().toString().trim().length() == 0){
    		message1 = getString(R.string.fieldCannotBeEmpty1);
    		message2 = getString(R.string.imei);
    		message3 = getString(R.string.fieldCannotBeEmpty2);
    		error = 1;
    	}else	{	
    		// Length is of the trimmed text, so surrounding whitespace does not count.
    		if(edtIMEIPlaceHolder.getText().toString().trim().length()!=15){
    			// Only message3 is set, so the dialog shows the error text after two spaces.
    			// Example: the IMEI "12345" trims to length 5, which is not 15, so error201 is
    			// shown.
    			message3 = getString(R.string.error201);
        		error = 1;
    		}else  {
    			if (edtMSISDNPlaceHolder.getText().toString().trim().length() == 0){
    				message1 = getString(R.string.fieldCannotBeEmpty1);
    	    		message2 = getString(R.string.msisdn);
    	    		message3 = getString(R.string.fieldCannotBeEmpty2);
    	    		error = 1;
	    		}else if (!(edtMSISDNPlaceHolder.getText().toString().trim().startsWith("+34"))){
	    			message3 = getString(R.string.MSISDNFormatError);
		    		error = 1;
		    	}
    		
    		}
    	}
    	
    	if (error==1){
	    	// The three parts are joined with single spaces, whether or not each part is empty.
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
    	
    	// Returns 1 if any check failed and 0 if all passed, which is what the Next handler tests.
    	return error;
    }
	
	//Dialeg que avisa de l'error 301
		public void dialogError301(View v){   
			
	    // Alert Dialog Builder
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	          builder.setTitle(R.string.Error);
	          // Shows the fixed error301 text with an OK button that closes the dialog.
	          builder.setMessage(R.string.error301);
	          builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int which) {
	            	  dialog.cancel();
	              }
	          });
	          builder.create().show();	   
	    }
		
		public String urlEncoderTheString (String s) {
	        try {
	            // Encodes for URL form data using UTF-8, so "a b&c" becomes "a+b%26c". UTF-8 is a
	            // charset every Java platform must support, so in practice the catch is not
	            // reached; if it were, the input would be returned unchanged.
	            s = URLEncoder.encode(s, "UTF-8");

	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	       return s;
	    }
		
		@Override
		protected void onRestart() {
			Log.i("INFO", "onRestart RegisterStep1Activity");
		    super.onRestart();
		    // getActivities is read only to decide whether to log the extra line.
		    int i = GlobalVars.getActivities();
		    if(i==0){
		    	Log.i("INFO", "BACK FROM BACKGROUND");
		    }
		}
		
		@Override
		protected void onStop() {
			Log.i("INFO", "onStop RegisterStep1Activity");
		    super.onStop();
		}
		
		@Override
		protected void onStart() {
			Log.i("INFO", "onStart RegisterStep1Activity");
		    super.onStart();
		}

}
