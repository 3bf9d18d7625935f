package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: field validation, the server's yyyyMMddHHmmss date strings,
 * a simple information dialog and a boolean preference writer.
 */
public class Util {

    /** Date and time format used by the web service, e.g. "20240305143000". */
    private static final String SERVER_DATE_TIME_FORMAT = "yyyyMMddHHmmss";
    /** Date and time format shown to the user, e.g. "05/03/2024 14:30:00". */
    private static final String DISPLAY_DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";

    private Util() {
    }

    /**
     * True when the text is a well-formed e-mail address; null or empty text is not valid.
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the text is non-empty and made only of the digits 0 to 9, so "612345" passes and
     * "61 23", "+34" or "" do not.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a yyyyMMddHHmmss time into dd/MM/yyyy HH:mm:ss for display, e.g. "20240305143000"
     * becomes "05/03/2024 14:30:00". No time zone conversion is made. A null value gives "", and a
     * value that cannot be parsed is returned unchanged.
     */
    public static String formatDateTime(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        Date parsed = getDate(dateTime, SERVER_DATE_TIME_FORMAT);
        if (parsed == null) {
            return dateTime;
        }
        return new SimpleDateFormat(DISPLAY_DATE_TIME_FORMAT, Locale.getDefault()).format(parsed);
    }

    /**
     * Re-formats a date string from one pattern to another, e.g. ("20240305", "yyyyMMdd",
     * "dd/MM/yyyy") gives "05/03/2024". Returns "" when the value cannot be parsed.
     */
    public static String formatDate(String date, String fromFormat, String toFormat) {
        Date parsed = getDate(date, fromFormat);
        if (parsed == null) {
            return "";
        }
        return new SimpleDateFormat(toFormat, Locale.getDefault()).format(parsed);
    }

    /**
     * Parses a date string with the given pattern in the device time zone, returning null when it
     * cannot be parsed.
     */
    public static Date getDate(String date, String format) {
        if (date == null || format == null) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            return sdf.parse(date.trim());
        } catch (ParseException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The current time in UTC formatted with the given pattern, e.g. "yyyyMMddHHmmss" for the web
     * service.
     */
    public static String getDateUTCNow(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Joins already zero-padded parts into the server's yyyyMMddHHmmss form, e.g. ("2024", "03",
     * "05", "23", "59", "59") gives "20240305235959".
     */
    public static String encodeDateTime(String year, String month, String day, String hour,
                                        String minute, String second) {
        return year + month + day + hour + minute + second;
    }

    /**
     * Shows a dialog with the title, the message and an OK button that only closes it.
     */
    public static void showAlert(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Stores one boolean under key in the given preferences.
     */
    public static void savePreferencesBoolean(String key, boolean value, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
