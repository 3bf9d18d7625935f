/*
 * Builds one list row per trip: the adapter keeps the trip list it is given, and for each position
 * getView inflates my_trip_layout, reads the trip's duration, distance, money cost, fuel, start
 * and end addresses and GPS times as strings, turns them into short display text and sets them on
 * the row's text views. The currency and unit codes from the constructor pick the money symbol and
 * fuel label, while the distance label and the miles conversion follow UnitLocale's default. The
 * static round helper rounds the distance, cost and fuel values half-up to one decimal. A failure
 * while building a row is logged and the row is still returned.
 */
package com.lanravik.atlantisbike;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class TripsArrayAdapter extends ArrayAdapter<Trip> {

    private final Context context;
    private List<Trip>myTrips = new ArrayList<>();
    int currency;
    int unit;
    boolean kmlfile;

    SharedPreferences sharedPreferences;

    /**
     * The same list object goes to ArrayAdapter and to myTrips, so the positions the adapter
     * reports always index the list getView reads.
     */
    public TripsArrayAdapter(Context context, List<Trip>myTrips, int currency, int unit, boolean kmlfile){

        super(context, R.layout.my_trip_layout, myTrips);
        this.context = context;
        this.myTrips=myTrips;
        this.currency=currency;
        this.unit=unit;
        this.kmlfile=kmlfile;
        this.sharedPreferences = context.getSharedPreferences("MyPreferencesBIKE", Context.MODE_PRIVATE);

    }

    /**
     * Rounds through BigDecimal, which takes the double's exact binary value, so round(2.25, 1)
     * gives 2.3. A negative place count throws IllegalArgumentException, and NaN or infinity make
     * the BigDecimal constructor throw NumberFormatException.
     */
    public static double round(double value, int decimalPlaces) {
        if (decimalPlaces < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }


    /**
     * A new row is inflated on every call and convertView is not reused.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.my_trip_layout, parent, false);

        String address1="";
        String address2="";

        try{

            String minutes;
            String traveled;
            String  kms;
            String  fuel;
            String startAddress;
            String endAddress;
            String starTime;
            String endTime;
            String currencySymb="";
            String distance="";
            String consumption="";

            // Every value arrives as a string and is parsed below; a trip with a missing position
            // or a non-numeric string throws and ends in the catch at the bottom.
            minutes=myTrips.get(position).getMinutes();
            traveled=myTrips.get(position).getKmsTraveled();
            kms=myTrips.get(position).getMoneyCost();
            fuel=myTrips.get(position).getGasCost();
            startAddress=myTrips.get(position).getStartPosition().getAddress();
            endAddress=myTrips.get(position).getEndPosition().getAddress();
            starTime=myTrips.get(position).getStartPosition().getGpsTime();
            endTime=myTrips.get(position).getEndPosition().getGpsTime();
            // Parsing as float before widening to double can shift the last digits, but the
            // one-decimal rounding hides this: "12.37" gives 12.4.
            float traveledFloat= Float.parseFloat(traveled);

            double traveledRond=round(traveledFloat,1);
            // kmRond is the rounded money cost from getMoneyCost, shown next to the currency
            // symbol.
            double kmRond=round(Float.parseFloat(kms),1);
            double fuelRond=round(Float.parseFloat(fuel),1);


                // Codes 0, 1 and 2 choose a symbol; any other value leaves the symbol empty and
                // the cost shows with a trailing space only.
                if (currency==0){
                    currencySymb="€";

                }else
                if (currency==1){

                    currencySymb="$";
                }else
                if (currency==2){
                    currencySymb="£";
                }
            // The distance label follows the device locale, not the unit field. The value is
            // converted below to match it.
            if (UnitLocale.getDefault() == UnitLocale.Imperial) {

                distance="Mi";
            }else{

                distance="Kms";
            }

            // Only 0 gives "L"; every other unit code gives "G".
            if (unit==0){

                consumption="L";

            }else{
                consumption="G";
            }

                // Addresses are stored as pipe-separated fields; field 2 is skipped
                if (!startAddress.equals("")){
                    String[] directionStarn = startAddress.split("\\|", -1);
                        // Fields 0, 1, 3, 4, 5 and 6 are joined and field 2 is left out, so any
                        // non-empty address needs at least seven pipe-separated fields (empty ones
                        // at the end count). With fewer, the index throws, the outer catch handles
                        // it, and the row comes back only partly filled.
                        address1=directionStarn[0]+" "+directionStarn[1]+", "+directionStarn[3]+" "+directionStarn[4]+", "+directionStarn[5]+", "+directionStarn[6];
                    // A longer address keeps its first 33 characters plus "...", so a shown
                    // address is at most 36 characters.
                    if (address1.length()>34){
                        address1=address1.substring(0,33)+"...";
                    }
                }

                // The end address follows the same seven-field rule and 34-character cut as the
                // start address.
                if (!endAddress.equals("")){
                    String[] directionEnd = endAddress.split("\\|", -1);
                    address2=directionEnd[0]+" "+directionEnd[1]+", "+directionEnd[3]+" "+directionEnd[4]+", "+directionEnd[5]+", "+directionEnd[6];
                    if (address2.length()>34){
                        address2=address2.substring(0,33)+"...";
                    }

                }


            // The cut keeps one digit after the first '.', so "73.456" becomes "73.4". With the
            // dot as the last character the substring throws and the row stays empty.
            int ind=minutes.indexOf(".");
            String min=minutes.substring(0,ind+2);
            int indKm=traveled.indexOf(".");

            double minutesTrip=Double.parseDouble(min);
            String outMnt="";
            String outHr="";

            // Under one minute the seconds are truncated, not rounded: 0.5 minutes gives 30.0 and
            // then "30seg".
            if (minutesTrip<1){

                double segundes=minutesTrip*60;
                String segundesOut=String.valueOf(segundes);
                StringTokenizer tokenizerseg = new StringTokenizer(segundesOut, ".");
                outMnt=tokenizerseg.nextToken()+"seg";

            }else
            if (minutesTrip>=60){
                double hoursTrip=minutesTrip/60;

                String hoursString=String.valueOf(hoursTrip);


                StringTokenizer tokenizer = new StringTokenizer(hoursString, ".");

                outHr=tokenizer.nextToken()+"h ";
                String minuteDecimal="0."+tokenizer.nextToken();
                double minuteDouble1=Double.parseDouble(minuteDecimal);
                // 1e-9 takes up the fraction's binary error, so 73 minutes give 13, not 12.999...
                minuteDouble1=Math.floor(minuteDouble1*60+1e-9);
                String minutrString=String.valueOf(minuteDouble1);

                outMnt=outHr+minutrString.substring(0,minutrString.indexOf("."))+"min";
            }else{

                // Between 1 and 60 minutes the decimal is dropped without rounding, so "12.7"
                // shows as "12min".
                StringTokenizer tokenizer = new StringTokenizer(min, ".");
                String minutesString=tokenizer.nextToken();
                outMnt=minutesString+"min";
            }


            // For imperial locales the raw distance is divided by 1.609344 and rounded again, so
            // "16.09344" shows as 10.0 Mi; otherwise the kilometre value rounded above is kept.
            if (UnitLocale.getDefault() == UnitLocale.Imperial) {

                traveledRond=round(Double.parseDouble(traveled)/1.609344,1);

            }else{

                Double.parseDouble(traveled);

            }



            int indexC=kms.indexOf(".");


            String kmsOut="";
            String moneyDecOut="";
            String fuelDecOut="";

            // String.valueOf of a double always shows a decimal part, so a whole distance such as
            // 12 shows as "12.0".
            kmsOut=String.valueOf(traveledRond);
            moneyDecOut=String.valueOf(kmRond);


            int indexF=fuel.indexOf(".");
            fuelDecOut=String.valueOf(fuelRond);

            // The GPS time is expected as a 14-digit timestamp with kk meaning hours 1-24. If
            // parsing fails, date stays null and the start time is left blank.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
            Date date=null;
            try {
                date = sdf.parse(starTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String startTimeout="";
            if (date!=null) {
                // Hour and minute are formatted separately and joined with a colon, so a time part
                // of 083005 shows as "08:30".
                String dateString = (String) DateFormat.format("kk", date);
                String dateString2 = (String) DateFormat.format("mm", date);
                starTime=dateString+":"+dateString2;
                startTimeout=starTime;
            }



            SimpleDateFormat sdfE = new SimpleDateFormat("yyyyMMddkkmmss");
            Date date1=null;
            try {
                // If parsing fails, date1 stays null and the end time is left blank, the same as
                // for the start time.
                date1 = sdfE.parse(endTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Unlike the start time, endTime holds the raw timestamp until here, so the else
            // branch must blank it for it not to be shown unparsed.
            if (date1!=null) {
                String dateStringEnd = (String) DateFormat.format("kk", date1);
                String dateString2End = (String) DateFormat.format("mm", date1);
                endTime=dateStringEnd+":"+dateString2End;
            } else {
                endTime="";
            }



            // The text views are set only after every value has been parsed, so an exception
            // anywhere above leaves all of them at the layout's defaults.
            TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvTime.setText(outMnt);
            myTrips.get(position).getMinutes();


            TextView tvTimeD = (TextView) view.findViewById(R.id.tvKms);
            tvTimeD.setText(kmsOut+" "+distance);

            TextView tvTimeC = (TextView) view.findViewById(R.id.tvMoney);
            tvTimeC.setText(moneyDecOut+" "+currencySymb);

            TextView tvTimeF = (TextView) view.findViewById(R.id.tvFuel);
            tvTimeF.setText(fuelDecOut+" "+consumption);

            TextView tvDir1 = (TextView) view.findViewById(R.id.tvCarrer1);
            tvDir1.setText(address1);

            TextView tvDir2 = (TextView) view.findViewById(R.id.tvCarrer2);
            tvDir2.setText(address2);


            TextView tvhs = (TextView) view.findViewById(R.id.tvTime1);
            tvhs.setText(startTimeout);


            TextView tvhe = (TextView) view.findViewById(R.id.tvTime2);
            tvhe.setText(endTime);




        }catch(Exception e){

            // The exception is only logged, and the row view below is returned whether or not its
            // fields were filled.
            Log.i("catchTripsAdapter",e.toString());
        }



        return view;
    }
}
