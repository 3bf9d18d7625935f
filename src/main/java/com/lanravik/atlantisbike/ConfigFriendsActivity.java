/*
 * Shows the settings screen for one friend profile. It reads the profile's state from the
 * launching Intent extras and lets the user change two switches, the alias and a marker color. The
 * switch states go to a remote service as an HTTP PUT. Alias and color stay on the device in the
 * "MyPreferencesBIKE" SharedPreferences, under keys built from user name, profile id and a suffix.
 * Deleting asks for confirmation, calls the delete service, clears the profile's color flags and
 * opens the friends list, and both service results are reported through the modal showAlert
 * dialogs.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ConfigFriendsActivity extends AppCompatActivity {
	
    public int idProfile = 0;
    public boolean locked = false;
    public boolean visible = false;
    public String alias = "";
	public boolean shared = false;
	public boolean LocationEnabled = false;
	public boolean PVez = false;
	public boolean  PVez2 = false;

    public Switch swLocked;
    public Switch swVisible;
    
    public EditText edtAlias;

    public Button btnUpdate;
    public Button btnDelete;

    private String userPrf;
    private String passwordPrf;

    private SharedPreferences sharedpreferences;

    private SharedPreferences.Editor editor;

    private WebService wS = new WebService();
    private int responseWS = 0;
	public Button btnColor;
	public Button btnClose;
	RadioGroup rg;
	RadioGroup rg2;
	/**
	 * Chosen marker color, 1 to 10. onCreate replaces it with the stored color, and the color
	 * dialog then replaces it with whichever radio button is picked.
	 */
	int rbSelected = 3;
	boolean lockedBy = false;
	int MyId = 0;
	/**
	 * These listeners are kept in fields so each radio group can detach the other's listener,
	 * clear that group and attach the listener again.
	 */
	RadioGroup.OnCheckedChangeListener BListener = null;
	RadioGroup.OnCheckedChangeListener AListener = null;

	int color;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_config_friend);
        
        Bundle bundle = getIntent().getExtras();

        sharedpreferences = getSharedPreferences("MyPreferencesBIKE",
                Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();

        // Without extras, idProfile stays 0, alias stays "" and every flag stays false, so the
        // preference keys below fall back to profile 0.
        if (bundle != null) {
            idProfile = bundle.getInt("idProfile");
            locked = bundle.getBoolean("locked");
            visible = bundle.getBoolean("visibleOnMap");
            alias = bundle.getString("alias");
            lockedBy = bundle.getBoolean("lockedBy");
			shared = bundle.getBoolean("shareLocation");
			LocationEnabled = bundle.getBoolean("LocationEnabled");
       }

		// Stored color for this profile, default 1. For example, user "u1" and profile 7 read the
		// key "u17color".
		color = sharedpreferences.getInt(userPrf + idProfile+ "color",1);

		rbSelected = color;
        // swLocked is bound to the view with id swVisible and starts from LocationEnabled.
        // swVisible is bound to swBloq and starts from visible.
        swLocked = (Switch) findViewById(R.id.swVisible);
        swLocked.setChecked(LocationEnabled);

		btnColor = (Button) findViewById(R.id.btnColor);
        swVisible = (Switch) findViewById(R.id.swBloq);
        swVisible.setChecked(visible);

        edtAlias = (EditText) findViewById(R.id.edtAliasB);
        edtAlias.setText(alias);

        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnDelete = (Button) findViewById(R.id.btnDelete);

        // The notice only informs: once OK cancels it, the screen stays fully usable.
        if((locked && !lockedBy) || (shared==false)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConfigFriendsActivity.this);

			// Setting Dialog Message
			alertDialog.setTitle(R.string.information);
			alertDialog.setMessage(R.string.amicDesactivat);

			alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.create().show();
		};


		// swVisible can change only while swLocked is checked, and the swLocked listener below
		// keeps that rule when it toggles.
		if(!swLocked.isChecked()){
			swVisible.setEnabled(false);
		}else{
			swVisible.setEnabled(true);
		}

        // Only the field changes here; nothing is sent until the update button is pressed.
        swVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				visible = isChecked;
			}
		});

        swLocked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!swLocked.isChecked()){
					swVisible.setEnabled(false);
				}else{
					swVisible.setEnabled(true);
				}
			}
		});
        
        btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank or whitespace-only alias is rejected, but the saved alias is the
				// untrimmed text. commit writes synchronously, before the network check.
				if(edtAlias.getText().toString().trim().length() != 0){
					editor.putString(userPrf + idProfile + "alias", edtAlias.getText().toString());
					editor.commit();
					
					// When offline, the alias is still saved locally and no message is shown.
					if (isOnline()) {
						// visible fills the DisabledUser parameter and swLocked's state fills
						// FriendDisabled.
						invokeWSConfigFriends(userPrf,passwordPrf,idProfile,visible,swLocked.isChecked(),"UpdateFriendOptionsV2");

					}
				} else {
					showAlert(R.string.Error, R.string.fillfriends);
				}
				
			}

		});
        
        btnColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the color picker. rbSelected keeps its current value until a radio button
				// is picked, and no button is pre-checked to show that value.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConfigFriendsActivity.this);
				
				LayoutInflater inflater = getLayoutInflater();
				final View dialogView = inflater.inflate(R.layout.template_color_icono, null);

				dialogBuilder.setView(dialogView);
				final Dialog dialog = dialogBuilder.create();

				dialog.show();
				
				btnClose = (Button)dialogView.findViewById(R.id.btnClose);
				
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			            dialog.dismiss();
					}
				});

				// rg holds the buttons tagged "1" to "5" and rg2 those tagged "6" to "10", so the
				// two groups act as one ten-way choice.
				rg = (RadioGroup) dialogView.findViewById(R.id.rgAviso);

				AListener = new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Proceso del RadioGroup


						String bot = String.valueOf(((RadioButton)group.findViewById(checkedId)).getTag());

						// The button's tag, not its id, decides the color. A tag outside these
						// cases leaves rbSelected unchanged.
						switch(bot){
							case "1":
								rbSelected=1;
								break;
							case "2":
								rbSelected=2;
								break;
							case "3":
								rbSelected=3;
								break;
							case "4":
								rbSelected=4;
								break;
							case "5":
								rbSelected=5;
								break;
						}

						// rg2's listener is removed before clearCheck because clearing reports
						// checkedId -1. findViewById(-1) finds no button, so the cast and getTag
						// in BListener would fail. The other listener guards rg the same way.
						rg2.setOnCheckedChangeListener(null);
						rg2.clearCheck();
						rg2.setOnCheckedChangeListener(BListener);

					}
				};

				rg.setOnCheckedChangeListener(
						AListener
				);


				// rg2 is assigned after AListener is attached, but AListener reads it only on a
				// user tap, which comes after this method returns.
				rg2 = (RadioGroup) dialogView.findViewById(R.id.rgAviso2);

				BListener = new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Proceso del RadioGroup

						String bot = String.valueOf(((RadioButton)group.findViewById(checkedId)).getTag());

						switch(bot){
							case "6":
								rbSelected=6;
								break;
							case "7":
								rbSelected=7;
								break;
							case "8":
								rbSelected=8;
								break;
							case "9":
								rbSelected=9;
								break;
							case "10":
								rbSelected=10;
								break;
						}

						rg.setOnCheckedChangeListener(null);
						rg.clearCheck();

						rg.setOnCheckedChangeListener(AListener);
					}
				};
				rg2.setOnCheckedChangeListener(BListener);

				// The btnUpdate field now refers to the dialog's save button. The screen's own
				// button keeps the listener set earlier.
				btnUpdate = (Button)dialogView.findViewById(R.id.btnUpdate);
				btnUpdate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only this button saves the choice and sets colorUpdated. btnClose
						// dismisses without saving, though rbSelected keeps the pick in memory.
						editor.putInt(userPrf + idProfile+ "color",rbSelected);
						editor.putBoolean(userPrf + idProfile+ "colorUpdated",true);
						editor.commit();
						dialog.dismiss();
					}

				});


				
			}
		});

        
        btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // The confirmation text uses the alias from the extras, not any unsaved edit in
				 // edtAlias.
				 AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                         ConfigFriendsActivity.this);

                 // Setting Dialog Title
                 alertDialog.setTitle(R.string.Attention);

                 // Setting Dialog Message
                 alertDialog
                         .setMessage(getResources().getString(
                                 R.string.deleteFriend1)
                                 + " "
                                 + alias
                                 + " "
                                 + getResources().getString(
                                 R.string.deleteFriend2));

                 // On pressing OK button
                 alertDialog.setPositiveButton(R.string.OK,
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,
                                                 int which) {
                                 
                                 invokeWSDeleteFriend(userPrf,passwordPrf,idProfile,"DeleteFriend");
                             }
                         });

                 // on pressing cancel button
                 alertDialog.setNegativeButton(R.string.no,
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,
                                                 int which) {
                                 dialog.cancel();
                             }
                         });

                 alertDialog.create().show();
				
			}

		});
        
    }
    
    public void invokeWSConfigFriends(String user, String pass,
                                      int idProfile,boolean DisabledUser,boolean FriendDisabled, String urlM) {
        String urlWS = null;
        // The URL is built only when urlM, read as a regular expression, matches
        // "UpdateFriendOptionsV2" as a whole.
        if (urlM.matches("UpdateFriendOptionsV2")) {
            Log.i("INFO", "UpdateFriendOptionsV2");
            urlWS = wS.creteUpdateURL(user,pass,idProfile,DisabledUser,FriendDisabled,urlM);

        }

        // invoke web service

        AsyncHttpClient client = new AsyncHttpClient();
        // The request runs asynchronously. onSuccess receives the body of a 2xx reply, and
        // onFailure covers both network errors and other status codes.
        client.put(urlWS, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // called when response HTTP status is "200 OK"
                Log.i("INFO", "onSuccess");
                // getResponseChangeDeviceName parses the body, and a value of 1 means success.
                // getErrorMessage turns any other value into a string resource.
                int responseWS = wS.getResponseChangeDeviceName(responseBody);

				if (responseWS == 1) {

					showAlert(R.string.information,R.string.profileFriend);


				} else {
					Log.i("INFO", "Error");
					Log.i("INFO", "responseWS:" + responseWS);
					int errorID = wS.getErrorMessage(responseWS);
					showAlert(R.string.Error, errorID);
				}

			}

            @Override
            public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
                showAlert(R.string.Error, R.string.Noconexion);
            }

        });
    }
    
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_vehicle_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_events:

                // Devices with comType 2 or 3 open the historical screen and all others open the
                // events table. Both receive the extra "events" set to true.
                if (GlobalVars.getdev().getcomType() == 2 || GlobalVars.getdev().getcomType() == 3){
                    Intent intent = new Intent(this,HistoricalActivtiy.class);
                    intent.putExtra("events",true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this,EventsTableActivity.class);
                    intent.putExtra("events",true);
                    startActivity(intent);
                }
                return true;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_device:

                if (GlobalVars.getConcox()){
                    startActivity(new Intent(this, DeviceTableActivityConcox.class));
                } else {
                    startActivity(new Intent(this, DeviceTableActivity.class));
                }

                return true;
            case R.id.action_map:
                startActivity(new Intent(this, RouteMapActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * The alert cannot be cancelled, so only its OK button closes it. msg is a string resource id.
     */
    public void showAlert(int title,int msg) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(  
	            this);  
	      
	          // set title  
	          alertDialogBuilder.setTitle(title);  
	
	          // set dialog message  
	          alertDialogBuilder  
	            .setMessage(msg)  
	            .setCancelable(false)
	            .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog,int id) {  
	                    dialog.cancel();  
	                }  
	            });  
	
	         // create alert dialog  
	         AlertDialog alertDialog = alertDialogBuilder.create();  
	      
	         // show it  
	         alertDialog.show();
	}
    
    public void showAlert(int title,String msg) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(  
	            this);  
	      
	          // set title  
	          alertDialogBuilder.setTitle(title);  
	
	          // set dialog message  
	          alertDialogBuilder  
	            .setMessage(msg)  
	            .setCancelable(false)
	            .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog,int id) {  
	                    dialog.cancel();  
	                }  
	            });  
	
	         // create alert dialog  
	         AlertDialog alertDialog = alertDialogBuilder.create();  
	      
	         // show it  
	         alertDialog.show();
    }

    // check network connection
    private boolean isOnline() {
        // Online means an active network exists and reports itself connected; no request is made
        // to test reachability.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public void invokeWSDeleteFriend(String user, String pass,
                                     int idProfile, String urlM) {
        String urlWS = null;
        if (urlM.matches("DeleteFriend")) {
            Log.i("INFO", "DeleteFriend");
            // Builds the URL from the userPrf and passwordPrf fields, not from the user and pass
            // parameters.
            urlWS = wS.createDeleteFriendURL(userPrf,passwordPrf,idProfile,urlM);
        }

        // invoke web service

        AsyncHttpClient client = new AsyncHttpClient();
        client.put(urlWS, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, String arg2) {
                // called when response HTTP status is "200 OK"

                Log.i("INFO", "onSuccess");
                int responseWS = wS.getResponseChangeDeviceName(arg2);

				if (responseWS == 1) {

					// On success, the profile's colorUpdated flag is cleared and the "colorUsed"
					// flag of its stored color is released. For color 4 that key is userPrf +
					// "colorUsed4".
					editor.putBoolean(userPrf + idProfile+ "colorUpdated",false);
					color = sharedpreferences.getInt(userPrf + idProfile+ "color",1);
					editor.putBoolean(userPrf+ "colorUsed"+ color,false);
					editor.commit();

					showAlert(R.string.information,R.string.deleteFriend);
					// FriendsActivity starts without finishing this screen, so this screen stays
					// on the back stack.
					Intent intent = new Intent(ConfigFriendsActivity.this,FriendsActivity.class);
					startActivity(intent);

				} else {
					Log.i("INFO", "Error");
					Log.i("INFO", "responseWS:" + responseWS);
					int errorID = wS.getErrorMessage(responseWS);
					showAlert(R.string.Error, errorID);
				}

			}

            @Override
            public void onFailure(int arg0, Header[] arg1,
				String arg2, Throwable arg3) {
                // called when the request fails
                showAlert(R.string.Error, R.string.Noconexion);
            }

        });
    }

}
