// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// does not have: answers the queries the app makes (phone lookup by number, a contact's phone
// rows, its data rows) from a small list. A contact without a name has no name row.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class PhoneContacts extends ContentProvider {
    /** The phone's contacts: id, name (null: none), number; content://com.android.contacts/contacts/{id}. */
    public static final List<String[]> CONTACTS = new ArrayList<>();

    /** Registers the provider with these contacts: Mum (the alert contact of sample.json), Joan, and one with no name. */
    public static void install() {
        CONTACTS.clear();
        CONTACTS.add(new String[]{"1", "Mum", "+34600999888"});
        CONTACTS.add(new String[]{"2", "Joan", "+34 (600) 555-444"});
        CONTACTS.add(new String[]{"3", null, "+34600777666"});
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9+]", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "contact_id", "display_name", "data1"});
        for (String[] p : CONTACTS) {
            boolean hit;
            if (seg.get(0).equals("phone_lookup")) hit = p[1] != null && digits(p[2]).equals(digits(seg.get(1)));
            else if (seg.get(0).equals("data")) hit = p[0].equals(args[0]) && (seg.size() > 1 || p[1] != null);
            else hit = seg.size() == 1 || p[0].equals(seg.get(1));
            if (hit) c.addRow(new Object[]{p[0], p[0], p[1] == null ? p[2] : p[1], p[2]});
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
