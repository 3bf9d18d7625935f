/*
 * Runs the first step of device registration: the user enters an IMEI, a web service validates it,
 * and the server's answer (1, 2 or 3) decides through Mostrar which further fields appear. Flows 1
 * and 3 fetch a prefix list and then an operator APN list, in that order, and fill two spinners
 * whose positions map back to parallel lists (values, valuesDef, values2 and listOperador_aux).
 * Flow 2 goes straight to the next screen. Activity fields carry the chosen prefix, country code
 * and APN settings between the spinner listeners, the button handlers and EnviaDades, which packs
 * them as extras into an Intent for Register2OpenActivity. Every server call is asynchronous, so
 * its result takes effect only inside the response callbacks.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class Register1OpenActivity extends AppCompatActivity {
    private Button btnIMEIregister, btnNext;
    private TextView txtNumber,txtOperador, operatorTxt, txtApn,txtUsername, txtPass ;
    private EditText edit2; //Telefono
    private EditText edtIMEIPlaceHolder;
    private Spinner spinnerPrefix, spinnerOperador;
    private EditText editOperador, editApn, editUsername, editPass;
    private Button btnNext2, btn_ayuda_imei,btn_ayuda_tel,btn_ayuda_ope,btnNoImei;
    /**
     * Last status codes parsed from the prefix and APN list responses; only 1 is treated as
     * success.
     */
    int responseListPrefix = 0;
    int responseListOperador = 0;
    /**
     * Full prefix list from the server; printListView(1) turns it into sorted display strings.
     */
    List<Prefix> listPrefix = new ArrayList<Prefix>();
    /**
     * Every operator from the APN list; listOperador_aux keeps just those whose state code equals
     * StateApn.
     */
    List<Operador> listOperador = new ArrayList<Operador>();
    WebService wS = new WebService();
    /**
     * Filtered operators in the same order as values2, so a spinner position below
     * values2.size()-1 indexes the same operator here; the last values2 entry, the other-operators
     * choice, has no match in this list.
     */
    List<Operador> listOperador_aux;
    List<Prefix> listPrefix_aux;
    /**
     * Current flow: set to 3 as soon as IMEI validation is requested, then replaced by the
     * server's answer when the user continues; the prefix spinner refilters operators only while
     * it is 3.
     */
    int cas;
    /**
     * Sorted "country|prefix|iso2|idPrefix" rows; valuesDef holds the matching "prefix country"
     * labels at the same positions, so one prefix spinner position indexes both lists.
     */
    List <String> values;
    List <String> valuesDef;
    /**
     * Labels of the operator spinner; after each rebuild its final entry is the other-operators
     * string.
     */
    List<String> values2 = new ArrayList<String>();
    /**
     * APN settings of the chosen operator, copied in by the operator spinner listener and sent in
     * flow 3. StateApn also holds the iso2 code of the chosen prefix row, which is what operators
     * are filtered by.
     */
    String ApnName="";
    String StateApn="";
    String UsernameApn="";
    String PasswordApn="";
    /**
     * 1 when the user picks other operators and types their own APN, otherwise copied from the
     * chosen operator; idApn is set to 0 for the custom case.
     */
    int isCustom=0;
    int idApn=0;
    /**
     * Tokens of the selected prefix row: count gets the country display name, prefix the dial
     * prefix, idPrefix the server id.
     */
    String prefix="";
    String count ="";
    int idPrefix= 0;
    /**
     * Becomes true after the prefix spinner's first selection event, which the listener ignores.
     */
    boolean PVez = false;



    /**
     * Binds the views and wires every listener; nothing is fetched from the server until the IMEI
     * button starts validation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1_open);

        btnIMEIregister= (Button) this.findViewById(R.id.buttonImei);
        edit2 = (EditText) this.findViewById(R.id.editNumber);
        txtNumber= (TextView) this.findViewById(R.id.txtNumber);
        txtOperador= (TextView) this.findViewById(R.id.txtOperador);
        spinnerPrefix = (Spinner) this.findViewById(R.id.spinnerPrefix);
        editOperador = (EditText) this.findViewById(R.id.editOperator);
        btnNext = (Button) this.findViewById(R.id.btnNext);
        btnNext2 = (Button) this.findViewById(R.id.btnNext1);
        txtApn= (TextView) this.findViewById(R.id.txtApn);
        editApn = (EditText) this.findViewById(R.id.editApn);
        txtUsername = (TextView) this.findViewById(R.id.txtUsername);
        editUsername = (EditText) this.findViewById(R.id.editUsername);
        txtPass= (TextView) this.findViewById(R.id.txtPaaword);
        editPass= (EditText) this.findViewById(R.id.editPassword);
        spinnerOperador = (Spinner) this.findViewById(R.id.spinnerOperador);
        operatorTxt = (TextView) this.findViewById(R.id.OperatorTxt);
        edtIMEIPlaceHolder = (EditText) this.findViewById(R.id.edtIMEIPlaceHolder);
        btnNoImei = (Button) this.findViewById(R.id.btnNoImei);
        TextView txtTitleWifi = (TextView) findViewById(R.id.txtTitleRegisterDevice);
        txtTitleWifi.setText(getString(R.string.step1of2));


        btnIMEIregister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validateImei receives the IMEI as its second argument and this leading "1" as
                // its third, so invokeWSImei swaps their order. cas is set to 3 just after, while
                // the request is still in flight, because the call returns at once.
                String [] params = {"1", edtIMEIPlaceHolder.getText().toString()};
                invokeWSImei("ValidateImei", params);
                cas = 3;
            }
        });

        // Offers users without a device a link to the shop page in a browser; cancel just closes
        // the dialog.
        btnNoImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getResources().getString(R.string.buyAtlantis);
                AlertDialog.Builder builder = new AlertDialog.Builder(Register1OpenActivity.this);
                builder.setTitle(R.string.Attention);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int id) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse("https://www.shop.example/productos"));
                        startActivity(i);
                        dialog.cancel();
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
        });

        // Sets the btnNext2 and btnNext handlers; they read the spinner state at click time, not
        // now.
        addListenerOnButton();

        spinnerOperador.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                // Compares the label text, not the position, to spot the other-operators entry,
                // then clears and reveals the custom operator, APN, username and password fields
                // and swaps btnNext2 for btnNext, which validates them.
                if (values2.get(pos).equals(getResources().getString(R.string.AltresOperadors))) {
                    editOperador.setText("");
                    editApn.setText("");
                    editUsername.setText("");
                    editPass.setText("");
                    txtOperador.setVisibility(View.VISIBLE);
                    txtApn.setVisibility(View.VISIBLE);
                    txtUsername.setVisibility(View.VISIBLE);
                    txtPass.setVisibility(View.VISIBLE);
                    editOperador.setVisibility(View.VISIBLE);
                    editApn.setVisibility(View.VISIBLE);
                    editUsername.setVisibility(View.VISIBLE);
                    editPass.setVisibility(View.VISIBLE);
                    btnNext2.setVisibility(View.INVISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    // Marks the choice as custom; ApnName, UsernameApn and PasswordApn keep
                    // whatever an earlier operator choice copied in.
                    idApn=0;
                    isCustom=1;

                } else {
                    editOperador.setVisibility(View.INVISIBLE);
                    editApn.setVisibility(View.INVISIBLE);
                    editUsername.setVisibility(View.INVISIBLE);
                    editPass.setVisibility(View.INVISIBLE);
                    btnNext2.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.INVISIBLE);


                    txtOperador.setVisibility(View.INVISIBLE);
                    txtApn.setVisibility(View.INVISIBLE);
                    txtUsername.setVisibility(View.INVISIBLE);
                    txtPass.setVisibility(View.INVISIBLE);
                    // pos is valid in listOperador_aux here, because every label except the last
                    // one was added to values2 together with its operator.
                    ApnName = listOperador_aux.get(pos).getapnName();
                    StateApn = listOperador_aux.get(pos).getstateApn();
                    UsernameApn = listOperador_aux.get(pos).getuserName();
                    PasswordApn = listOperador_aux.get(pos).getpassword();
                    isCustom = listOperador_aux.get(pos).getisCustomApn();
                    idApn = listOperador_aux.get(pos).getidApn();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        spinnerPrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

                // The first selection comes from setting the adapter, not from the user
                if(PVez){
                    // values and the spinner's valuesDef share positions, so pos picks the raw
                    // row, whose four tokens are country, prefix, iso2 code and id. Example: the
                    // row "Spain|+34|ES|7" gives count Spain, prefix +34, StateApn ES and idPrefix
                    // 7.
                    StringTokenizer tokens = new StringTokenizer(values.get(pos), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                    // Only flow 3 shows operators, so only then is the list refiltered for the
                    // newly chosen country, with the same rules as printListView(2).
                    if (cas==3){
                        values2.clear();
                        listOperador_aux = new ArrayList<>();
                        for (int i = 0; i < listOperador.size(); i++) {
                            if (listOperador.get(i).getstateApn().equals(StateApn)) {
                                {
                                    values2.add(listOperador.get(i).getoperatorName() +" "+ listOperador.get(i).getapnName());
                                    listOperador_aux.add(listOperador.get(i));
                                }
                            }
                        }
                        // Appended last so its position is always values2.size()-1, which the
                        // btnNext2 handler checks.
                        values2.add(getResources().getString(R.string.AltresOperadors));

                        ArrayAdapter adapter = new ArrayAdapter<String>(Register1OpenActivity.this,
                                android.R.layout.simple_spinner_item, values2);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerOperador.setAdapter(adapter);
                    }
                }
                PVez = true;
            }



            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });


        // Each help button shows a fixed, non-cancelable information dialog through showAlert.
        btn_ayuda_imei = (Button) this.findViewById(R.id.btn_info_imei);
        btn_ayuda_imei.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAlert(R.string.information, R.string.ImeiInfo);
            }
        });

        btn_ayuda_tel = (Button) this.findViewById(R.id.btn_info_tel);
        btn_ayuda_tel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAlert(R.string.information, R.string.TelInfo);
            }
        });

        btn_ayuda_ope = (Button) this.findViewById(R.id.btn_info_op);
        btn_ayuda_ope.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAlert(R.string.information, R.string.SimInfo);
            }
        });
    }

    /**
     * Shows the fields for the flow the server chose; the parameter hides the field of the same
     * name. Flow 1 asks only for a phone and prefix, flow 2 leaves at once with just the IMEI, and
     * flow 3 also shows the operator spinner. Any other value changes nothing.
     */
    public void Mostrar(int cas) {

        switch (cas) {


            case 1:

                btnNoImei.setVisibility(View.INVISIBLE);
                btnIMEIregister.setVisibility(View.INVISIBLE);
                edit2.setVisibility(View.VISIBLE);
                spinnerPrefix.setVisibility(View.VISIBLE);
                txtNumber.setVisibility(View.VISIBLE);
                edit2.requestFocus();
                // Fetching prefixes also chains the APN list request, which fills the operator
                // spinner even though this flow keeps it hidden.
                invokeWSPrefix("ListPrefix");
                btnNext2.setVisibility(View.VISIBLE);
                btn_ayuda_tel.setVisibility(View.VISIBLE);
                btn_ayuda_ope.setVisibility(View.INVISIBLE);

                break;
            case 2:
                EnviaDades(2);
                break;
            case 3:
                btnNoImei.setVisibility(View.INVISIBLE);
                btnIMEIregister.setVisibility(View.INVISIBLE);
                edit2.setVisibility(View.VISIBLE);
                txtNumber.setVisibility(View.VISIBLE);
                spinnerPrefix.setVisibility(View.VISIBLE);
                edit2.requestFocus();


                // Making the operator spinner visible is what sends btnNext2 and btnNext down
                // their flow 3 and 4 paths, since both test isShown.
                spinnerOperador.setVisibility(View.VISIBLE);
                operatorTxt.setVisibility(View.VISIBLE);
                invokeWSPrefix("ListPrefix");
                btn_ayuda_tel.setVisibility(View.VISIBLE);
                btn_ayuda_ope.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * btnNext2 serves flows 1 and 3 and btnNext the custom-APN path; which branch runs depends on
     * whether the operator spinner is on screen when clicked.
     */
    public void addListenerOnButton() {



        btnNext2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(spinnerOperador.isShown()) {
                    // The last position is other operators. Example: with two matching operators
                    // values2 holds three labels, and position 2 reveals the custom fields instead
                    // of moving on.
                    if (spinnerOperador.getSelectedItemPosition() == values2.size()-1) {
                        editOperador.setVisibility(View.VISIBLE);
                        editOperador.requestFocus();
                        txtOperador.setVisibility(View.VISIBLE);
                        btnNext2.setVisibility(View.INVISIBLE);
                        txtApn.setVisibility(View.VISIBLE);
                        editApn.setVisibility(View.VISIBLE);
                        txtUsername.setVisibility(View.VISIBLE);
                        editUsername.setVisibility(View.VISIBLE);
                        txtPass.setVisibility(View.VISIBLE);
                        editPass.setVisibility(View.VISIBLE);
                        btnNext.setVisibility(View.VISIBLE);
                    } else {

                        // dialogCorrectField returns 0 when the phone number is filled in and
                        // shows an error dialog otherwise.
                        if ((dialogCorrectField(v)) == 0)
                            EnviaDades(3);

                    }
                }
                else {

                    if((dialogCorrectField(v)) == 0)
                        EnviaDades(1);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spinnerOperador.isShown()) {
                    // && stops at the first failing check, so at most one error dialog appears per
                    // click.
                    if (dialogCorrectField(v) == 0 && (dialogCorrectFieldOp(v)) == 0) {

                        EnviaDades(4);

                    }
                }
            }
        });



    }

    /**
     * Sends the validation request and reacts in the callback. An answer of 1, 2 or 3 leads to a
     * confirmation dialog: continuing locks the IMEI field and calls Mostrar with that answer,
     * cancelling opens MainActivity. Any other code is turned into an error text by
     * getErrorMessage.
     */
    public void invokeWSImei(String serviceName, String ... args) {
        String url = null;
        if (serviceName.matches("ValidateImei")) {
            url = wS.validateImei(serviceName, args[1],args[0]);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {

                int responseLogin=0;
                responseLogin = wS.getResponseValidateImei(responseString);
                if (responseLogin==1 || responseLogin==2 || responseLogin==3){
                    // Copied into a final local so the dialog's inner listener can read it.
                    final int imei = responseLogin;
                    String message = getResources().getString(R.string.TextRegister);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Register1OpenActivity.this);
                    builder.setTitle(R.string.Attention);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Disabling the field keeps the user from changing the IMEI that
                            // EnviaDades reads later.
                            edtIMEIPlaceHolder.setEnabled(false);
                            cas=imei;
                            Mostrar(cas);
                        }
                    });

                    builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Register1OpenActivity.this, MainActivity.class);
                            startActivity(i);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }else {
                    Log.i("INFO","responseLogin:"+responseLogin);
                    int messageError=wS.getErrorMessage(responseLogin);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Register1OpenActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageError);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }

            // When the response returned by REST has an error code
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                // A network or HTTP failure shows the generic no-connection dialog.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }

    /**
     * Non-cancelable dialog, so only OK closes it; used for help texts and connection errors.
     */
    public void showAlert(int title, int message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                dialog.cancel();


            }
        });
        builder.create().show();
    }

    /**
     * Cancelable dialog whose OK and cancel listeners are empty, so closing relies on the dialog's
     * default dismissal when a button is pressed or the dialog is cancelled.
     */
    public void showAlert(int title, int message,boolean cancelable){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.create().show();
    }

    /**
     * Loads the prefix list. On success it stores it in GlobalVars, fills the prefix spinner and
     * only then requests the APN list, because printListView(1) sets StateApn, which
     * printListView(2) uses to filter operators.
     */
    public void invokeWSPrefix (String serviceName) {
        Log.i("INFO", "dins invokeWS");
        String url = null;
        if (serviceName.matches("ListPrefix")) {
            Log.i("INFO","SI ES ListPrefix");
            url = wS.createListPrefixURL(serviceName);
            Log.i("INFO",url);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Log.i("INFO","onSuccess");
                // getResponseListEvents parses the status code from the body; only 1 counts as
                // success, every other value is shown as an error message.
                responseListPrefix =wS.getResponseListEvents(responseString);
                if (responseListPrefix==1){
                    GlobalVars.setListPrefix(wS.getListPrefix(responseString));
                    listPrefix=GlobalVars.getListPrefix();
                    printListView(1);
                    invokeWSApn("ListApns");
                } else {
                    Log.i("INFO","login incorrecte");
                    Log.i("INFO","responseLogin:"+responseListPrefix);
                    int messageError=wS.getErrorMessage(responseListPrefix);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Register1OpenActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageError);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }

            // When the response returned by REST has an error code
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }

    /**
     * Returns 0 when the phone number has text after trimming; otherwise it shows an error built
     * from three strings joined by spaces and returns 1.
     */
    public int dialogCorrectField (View v) {
        int r = 0;
        String field = "";
        String name = "";
        String message3 = "";
        if (edit2.getText().toString().trim().length()==0) {
            r=1;
            field = getString(R.string.fieldCannotBeEmpty1);
            name = getString(R.string.msisdn);
            message3 = getString(R.string.fieldCannotBeEmpty2);
        }
        if (r==1) {
            String message = field+" "+name+" "+message3;
            AlertDialog.Builder builder = new AlertDialog.Builder(Register1OpenActivity.this);
            builder.setTitle(R.string.Error);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
        return r;
    }

    /**
     * Checks the operator name first, then the APN, and reports only the first empty one; username
     * and password may stay empty.
     */
    public int dialogCorrectFieldOp (View v) {
        int r = 0;
        String field = "";
        String name = "";
        String message3 = "";
        if (editOperador.getText().toString().trim().length()==0) {
            r=1;
            field = getString(R.string.fieldCannotBeEmpty1);
            name = getString(R.string.OpName);
            message3 = getString(R.string.fieldCannotBeEmpty2);
        } else {
            if (editApn.getText().toString().trim().length()==0) {
                r=1;
                field = getString(R.string.fieldCannotBeEmpty1);
                name = getString(R.string.Apn);
                message3 = getString(R.string.fieldCannotBeEmpty2);
            }
        }
        if (r==1) {
            String message = field+" "+name+" "+message3;
            AlertDialog.Builder builder = new AlertDialog.Builder(Register1OpenActivity.this);
            builder.setTitle(R.string.Error);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
        return r;
    }

    /**
     * Loads all operators with their APN settings, and on success printListView(2) fills the
     * operator spinner. The URL comes from createListPrefixURL, given ListApns as the service
     * name.
     */
    public void invokeWSApn(String serviceName) {
        Log.i("INFO", "dins invokeWS");
        String url = null;
        if (serviceName.matches("ListApns")) {

            Log.i("INFO","SI ES ListApns");
            url = wS.createListPrefixURL(serviceName);
            Log.i("INFO",url);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Log.i("INFO","onSuccess");
                responseListOperador =wS.getResponseListEvents(responseString);
                if (responseListOperador==1){
                    listOperador=wS.getListOperador(responseString);
                    printListView(2);
                }else {
                    Log.i("INFO","login incorrecte");
                    Log.i("INFO","responseLogin:"+responseListOperador);
                    int messageError=wS.getErrorMessage(responseListOperador);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Register1OpenActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(messageError);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }

            // When the response returned by REST has an error code
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                showAlert(R.string.Error, R.string.NoconexionIn);
            }
        });
    }






    /**
     * Case 1 fills the prefix spinner and presets the prefix fields; case 2 fills the operator
     * spinner for the current StateApn.
     */
    public void printListView (int cas) {
        switch (cas) {
            case 1:
                Log.i("INFO","printListView");
                values = new ArrayList <>();
                valuesDef = new ArrayList <>();
                listPrefix_aux = new ArrayList <Prefix>(listPrefix);
                // Entries are "country|prefix|iso2|idPrefix"
                for (int i = 0; i < listPrefix.size(); i++) {
                    Locale locale2 = new Locale("",listPrefix.get(i).getiso2());
                    if (listPrefix.get(i).getphone().trim().length()==0) {
                        // An empty phone prefix is replaced by a single space because
                        // StringTokenizer skips empty tokens; without it, "Country||ES|7" would
                        // shift the fields and the iso2 code would be read as the prefix. The space
                        // adds nothing to the number once spaces are stripped.
                        values.add(locale2.getDisplayCountry() + "| |"+listPrefix.get(i).getiso2()+"|"+listPrefix.get(i).getidPrefix());
                    } else {
                        values.add(locale2.getDisplayCountry() + "|" + listPrefix.get(i).getphone()+"|"+listPrefix.get(i).getiso2()+"|"+listPrefix.get(i).getidPrefix());
                    }
                }
                // Sorting the whole string case-insensitively orders rows by country display name
                // first, so "france|..." sorts before "Germany|...".
                Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

                // Builds labels from the sorted rows, so valuesDef keeps the order of values; for
                // example "Spain|+34|ES|7" becomes "+34 Spain". The loop leaves the parsed fields
                // on the last row, which the next loop replaces.
                for (int i = 0; i < listPrefix.size(); i++) {
                    StringTokenizer tokens = new StringTokenizer(values.get(i), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                    valuesDef.add(prefix + " " + count);
                }

                ArrayAdapter adapter_prefix = new ArrayAdapter<String>(Register1OpenActivity.this,
                        android.R.layout.simple_spinner_item, valuesDef);
                adapter_prefix.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPrefix.setAdapter(adapter_prefix);


                // This preselects the country that matches the device locale, for example ES for a
                // Spanish locale. When it matches, count, prefix, StateApn and idPrefix are left
                // holding that row's values, which is the state flow 1 forwards without any user
                // choice. If nothing matches, they hold the first sorted row, which the spinner shows.
                String actualCountry = Locale.getDefault().getCountry();
                boolean matched = false;
                for (int i = 0; i < listPrefix.size(); i++) {
                    StringTokenizer tokens = new StringTokenizer(values.get(i), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                    if (StateApn.equals(actualCountry)) {
                            spinnerPrefix.setSelection(i);
                        matched = true;
                        // Moving i past the end stops at the first match, so the fields keep that
                        // row's values.
                        i=listPrefix.size();
                    }
                }
                // The size check guards an empty prefix list, where values.get(0) would throw.
                if (!matched && values.size() > 0) {
                    StringTokenizer tokens = new StringTokenizer(values.get(0), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                }
                break;
            case 2:
                Log.i("INFO","printListView");
                // values2 is cleared here and rebuilt together with listOperador_aux; this path
                // runs once per ListPrefix success.
                values2.clear();
                listOperador_aux= new ArrayList <>();

                for (int i = 0; i < listOperador.size(); i++) {
                    // An operator matches when its state code equals the iso2 code left by
                    // printListView(1); with no match values2 holds only the other-operators
                    // label.
                    if(listOperador.get(i).getstateApn().equals(StateApn)){

                            values2.add(listOperador.get(i).getoperatorName() +" "+ listOperador.get(i).getapnName());
                            listOperador_aux.add(listOperador.get(i));

                    }
                }
                values2.add(getResources().getString(R.string.AltresOperadors));
                ArrayAdapter adapter_operators = new ArrayAdapter<String>(Register1OpenActivity.this,
                        android.R.layout.simple_spinner_item, values2);
                adapter_operators.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerOperador.setAdapter(adapter_operators);
                break;
        }
    }

    /**
     * Opens Register2OpenActivity with extras for the given flow. "Cas" carries the flow number as
     * a string and idPrefix is an int extra; flow 2 sends only the IMEI and the flow number.
     */
    public void EnviaDades(int i){
        Intent intent = new Intent(Register1OpenActivity.this, Register2OpenActivity.class);
        // Reads the IMEI field at send time; after validation the field is disabled, so it still
        // holds the validated value.
        String imei = String.valueOf(edtIMEIPlaceHolder.getText());
        switch (i) {
            case 1:
                String [] params = {"1", imei, edit2.getText().toString(), prefix};
                intent.putExtra("Cas", params[0]);
                intent.putExtra("IMEIPlaceHolder", params[1]);
                intent.putExtra("Telefon", params[2]);
                intent.putExtra("Prefix", params[3]);
                intent.putExtra("idPrefix", idPrefix);
                startActivity(intent);
                Log.i("INFO",params[0] + params[1] + params[2] + params[3]);
                break;
            case 2:
                String [] params0 = {"2", imei};
                intent.putExtra("IMEIPlaceHolder", params0[1]);
                intent.putExtra("Cas", params0[0]);
                startActivity(intent);
                Log.i("INFO",params0[0] + params0[1]);
                break;
            case 3:
                // getSelectedItem gives the spinner label, the operator name and APN name joined
                // by a space.
                String [] params1 = {"3", imei, edit2.getText().toString(), prefix, spinnerOperador.getSelectedItem().toString() };
                intent.putExtra("Cas", params1[0]);
                intent.putExtra("IMEIPlaceHolder", params1[1]);
                intent.putExtra("Telefon", params1[2]);
                intent.putExtra("Prefix", params1[3]);
                intent.putExtra("Operador", params1[4]);
                intent.putExtra("idPrefix", idPrefix);
                intent.putExtra("ApnName", ApnName);
                intent.putExtra("StateApn", StateApn);
                // A blank username or password is sent as an empty string rather than whitespace.
                if (!(UsernameApn.trim().length()==0) && UsernameApn!=null  ) {
                    intent.putExtra("Username", UsernameApn);
                } else {
                    intent.putExtra("Username", "");
                }
                if (!(PasswordApn.trim().length()==0) && PasswordApn!=null) {
                    intent.putExtra("Password", PasswordApn);
                } else {
                    intent.putExtra("Password", "");
                }
                // isCustom and idApn come from the chosen operator entry; flow 4 sends neither.
                intent.putExtra("isCustom",isCustom);
                intent.putExtra("idApn",idApn);
                startActivity(intent);
                Log.i("INFO",params1[0] + params1[1] + params1[2] + params1[3] + params1[4]);
                break;
            case 4:
                // Flow 4 sends the typed operator name, APN, username and password instead of a
                // list entry; blank username or password become empty strings.
                String [] params2 = {"4", imei, edit2.getText().toString(), prefix, editOperador.getText().toString(), editApn.getText().toString(), editUsername.getText().toString(), editPass.getText().toString()};
                intent.putExtra("Cas", params2[0]);
                intent.putExtra("IMEIPlaceHolder", params2[1]);
                intent.putExtra("Telefon", params2[2]);
                intent.putExtra("Prefix", params2[3]);
                intent.putExtra("OperadorName", params2[4]);
                intent.putExtra("ApnName", params2[5]);
                if (editUsername.getText().toString().trim().length()==0) {
                    intent.putExtra("Username", "");
                } else {
                    intent.putExtra("Username",params2[6]);
                }
                if (editPass.getText().toString().trim().length()==0) {
                    intent.putExtra("Password", "");
                } else {
                    intent.putExtra("Password",params2[7]);
                }
                intent.putExtra("idPrefix", idPrefix);
                // StateApn is the iso2 code of the selected prefix row, or the state code of the
                // last operator picked, which was filtered to equal it.
                intent.putExtra("StateApn", StateApn);

                startActivity(intent);
                Log.i("INFO",params2[0] + params2[1] + params2[2] + params2[3] + params2[4]+params2[5]+params2[6]);
                break;
        }
    }



}
