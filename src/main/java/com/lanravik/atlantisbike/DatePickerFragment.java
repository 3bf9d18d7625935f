/*
 * Shows a date picker and broadcasts the chosen day as a "dateChanges" Intent to whatever receiver
 * is registered for that action. The picker opens on today, unless GlobalVars says a date was
 * saved, in which case that date is parsed and used. The broadcast carries the day both as
 * dd/MM/yyyy text and as a yyyyMMddHHmmss range from the first to the last second of that day.
 */
package com.lanravik.atlantisbike;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The saved date is read in dd/MM/yyyy, the same format that onDateSet broadcasts as
        // "date".
        if (GlobalVars.getGUARDAFECHA() == true){
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date data = null;
                data = sdf.parse(GlobalVars.getFECHA());
                // setTime runs only when parsing succeeds; on a ParseException the picker keeps
                // today's date.
                c.setTime(data);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        Intent intent = new Intent("dateChanges");

        String dia = "";
        String mesChoosed = "";
        String anyChoosed = "";
        String sDate = "";

        if (day < 10) {
            dia = "0" + day;
        } else {
            dia = String.valueOf(day);
        }
        // The picker's month is zero-based, so index 2 becomes 3. With day 5, the padded parts are
        // "05" and "03".
        int auxmes = month + 1;
        if (auxmes < 10) {
            mesChoosed = "0" + (auxmes);
        } else {
            mesChoosed = String.valueOf((auxmes));
        }
        anyChoosed = String.valueOf(year);

        // With day 5 and month index 2, the two values end in "0305000000" and "0305235959", and
        // sDate starts with "05/03/".
        String firstDateAdd = anyChoosed + mesChoosed + dia + "000000";
        // end date one day
        String lastDateAdd = String.valueOf(year) + mesChoosed  + dia + "235959";
        sDate = dia + "/" + mesChoosed  + "/" + anyChoosed;

        intent.putExtra("date", sDate);
        intent.putExtra("dateChoosed", firstDateAdd);
        intent.putExtra("endDate", lastDateAdd);

        // Sent through the hosting activity, so the fragment must still be attached when the date
        // is set.
        getActivity().sendBroadcast(intent);
    }
}
