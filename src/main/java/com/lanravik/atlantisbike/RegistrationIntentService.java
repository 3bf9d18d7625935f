package com.lanravik.atlantisbike;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

/**
 * Runs on the IntentService worker thread; always ends by broadcasting REGISTRATION_COMPLETE,
 * whether or not the InstanceID call failed.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    SharedPreferences sharedpreferences;
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.i("INFO", "onHandleIntent");
        try {
        	Log.i("INFO", "onHandleIntent try");
        	// In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
        	synchronized (TAG) {
            InstanceID.getInstance(this);
        	}
        } catch (Exception e) {
        	Log.i("INFO", "onHandleIntent catch");
            Log.d(TAG, "Failed to complete token refresh", e);
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        
        Log.i("INFO", "onHandleIntent FI");
    }
}
