/*
 * Runs the first registration step. It checks an IMEI with a web service and, depending on the
 * code returned, collects a phone number with its country prefix and, in one branch, a mobile
 * operator and APN. It then opens RegisterStep2NewActivity with the collected values as intent
 * extras. Control runs from the IMEI button through invokeWSImei and Mostrar, which either hands
 * off at once through EnviaDades or shows the form and chains invokeWSPrefix, printListView(1),
 * invokeWSApn and printListView(2) to fill the two spinners. The spinner listeners and next
 * buttons read and write shared fields (cas, prefix, idPrefix, StateApn and the APN fields), which
 * EnviaDades finally copies into the intent; the operator list is filtered by StateApn, so it can
 * only be built after the prefix list has set that field.
 */
package com.lanravik.atlantisbike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class RegisterStep1NewActivity extends AppCompatActivity {


    private Button btnIMEIregister, btnNext, btnNext2, btnNoImei, btn_ayuda_ope, btn_ayuda_tel, btn_ayuda_imei;
    private EditText edit2, editOperador, editApn, editUsername, editPass, edtIMEIPlaceHolder;
    private TextView txtNumber, txtOperador, txtApn, txtUsername, txtPass, operatorTxt;
    private Spinner spinnerPrefix, spinnerOperador;
    /**
     * Code returned by the IMEI check (1, 2 or 3) and passed to Mostrar; it is only written when
     * the user confirms the validation dialog, so it stays 0 before that and both spinner
     * listeners treat 3 as the operator flow.
     */
    int cas;
    /**
     * Status codes from the last prefix and APN list calls; only 1 counts as success, and any
     * other value is turned by the web service helper into a string resource id for an error
     * dialog.
     */
    int responseListPrefix = 0, responseListOperador = 0;
    /**
     * listPrefix holds the records from the last successful prefix call; printListView loops over
     * its size and reads values at the same indexes, so both lists must have the same length.
     */
    List<Prefix> listPrefix = new ArrayList<>(), listPrefix_aux;
    /**
     * listOperador holds every operator from the APN call, and listOperador_aux only those whose
     * stateApn equals the current StateApn, in the same order as their labels in values2, so any
     * spinner position below values2.size() - 1 indexes it directly.
     */
    List<Operador> listOperador = new ArrayList<>(), listOperador_aux;
    WebService wS = new WebService();

    /**
     * values2 holds the operator spinner labels, "operatorName apnName" per operator plus the
     * other-operators label last; values holds the sorted "country|phone|iso2|idPrefix" strings
     * and valuesDef the matching "phone country" labels shown in the prefix spinner, index for
     * index.
     */
    List<String> values2 = new ArrayList<String>(), values, valuesDef;

    /**
     * APN settings of the operator picked in the spinner, which EnviaDades(3) forwards; StateApn
     * also serves as the country code that filters operators and is overwritten each time a prefix
     * entry is parsed.
     */
    String ApnName = "", StateApn = "", UsernameApn = "", PasswordApn = "";
    /**
     * isCustom becomes 1 and idApn 0 once the other-operators entry is chosen; otherwise both are
     * copied from the selected operator record.
     */
    int isCustom = 0, idApn = 0;
    /**
     * Fields of the selected prefix entry: count receives the country display-name token and
     * prefix the phone token, which is a single space when the record had no phone.
     */
    String prefix = "", count = "";
    int idPrefix = 0;
    /**
     * Set to true after the prefix listener's first callback and never reset during the activity's
     * life.
     */
    boolean PVez = false;

    /**
     * Binds the views and wires every listener before any data arrives; both spinners stay empty
     * until the prefix and APN calls succeed, so their listeners first run against adapters set by
     * printListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step1_new);
        btnIMEIregister = (Button) findViewById(R.id.buttonImei);
        edit2 = (EditText) findViewById(R.id.editNumber);
        txtNumber = (TextView) findViewById(R.id.txtNumber);
        txtOperador = (TextView) findViewById(R.id.txtOperador);
        spinnerPrefix = (Spinner) findViewById(R.id.spinnerPrefix);

        editOperador = (EditText) findViewById(R.id.editOperator);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext2 = (Button) findViewById(R.id.btnNext1);
        txtApn = (TextView) findViewById(R.id.txtApn);
        editApn = (EditText) findViewById(R.id.editApn);
        txtUsername = (TextView) findViewById(R.id.txtUsername);
        editUsername = (EditText) findViewById(R.id.editUsername);
        txtPass = (TextView) findViewById(R.id.txtPaaword);
        editPass = (EditText) findViewById(R.id.editPassword);
        spinnerOperador = (Spinner) findViewById(R.id.spinnerOperador);
        operatorTxt = (TextView) findViewById(R.id.OperatorTxt);
        edtIMEIPlaceHolder = (EditText) findViewById(R.id.edtIMEIPlaceHolder);
        btnNoImei = (Button) findViewById(R.id.btnNoImei);
        // Sends the typed IMEI with the fixed value "1"; invokeWSImei reads index 1 as the IMEI
        // and index 0 as the mode value, so the order of this array matters.
        btnIMEIregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] registrar = {"1", edtIMEIPlaceHolder.getText().toString()};
                invokeWSImei("ValidateImei", registrar);
            }
        });
        // Lets the user continue without IMEI validation: after confirmation, Mostrar(4) forwards
        // at once through EnviaDades(5) with whatever the IMEI field holds, while cancel starts
        // MainActivity instead.
        btnNoImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TextInfo = getResources().getString(R.string.infoOpenAPP);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(RegisterStep1NewActivity.this);
                builder2.setTitle(R.string.Attention);
                builder2.setMessage(TextInfo);

                builder2.setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Mostrar(4);
                    }
                });
                builder2.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent l = new Intent(RegisterStep1NewActivity.this, MainActivity.class);
                        startActivity(l);
                    }
                });
                AlertDialog alertIn = builder2.create();
                alertIn.show();
            }
        });

        // Must run after btnNext and btnNext2 have been looked up above, otherwise
        // setOnClickListener would be called on a null reference.
        addListenerOnButton();
        // The position indexes values2 and, for every position except the last, listOperador_aux,
        // because printListView(2) and the prefix listener always add to both lists together.
        spinnerOperador.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                // Only case 3 shows the operator spinner, so other cases ignore its selections.
                if (cas != 3) {
                    return;
                }
                // The other-operators label is always appended last; matching it clears and opens
                // the manual APN fields and swaps btnNext2 for btnNext, which adds the operator
                // and APN checks.
                if (values2.get(position).equals(getResources().getString(R.string.AltresOperadors))) {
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
                    // idApn 0 and isCustom 1 replace any values copied earlier from an operator
                    // record, so a previous choice does not leak into the manual entry.
                    idApn = 0;
                    isCustom = 1;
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
                    // Copies the chosen operator's APN data into the fields that EnviaDades(3)
                    // sends; for these positions listOperador_aux.get(position) is the record
                    // whose label is shown.
                    ApnName = listOperador_aux.get(position).getapnName();
                    StateApn = listOperador_aux.get(position).getstateApn();
                    UsernameApn = listOperador_aux.get(position).getuserName();
                    PasswordApn = listOperador_aux.get(position).getpassword();
                    isCustom = listOperador_aux.get(position).getisCustomApn();
                    idApn = listOperador_aux.get(position).getidApn();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                //does nothing
            }
        });
        // On each user change the listener re-parses the entry of values at the same position,
        // since the spinner shows valuesDef, whose positions match those of values.
        spinnerPrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                // The first selection is the automatic one made while filling the list
                if (PVez) {
                    StringTokenizer tokens = null;
                    // Example: the entry "Spain|34|ES|7" gives count "Spain", prefix "34",
                    // StateApn "ES" and idPrefix 7.
                    tokens = new StringTokenizer(values.get(position), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                    // In the operator flow the operator list is rebuilt for the new country, the
                    // same way as printListView(2), so operators of the previous country disappear
                    // and a new adapter replaces the old one.
                    if (cas == 3) {
                        values2.clear();
                        listOperador_aux = new ArrayList<>();
                        for (int i = 0; i < listOperador.size(); i++) {
                            if (listOperador.get(i).getstateApn().equals(StateApn)) {
                                values2.add(listOperador.get(i).getoperatorName() + " " + listOperador.get(i).getapnName());
                                listOperador_aux.add(listOperador.get(i));
                            }
                        }
                        values2.add(getResources().getString(R.string.AltresOperadors));
                        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(RegisterStep1NewActivity.this,
                                android.R.layout.simple_spinner_item, values2);
                        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerOperador.setAdapter(adapter2);
                    }
                }
                PVez = true;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                //does nothing
            }
        });

        // The three help buttons only open fixed information dialogs through the non-cancelable
        // showAlert.
        btn_ayuda_imei = (Button) findViewById(R.id.btn_info_imei);
        btn_ayuda_imei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(R.string.information, R.string.ImeiInfo);
            }
        });

        btn_ayuda_tel = (Button) findViewById(R.id.btn_info_tel);
        btn_ayuda_tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(R.string.information, R.string.TelInfo);
            }
        });

        btn_ayuda_ope = (Button) findViewById(R.id.btn_info_op);
        btn_ayuda_ope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(R.string.information, R.string.SimInfo);
            }
        });
    }


    /**
     * Applies the layout for a validation code: 1 shows the phone form and 3 shows it with the
     * operator spinner and help, and both start the prefix download; 2 goes straight to step two
     * with Cas "2", and 4, used only by the no-IMEI path, sends Cas "5". Any other value does
     * nothing.
     */
    public void Mostrar(int caso) {
        switch (caso) {
            case 1:
                btnIMEIregister.setVisibility(View.INVISIBLE);
                edit2.setVisibility(View.VISIBLE);
                spinnerPrefix.setVisibility(View.VISIBLE);
                txtNumber.setVisibility(View.VISIBLE);
                btnNoImei.setVisibility(View.INVISIBLE);
                edit2.requestFocus();
                // Starts the chained prefix then APN calls; the APN list is also fetched and the
                // operator adapter built in this case, though Mostrar never shows the operator
                // spinner here.
                invokeWSPrefix("ListPrefix");
                btnNext2.setVisibility(View.VISIBLE);
                btn_ayuda_tel.setVisibility(View.VISIBLE);
                btn_ayuda_ope.setVisibility(View.INVISIBLE);
                break;

            case 2:
                EnviaDades(2);
                break;

            case 3:
                btnIMEIregister.setVisibility(View.INVISIBLE);
                edit2.setVisibility(View.VISIBLE);
                txtNumber.setVisibility(View.VISIBLE);
                spinnerPrefix.setVisibility(View.VISIBLE);
                btnNoImei.setVisibility(View.INVISIBLE);
                edit2.requestFocus();
                // In case 3 btnNext2 is not made visible here; the operator spinner listener
                // chooses between btnNext2 and btnNext once a selection arrives.
                spinnerOperador.setVisibility(View.VISIBLE);
                operatorTxt.setVisibility(View.VISIBLE);
                invokeWSPrefix("ListPrefix");
                btn_ayuda_tel.setVisibility(View.VISIBLE);
                btn_ayuda_ope.setVisibility(View.VISIBLE);
                break;

            case 4:
                EnviaDades(5);
                break;
        }
    }

    /**
     * Both buttons tell the flows apart by whether the operator spinner is on screen, which
     * Mostrar(3) sets up; each send happens only when its validation returns 0.
     */
    public void addListenerOnButton() {
        btnNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerOperador.isShown()) {
                    // The last position is the other-operators entry, so the manual APN fields are
                    // opened instead of sending; any other position sends the chosen operator
                    // through EnviaDades(3) once the phone number is present.
                    if (spinnerOperador.getSelectedItemPosition() == values2.size() - 1) {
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
                        int camposcorrectos = dialogCorrectField(v);
                        if (camposcorrectos == 0) {
                            EnviaDades(3);
                        }
                    }
                } else {
                    // Without the operator spinner, only the phone number is checked and the data
                    // goes out as case 1.
                    int camposcorrectos = dialogCorrectField(v);
                    if (camposcorrectos == 0) {
                        EnviaDades(1);
                    }
                }
            }
        });

        // Acts only in the operator flow: the phone number is checked first, then operator name
        // and APN, and each check shows its own error dialog and returns 1 to stop the send.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerOperador.isShown()) {
                    int camposcorrectos = dialogCorrectField(v);
                    if (camposcorrectos == 0) {
                        camposcorrectos = dialogCorrectFieldOp(v);
                        if (camposcorrectos == 0) {
                            EnviaDades(4);
                        }
                    }
                }
            }
        });
    }


    /**
     * Asks the web service to validate an IMEI and turns the answer into the next screen;
     * registrar[0] is the mode value and registrar[1] the IMEI. The request is asynchronous, so
     * the method returns before either callback runs, and the result acts only through the dialogs
     * those callbacks open.
     */
    public void invokeWSImei(String web, final String... registrar) {
        String urlWS = null;
        // String.matches treats its argument as a regular expression over the whole string; this
        // literal has no special characters, so it acts as an exact comparison.
        if (web.matches("ValidateImei")) {
            /**Creem la URL del WS en funció de l'acció que volem realitzar**/
            urlWS = wS.validateImei(web, registrar[1], registrar[0]);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlWS, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                /**Obtenim la resposta del WS**/

                int responseLogin = wS.getResponseValidateImei(res);
                /**Si la conexió ha estat Correcta**/

                if ((responseLogin == 1) || (responseLogin == 2) || (responseLogin == 3)) {
                    // Codes 1, 2 and 3 are the accepted outcomes and become cas, but only after
                    // the user confirms this dialog.
                    String TextInfo = getResources().getString(R.string.TextRegister);
                    // Copied into a final local so the anonymous dialog listener can read it.
                    final int finalResponseLogin = responseLogin;
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(RegisterStep1NewActivity.this);
                    builder2.setTitle(R.string.Attention);
                    builder2.setMessage(TextInfo);

                    builder2.setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Locking the IMEI field keeps the value EnviaDades reads later equal
                            // to the one just validated.
                            edtIMEIPlaceHolder.setEnabled(false);
                            cas = finalResponseLogin;
                            Mostrar(cas);
                        }
                    });
                    builder2.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent l = new Intent(RegisterStep1NewActivity.this, MainActivity.class);
                            startActivity(l);
                        }
                    });
                    AlertDialog alertIn = builder2.create();
                    alertIn.show();
                } else {
                    Log.i("INFO", "responseLogin:" + responseLogin);

                    // Any other code is mapped to a string resource id for an error dialog; the
                    // form stays as it was, so the user can correct the IMEI and press the button
                    // again.
                    int message = wS.getErrorMessage(responseLogin);

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep1NewActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(message);

                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertIn = builder.create();
                    alertIn.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // Network or HTTP failures show the generic no-connection alert.
                showAlert(R.string.Error, R.string.NoconexionIn);
            }

        });


    }


    /**
     * Information dialog that cannot be cancelled with the back key; only its OK button closes it.
     */
    public void showAlert(int title, int msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Variant that can be cancelled with the back key; its OK button and cancel listener do
     * nothing beyond the dismissal the dialog performs itself.
     */
    public void showAlert(int title, int msg, final boolean pinta) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }


    /**
     * Fetches the country prefix list and, only on success, fills the prefix spinner and then
     * requests the APN list.
     */
    public void invokeWSPrefix(String web) {
        Log.i("INFO", "dins invokeWS");
        String urlWS = null;
        if (web.matches("ListPrefix")) {
            Log.i("INFO", "SI ES ListPrefix");
            /**Creem l'URL del WS en funció de l'acció que volem realitzar**/
            urlWS = wS.createListPrefixURL(web);
            Log.i("INFO", urlWS);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlWS, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("INFO", "onSuccess");
                /**Obtenim la resposta del WS**/

                responseListPrefix = wS.getResponseListEvents(res);
                /**Si la conexió ha estat Correcta**/

                if (responseListPrefix == 1) {
                    /**Obtenim la llista i cridem a un mètode per mostrarla en un listview**/
                    GlobalVars.setListPrefix(wS.getListPrefix(res));
                    listPrefix = GlobalVars.getListPrefix();
                    // Order matters: printListView(1) sets StateApn to the preselected country,
                    // and printListView(2), reached from the APN callback, filters operators by
                    // it.
                    printListView(1);
                    invokeWSApn("ListApns");
                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListPrefix);

                    // Any code other than 1 is shown as an error and the APN call is never made,
                    // so both spinners stay empty.
                    int message = wS.getErrorMessage(responseListPrefix);

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep1NewActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(message);

                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertIn = builder.create();
                    alertIn.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);
            }

        });


    }

    /**
     * Checks that the phone number holds more than whitespace; it returns 0 when it does,
     * otherwise it shows an error built from three string resources around the field name, joined
     * by single spaces, and returns 1.
     */
    public int dialogCorrectField(View v) {
        String MissingField1 = "";
        String MissingField2 = "";
        String MissingField3 = "";
        int MessageMissingField = 0;
        int controlError = 0;
        String error = "";
        if (edit2.getText().toString().trim().length() == 0) {
            MessageMissingField = 1;
            MissingField1 = getString(R.string.fieldCannotBeEmpty1);
            MissingField2 = getString(R.string.msisdn);
            MissingField3 = getString(R.string.fieldCannotBeEmpty2);
        }
        if (MessageMissingField == 1) {
            controlError = 1;
            error = MissingField1 + " " + MissingField2 + " " + MissingField3;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep1NewActivity.this);
            builder.setTitle(R.string.Error);
            builder.setMessage(error);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertIn = builder.create();
            alertIn.show();
        }

        return controlError;
    }

    /**
     * Same contract for the manual operator form: the operator name is checked before the APN, so
     * when both are blank only the operator error is shown, and username and password may stay
     * empty.
     */
    public int dialogCorrectFieldOp(View v) {
        String MissingField1 = "";
        String MissingField2 = "";
        String MissingField3 = "";
        int MessageMissingField = 0;
        int controlError = 0;
        String error = "";
        if (editOperador.getText().toString().trim().length() == 0) {
            MessageMissingField = 1;
            MissingField1 = getString(R.string.fieldCannotBeEmpty1);
            MissingField2 = getString(R.string.OpName);
            MissingField3 = getString(R.string.fieldCannotBeEmpty2);
        } else if (editApn.getText().toString().trim().length() == 0) {
            MessageMissingField = 1;
            MissingField1 = getString(R.string.fieldCannotBeEmpty1);
            MissingField2 = getString(R.string.Apn);
            MissingField3 = getString(R.string.fieldCannotBeEmpty2);
        }
        if (MessageMissingField == 1) {
            controlError = 1;
            error = MissingField1 + " " + MissingField2 + " " + MissingField3;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep1NewActivity.this);
            builder.setTitle(R.string.Error);
            builder.setMessage(error);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertIn = builder.create();
            alertIn.show();
        }

        return controlError;
    }

    /**
     * Fetches the operator and APN list, passing the action name "ListApns" to the same URL
     * builder as the prefix call, and on success builds the operator spinner for the current
     * StateApn.
     */
    public void invokeWSApn(String web) {
        Log.i("INFO", "dins invokeWS");
        String urlWS = null;
        if (web.matches("ListApns")) {
            Log.i("INFO", "SI ES ListApns");
            /**Creem l'URL del WS en funció de l'acció que volem realitzar**/
            urlWS = wS.createListPrefixURL(web);
            Log.i("INFO", urlWS);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlWS, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("INFO", "onSuccess");
                /**Obtenim la resposta del WS**/

                responseListOperador = wS.getResponseListEvents(res);
                /**Si la conexió ha estat Correcta**/

                if (responseListOperador == 1) {
                    /**Obtenim la llista i cridem a un mètode per mostrarla en un listview**/
                    listOperador = wS.getListOperador(res);
                    // listOperador is replaced rather than merged before the filter runs.
                    printListView(2);
                } else {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + responseListOperador);

                    int message = wS.getErrorMessage(responseListOperador);

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep1NewActivity.this);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(message);

                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertIn = builder.create();
                    alertIn.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                showAlert(R.string.Error, R.string.NoconexionIn);
            }

        });


    }

    /**
     * Fills a spinner from the downloaded data: control 1 builds the sorted prefix list and
     * preselects the device's country, and control 2 builds the operator list for the current
     * StateApn. Both leave the shared fields in the state that the listeners and EnviaDades read.
     */
    public void printListView(int control) {
        String country;
        switch (control) {
            case 1:
                Log.i("INFO", "printListView");
                values = new ArrayList<>();
                valuesDef = new ArrayList<>();
                listPrefix_aux = new ArrayList<>(listPrefix);

                for (int i = 0; i < listPrefix.size(); i++) {
                    // A Locale with only a region yields the localized country name; for example,
                    // new Locale("", "ES").getDisplayCountry() gives "Spain" under an English
                    // default locale.
                    Locale l = new Locale("", listPrefix.get(i).getiso2());
                    // StringTokenizer skips empty tokens, so an empty phone would shift the fields
                    // left. A single space keeps four tokens in every entry and adds nothing to the
                    // number once spaces are stripped.
                    if ((listPrefix.get(i).getphone().trim()).length() == 0) {
                        values.add(l.getDisplayCountry() + "|" +
                                " " + "|" +
                                listPrefix.get(i).getiso2() + "|" +
                                String.valueOf(listPrefix.get(i).getidPrefix()));
                    } else {
                        values.add(l.getDisplayCountry() + "|" +
                                listPrefix.get(i).getphone() + "|" +
                                listPrefix.get(i).getiso2() + "|" +
                                String.valueOf(listPrefix.get(i).getidPrefix()));
                    }
                }
                // Sorting the whole strings orders entries by their leading country name, ignoring
                // case; valuesDef is built from the sorted list, so spinner positions match
                // indexes in values.
                Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
                // Each entry is parsed here only to build its label, for example "Spain|34|ES|7"
                // becomes "34 Spain"; the shared fields are overwritten on every pass.
                for (int i = 0; i < listPrefix.size(); i++) {
                    StringTokenizer tokens = null;
                    tokens = new StringTokenizer(values.get(i), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                    valuesDef.add(prefix + " " + count);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterStep1NewActivity.this,
                        android.R.layout.simple_spinner_item, valuesDef);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPrefix.setAdapter(adapter);
                // The default locale's country code is compared with the iso2 token, so a device
                // whose locale country is ES preselects the entry with StateApn "ES".
                country = Locale.getDefault().getCountry();
                boolean matched = false;
                for (int j = 0; j < listPrefix.size(); j++) {
                    StringTokenizer tokens = null;
                    tokens = new StringTokenizer(values.get(j), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                    if (StateApn.equals(country)) {
                        // If the prefix listener's first callback reports this selection, PVez
                        // makes it skip the re-parse, leaving the fields set by this loop.
                        spinnerPrefix.setSelection(j);
                        matched = true;
                        // Setting j past the end stops at the first match. count, prefix, StateApn
                        // and idPrefix then keep that entry, or the first entry if nothing matched.
                        j = listPrefix.size();
                    }
                }
                // The size guard skips the fallback for an empty list, where values.get(0) would
                // throw.
                if (!matched && values.size() > 0) {
                    StringTokenizer tokens = new StringTokenizer(values.get(0), "|");
                    count = tokens.nextToken();
                    prefix = tokens.nextToken();
                    StateApn = tokens.nextToken();
                    idPrefix = Integer.valueOf(tokens.nextToken());
                }
                break;

            case 2:
                Log.i("INFO", "printListView");
                listOperador_aux = new ArrayList<>();
                // values2 may already hold entries built for another country, so it is cleared
                // before this fill.
                values2.clear();
                // Only operators whose stateApn equals the current StateApn, for example "ES", are
                // listed; labels and records are added in the same step so their indexes stay
                // aligned.
                for (int i = 0; i < listOperador.size(); i++) {
                    if (listOperador.get(i).getstateApn().equals(StateApn)) {
                        values2.add(listOperador.get(i).getoperatorName() + " " + listOperador.get(i).getapnName());
                        listOperador_aux.add(listOperador.get(i));
                    }
                }
                // The other-operators entry is added even when no operator matched, so the spinner
                // always has at least one item and btnNext2 can look for it at the last position.
                values2.add(getResources().getString(R.string.AltresOperadors));
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(RegisterStep1NewActivity.this,
                        android.R.layout.simple_spinner_item, values2);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerOperador.setAdapter(adapter2);
                break;
        }
    }


    /**
     * Opens step two with the values of one flow. The parameter cas shadows the field of the same
     * name, so the switch follows the argument; Mostrar(4), for example, sends 5 while the field
     * keeps its earlier value. Each branch puts its own number as the "Cas" extra string and the
     * IMEI field text as "IMEIPlaceHolder".
     */
    public void EnviaDades(int cas) {
        Intent l = new Intent(RegisterStep1NewActivity.this, RegisterStep2NewActivity.class);
        String[] registrar = null;
        String IMEI = String.valueOf(edtIMEIPlaceHolder.getText());
        switch (cas) {
            case 1:
                // Case 1 sends the phone number as typed, the phone token of the selected prefix
                // and its idPrefix.
                String pref = prefix;
                registrar = new String[]{"1", IMEI, edit2.getText().toString(), pref};
                l.putExtra("Cas", registrar[0]);
                l.putExtra("IMEIPlaceHolder", registrar[1]);
                l.putExtra("Telefon", registrar[2]);
                l.putExtra("Prefix", registrar[3]);
                l.putExtra("idPrefix", idPrefix);
                startActivity(l);
                Log.i("INFO", registrar[0] + registrar[1] + registrar[2] + registrar[3]);
                break;
            case 2:
                registrar = new String[]{"2", IMEI};
                l.putExtra("IMEIPlaceHolder", registrar[1]);
                l.putExtra("Cas", registrar[0]);
                startActivity(l);
                Log.i("INFO", registrar[0] + registrar[1]);
                break;
            case 3:
                pref = prefix;
                // Case 3 adds the operator spinner label in the form "operatorName apnName",
                // together with the APN data copied by the operator listener.
                registrar = new String[]{"3", IMEI, edit2.getText().toString(), pref, spinnerOperador.getSelectedItem().toString()};
                l.putExtra("Cas", registrar[0]);
                l.putExtra("IMEIPlaceHolder", registrar[1]);
                l.putExtra("Telefon", registrar[2]);
                l.putExtra("Prefix", registrar[3]);
                l.putExtra("Operador", registrar[4]);
                l.putExtra("idPrefix", idPrefix);
                l.putExtra("ApnName", ApnName);
                l.putExtra("StateApn", StateApn);
                // A blank username or password is sent as an empty string instead of whitespace.
                if ((UsernameApn.trim()).length() == 0) {
                    l.putExtra("Username", "");
                } else {
                    if (UsernameApn != null) {
                        l.putExtra("Username", UsernameApn);
                    } else {
                        l.putExtra("Username", "");
                    }
                }
                if ((PasswordApn.trim()).length() == 0) {
                    l.putExtra("Password", "");
                } else {
                    if (PasswordApn != null) {
                        l.putExtra("Password", PasswordApn);
                    } else {
                        l.putExtra("Password", "");
                    }
                }
                // isCustom and idApn come from the chosen operator record, or are 1 and 0 after
                // the manual entry was chosen.
                l.putExtra("isCustom", isCustom);
                l.putExtra("idApn", idApn);
                startActivity(l);
                Log.i("INFO", registrar[0] + registrar[1] + registrar[2] + registrar[3] + registrar[4]);
                break;

            case 4:
                pref = prefix;
                // Case 4 sends the manual form text instead of a record, with no isCustom or idApn
                // extras; StateApn still holds the country of the selected prefix.
                registrar = new String[]{"4", IMEI, edit2.getText().toString(), pref, editOperador.getText().toString(), editApn.getText().toString(), editUsername.getText().toString(), editPass.getText().toString()};
                l.putExtra("Cas", registrar[0]);
                l.putExtra("IMEIPlaceHolder", registrar[1]);
                l.putExtra("Telefon", registrar[2]);
                l.putExtra("Prefix", registrar[3]);
                l.putExtra("OperadorName", registrar[4]);
                l.putExtra("ApnName", registrar[5]);
                // A whitespace-only username or password becomes an empty extra; other values are
                // sent untrimmed.
                if ((editUsername.getText().toString().trim()).length() == 0) {
                    l.putExtra("Username", "");
                } else {
                    l.putExtra("Username", registrar[6]);
                }
                if ((editPass.getText().toString().trim()).length() == 0) {
                    l.putExtra("Password", "");
                } else {
                    l.putExtra("Password", registrar[7]);
                }
                l.putExtra("idPrefix", idPrefix);
                l.putExtra("StateApn", StateApn);
                startActivity(l);
                Log.i("INFO", registrar[0] + registrar[1] + registrar[2] + registrar[3] + registrar[4] + registrar[5] + registrar[6]);
                break;

            case 5:
                // Case 5, the no-IMEI path, sends only Cas and the IMEI field text, as case 2
                // does.
                registrar = new String[]{"5", IMEI};
                l.putExtra("IMEIPlaceHolder", registrar[1]);
                l.putExtra("Cas", registrar[0]);
                startActivity(l);
                Log.i("INFO", registrar[0] + registrar[1]);
                break;

        }


    }

}
