/*
 * Lets the user rename the current device and choose or clear its marker image. The rename button
 * checks the field, then sends user name, password hash, IMEI and new name through invokeWS; a
 * response code of 1 writes the name to the local users database under that IMEI. Tapping the edit
 * label or the marker image asks for storage permission (request 120) before opening a chooser
 * that combines file pickers with the camera (request 200). onActivityResult copies the picked
 * picture through Save, which sets newUri, and stores that path in shared preferences under the
 * username plus urlImageMarker. The delete label clears that key, and onStart and onStop keep a
 * global count of started activities.
 */
package com.lanravik.atlantisbike;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

/**
 * Activity in which the user can change the name of a device and its marker image.
 */
public class ChangeDeviceNameActivity extends AppCompatActivity {
    
    /**
     * Preference file MyPreferencesBIKE, reopened in several handlers; it holds the per-user
     * marker image path.
     */
    SharedPreferences sharedpreferences;
    WebService wS = new WebService();
    /**
     * Name captured when the button is clicked and read again in the success callback, so the
     * stored name is the one that was sent even if the field is edited while the request runs.
     */
    private String newDeviceName;
    private EditText edtNewName;
    /**
     * Absolute path of the last image written by Save.SaveImage; onActivityResult reads it right
     * after that call to persist the marker path.
     */
    private Uri newUri;
    private Uri imageUri;
    private ValueCallback<Uri> mUploadMessage;
    TextView tvEdit;
    TextView tvDelete;
    ImageView imageMarker;
    /**
     * Taken from GlobalVars in onCreate and prefixed to urlImageMarker, so each user has a
     * separate marker key.
     */
    String username;
    /**
     * Path of the marker image last loaded or saved; empty when none is stored.
     */
    String pathCurretnImage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_device_name);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       
        Button btnChangeDeviceName = findViewById(R.id.btnChange);
        edtNewName = findViewById(R.id.edtDeviceNamePlaceHolder);
        tvEdit = findViewById(R.id.edit1);
        tvDelete = findViewById(R.id.edit2);
        imageMarker = findViewById(R.id.imaegeOut);
        // Pre-fills the field with the current device's name so a rename starts from the existing
        // value.
        edtNewName.setText(GlobalVars.getdev().getDeviceName());
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);

        btnChangeDeviceName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On failure isDataCorrect has already shown its own error dialog, so nothing else
                // happens here.
                if (isDataCorrect()) {
                    newDeviceName = edtNewName.getText().toString();

                    String username = GlobalVars.getUserDB();
                    String passhash = GlobalVars.getPassDB();
                    String imei = GlobalVars.getImeiDB();

                    // Positional order matters: invokeWS passes data[0..3] to
                    // createChangeDeviceNameURL and later reads data[2] as the IMEI.
                    String data[] = { username, passhash, imei, newDeviceName };

                    String method = "ChangeDeviceName";
                    invokeWS(method, data);
                }
            }
        });


        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);

                    // Without storage permission the chooser is not opened here; it opens from
                    // onRequestPermissionsResult once request 120 is granted.
                    if (ContextCompat.checkSelfPermission(ChangeDeviceNameActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {// Marshmallow+
                        ActivityCompat.requestPermissions(ChangeDeviceNameActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 120);
                    } else {
                        showAttachmentDialog(mUploadMessage);
                    }
                }
                catch (Exception e){

                }

            }
        });
        // Same flow as the edit label, so tapping the image itself also starts choosing a new one.
        imageMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);

                    if (ContextCompat.checkSelfPermission(ChangeDeviceNameActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {// Marshmallow+
                        ActivityCompat.requestPermissions(ChangeDeviceNameActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 120);
                    } else {
                        showAttachmentDialog(mUploadMessage);
                    }
                }
                catch (Exception e){

                }

            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation; only the OK button in showAlertDelete resets the marker.
                showAlertDelete(R.string.changeimage, R.string.imagedefault);

            }
        });
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        username = GlobalVars.getUserDB();


        try {
            imageMarker = findViewById(R.id.imaegeInName);

            // Loads this user's stored marker path; an empty value or a file that no longer exists
            // falls back to the default drawable.
            pathCurretnImage = sharedpreferences.getString(username+"urlImageMarker", "");
            if ((new File(pathCurretnImage).exists()) && !pathCurretnImage.equals("")) {

                imageMarker.setImageURI(Uri.parse(pathCurretnImage));

            } else {

                imageMarker.setImageResource(R.drawable.iconmarkerdefault);
            }
        }catch (Exception e){

        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       
        getMenuInflater().inflate(R.menu.menu_change_device_name, menu);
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
             
            // Communication types 2 and 3 show events in HistoricalActivtiy, all other types in
            // EventsTableActivity; both receive the events extra set to true.
            if((GlobalVars.getdev().getcomType() == 2) || (GlobalVars.getdev().getcomType() == 3))
            {
                Intent intent = new Intent(this, HistoricalActivtiy.class);
                intent.putExtra("events", true);
                startActivity(intent);
            }
            else
            {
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




    /**
     * Saves the entered device name to the local database if the field is not empty.
     * 
     */
    @Override
    protected void onPause() {
        // Saves the field under the deviceName key for the current IMEI whenever the activity
        // pauses, even without pressing the button, provided it is not blank after trimming.
        if (edtNewName.getText().toString().trim().length() > 0) {
           
            UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            usdbh.UpdateDevice(db, edtNewName.getText().toString(), "deviceName", GlobalVars.getImeiDB());
            usdbh.close();

        }
        super.onPause();
    }

    /**
     * This method verify if all the mandatory data for change the device name has been entered by
     * the user.
     * 
     */
    public boolean isDataCorrect() {

        // Only a name that is blank after trimming is rejected, e.g. three spaces; any other text
        // passes and returns true.
        String fieldError = "";
        boolean correct = true;

        if (edtNewName.getText().toString().trim().length() == 0) {
            // The message is built from two resource halves around the device name label.
            fieldError = this.getString(R.string.fieldCannotBeEmpty1) + " " 
                    + this.getString(R.string.deviceName) + " " + this.getString(R.string.fieldCannotBeEmpty2);
            correct = false;

            // Show Alert with the error for the user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Error);
            builder.setMessage(fieldError);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return correct;
    }

    public void invokeWS(String method, String... data) {
        AsyncHttpClient client = new AsyncHttpClient();
        String newURL;
        // Only ChangeDeviceName builds a URL; the four values are user name, password hash, IMEI
        // and new name, in that order.
        if (method.matches("ChangeDeviceName")) {
            newURL = wS.createChangeDeviceNameURL(data[0], data[1], data[2], data[3], method);
        } else {
            newURL = null;
        }

        // The PUT is asynchronous, so the callbacks run later on the handler and read
        // newDeviceName and data[2] at that time.
        client.put(newURL, new TextHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, String response) {
                // called when response HTTP status is "200 OK"
                int responseCode = wS.getResponseChangeDeviceName(response);
                // A code of 1 means success; any other code is mapped by getErrorMessage to a
                // string resource shown as the error text.
                if (responseCode == 1) {
                    savePreferences("deviceName", newDeviceName, data[2]);
                    showAlert(R.string.changeDeviceName, R.string.deviceNameChangedOK);
                } else {
                    int errorCode = wS.getErrorMessage(responseCode);
                    showAlert(R.string.Error, errorCode);
                }
            }

            // Every network or HTTP failure shows the same no-connection message.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable e) {
                // called when the request fails
                showAlert(R.string.Error, R.string.Noconexion);
            }
        });

    }

    // Stores a device field in the local database
    public void savePreferences(String key, String value, String imei) {
        // This overload updates the DBUsers database for the device given by imei; the
        // two-argument overload writes shared preferences instead.
        UsersSQLiteHelper usdbh = new UsersSQLiteHelper(this, "DBUsers", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();
        usdbh.UpdateDevice(db, value, key, imei);
        usdbh.close();
        Log.i("INFO", "onPause");
    }

    

    // Show Alert with message for user
    public void showAlert(int title, int msg) {

        // Non-cancellable dialog whose single OK button just dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onRestart() {
        Log.i("INFO", "onRestart ChangeDeviceNameActivity");
        super.onRestart();
        // A count of 0 here means no activity of the app was started at the time this one
        // restarts, which is logged as a return from background.
        if (GlobalVars.getActivities() == 0) {
            Log.i("INFO", "BACK FROM BACKGROUND");        
        }
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "onStop ChangeDeviceNameActivity");
        super.onStop();
        // Pairs with the increment in onStart so the shared global count tracks started
        // activities.
        GlobalVars.setActivities(GlobalVars.getActivities() - 1);
    }

    @Override
    protected void onStart() {
        Log.i("INFO", "onStart ChangeDeviceNameActivity");
        super.onStart();
        // Increment matched by the decrement in onStop.
        GlobalVars.setActivities(GlobalVars.getActivities() + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 120:
                // The chooser opens only when the first result is granted; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAttachmentDialog(mUploadMessage);
                }
                break;
        }
    }


    private void showAttachmentDialog(ValueCallback<Uri> uploadMsg) {
        Log.i("INFO", "inshowAttachmentDialog");

        mUploadMessage = uploadMsg;
        // Camera pictures are meant to go under the app's external Pictures directory in a TestApp
        // folder, created if missing.
        File imageStorageDir = new File(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                , "TestApp");

        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }

        // File name carries the current time in milliseconds, e.g. IMG_1700000000000.png.
        File file = new File(
                imageStorageDir + File.separator + "IMG_"
                        + String.valueOf(System.currentTimeMillis())
                        + ".png");

        imageUri = Uri.fromFile(file);

        final Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);

        i.addCategory(Intent.CATEGORY_OPENABLE);

        i.setType("image/*");

        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        // Adding the capture intent as an initial intent places the camera beside the file pickers
        // in one chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

        // Request code 200 is the one onActivityResult handles.
        startActivityForResult(chooserIntent,
                200);
    }


    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        // Inserts the bitmap into the shared media store and parses the URI string it returns, so
        // a camera bitmap can be read by Save like a picked file.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the chooser result from showAttachmentDialog; any exception in this block is
        // swallowed and leaves the shown marker unchanged.
        if (requestCode == 200) {
            try {
                Log.i("uriImage", imageUri.getPath());
                // SaveImage sets newUri and pathCurretnImage as side effects, and the lines below
                // depend on newUri being set.
                Save save = new Save();
                // Camera results come as a bitmap in the extras, picked files as a content URI
                if(data.getData() == null)
                    save.SaveImage(ChangeDeviceNameActivity.this, getImageUri(this,  (Bitmap)data.getExtras().get("data") ));
                else
                     save.SaveImage(ChangeDeviceNameActivity.this, data.getData());
                if (resultCode == RESULT_OK) {
                    Uri result = null;
                    if (data!=null)
                        result = data.getData();
                }
                Log.i("UriSetImage newUri1", newUri.getPath());
                Log.i("UriSetImage newUri2", newUri.toString());
                // Persists the copy's path under this user's marker key, then reloads from that
                // key so the view shows exactly what was stored.
                savePreferences(username+"urlImageMarker", newUri.toString());
                sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
                ImageView imageMarker = findViewById(R.id.imaegeInName);

                pathCurretnImage = sharedpreferences.getString(username+"urlImageMarker", "");
                // Same fallback as in onCreate: a missing file or empty path shows the default
                // marker.
                if ((new File(pathCurretnImage).exists()) && !pathCurretnImage.equals("")) {

                    imageMarker.setImageURI(Uri.parse(pathCurretnImage));

                } else {

                    imageMarker.setImageResource(R.drawable.iconmarkerdefault);
                }
            }
            catch (Exception e){
            }
        }


    }


    private void hideKeyboard(EditText et ) {

        // Waits 300 ms on a background thread before hiding the keyboard for the given field.
        Thread timer = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        timer.start();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


    }


    public void showAlertDelete(int title, int msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
                // Stores an empty path, which the load checks in onCreate and onActivityResult map
                // to the default drawable.
                savePreferences(username+"urlImageMarker", "");
                imageMarker.setImageResource(R.drawable.iconmarkerdefault);



            }
        });

        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();


            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Stores a key/value pair in the shared preferences.
    public void savePreferences(String key, String value) {
        SharedPreferences sharedpreferences = getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        Log.i("INFO", "onPause");
        Log.i("INFO", key + ": " + value);
        // commit writes synchronously, so the value is persisted before this method returns.
        editor.commit(); // Very important

    }


    /**
     * Copies an image URI into app-specific external storage as a compressed file and reports the
     * result with a toast; it writes the outer newUri and pathCurretnImage.
     */
    public class Save {
        private Context TheThis;
        private String NameOfFolder = "/atlantisMarkerImages";
        private String NameOfFile = "markerIcon";

        public void SaveImage(Context context, Uri imageUri) {
            TheThis = context;
            // requireNonNull throws if getExternalFilesDir returns null, e.g. when external
            // storage is unavailable.
            String file_path = Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + NameOfFolder;
            String currentDateandTime = getCurrentDateAndTime();
            File dir = new File(file_path);
            if (!dir.exists())
                dir.mkdirs();

            // The timestamp in the name gives every save a new file, so earlier marker files are
            // kept on disk.
            File file = new File(dir, NameOfFile + currentDateandTime + ".png");
            // newUri holds a plain absolute path rather than a file URI, so new
            // File(newUri.toString()) in the load checks finds the file.
            newUri = Uri.parse(file.getAbsolutePath());
            Log.i("newUri", newUri.getPath());
            pathCurretnImage = newUri.getPath();
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // Encodes as JPEG at quality 40, whatever the file extension.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fOut); // saving the Bitmap to a file compressed
                fOut.flush();
                fOut.close();

                // Registers the new file with the media scanner, then shows the saved toast.
                MakeSureFileWasCreatedThenMakeAvabile(file);
                AbleToSave();
            } catch (FileNotFoundException e) {
                // Both failure paths show the not-saved toast, delete the partial file and clear
                // newUri and pathCurretnImage, so the default marker is stored and shown.
                Log.i("catch image1", e.toString());
                file.delete();
                newUri = Uri.parse("");
                pathCurretnImage = "";
                UnableToSave(e.toString());
            } catch (IOException e) {
                Log.i("catch image2", e.toString());
                file.delete();
                newUri = Uri.parse("");
                pathCurretnImage = "";
                UnableToSave(e.toString());
            }
        }

        private void MakeSureFileWasCreatedThenMakeAvabile(File file) {
            // The completion callback is empty, so the scan result is not used.
            MediaScannerConnection.scanFile(TheThis, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

        }

        @SuppressLint("SimpleDateFormat")
        private String getCurrentDateAndTime() {
            // Current local time formatted for use in the file name.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-\u00adss");
            String formattedDate = df.format(c.getTime());
            return formattedDate;
        }

        /**
         * The exception text is accepted but only a fixed message is shown.
         */
        private void UnableToSave(String e) {
            Toast.makeText(TheThis, R.string.imnotsaved, Toast.LENGTH_SHORT).show();
        }

        private void AbleToSave() {
            Toast.makeText(TheThis, R.string.imnsaved, Toast.LENGTH_SHORT).show();
        }

    }

}
