/*
 * Lets an Activity pick a phone contact, and looks up names for numbers, through the Android
 * contacts provider. selectContact launches the system picker with a fixed request code. The host
 * Activity must forward its onActivityResult arguments to this class's onActivityResult, which
 * reads the picked contact's first phone number and display name and passes them to the callback.
 * getContactDisplayNameByNumber works independently and queries the phone lookup table directly.
 */
package com.lanravik.atlantisbike;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

public class ContactsManager {

    private Activity activity;

    /**
     * onActivityResult compares against this request code; results with any other code are ignored
     * and the callback is never called.
     */
    private final int CONTACT_PICKER_RESULT = 898;

    public interface onSelectedEmail{
        void onSuccess(String number);
        void onFailure();
    }

    public ContactsManager(Activity act) {
        this.activity = act;
    }

    public void selectContact(){
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);

       activity.startActivityForResult(intent, CONTACT_PICKER_RESULT);
    }

    // returns the number itself when no contact matches
    public String getContactDisplayNameByNumber(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = number;
        Cursor contactLookup = activity.getContentResolver().query(uri, new String[] {BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        try {
            // When several contacts share the number, only the first match is used.
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        }finally{
            if (contactLookup != null){
            contactLookup.close();
            }
        }
        return name;
    }

    /**
     * A cancelled pick calls onFailure. The caller must supply a callback, because every path with
     * this request code invokes it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, onSelectedEmail callback){
        if ( requestCode == CONTACT_PICKER_RESULT) {
            if (resultCode == Activity.RESULT_OK) {

                Cursor cursor = null;
                Cursor cursor2 = null;
                String phoneNo = "";
                String name = "";
                try {
                    // Any exception in this block, such as a null Intent or cursor, is swallowed.
                    // The finally block still reports whatever phoneNo holds at that point.
                    Uri result = data.getData();

                    String id = result.getLastPathSegment();

                    String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                    // Reads the picked contact's phone rows, matched on the contact id taken from
                    // the last segment of the returned URI.
                    cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {id}, null);

                    int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                    cursor2 = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID + "=?",
                            new String[] {id}, null);

                    int nameIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                    if (cursor.moveToFirst()) {
                        phoneNo = cursor.getString(phoneIdx);
                        // The result is "<number>/<name>"; without a name row the number stands
                        // for the name, as it does for a typed number. No number, no result.
                        name = cursor2.moveToFirst() ? cursor2.getString(nameIdx) : phoneNo;
                        phoneNo = phoneNo + "/" +name;
                    }


                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }

                    // An empty phoneNo means no number was read, and it is reported as a
                    // failure.
                    if (phoneNo.length() == 0) {
                        callback.onFailure();
                    }else {
                        callback.onSuccess(phoneNo);

                    }
                }
            } else {
                callback.onFailure();
            }
        }
    }

}
