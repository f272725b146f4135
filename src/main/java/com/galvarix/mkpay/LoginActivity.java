/*
 * Login screen that fetches an encrypted list of protocols, shows them in a spinner, and signs in
 * with the chosen protocol, the typed credentials, a server ID and the device identifier. On
 * start, a non-cancelable progress dialog stays up until the protocol request returns. Picking a
 * spinner row sets the keyboard type and fills in any account saved for that position. The login
 * button checks the fields in order, checks connectivity, then calls RestAPI.auth. A decrypted
 * reply with state 1 stores the token, saves the account if asked, and starts MainActivity.
 */
package com.galvarix.mkpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private Context context;
    /**
     * Read once in onCreate and sent with every auth request.
     */
    private String IMEI;

    private Intent mainIntent;
    private EditText Username;
    private EditText Password;
    private EditText ServerID;

    private Spinner Protocol;
    private RestAPI API;
    private DBHelper db;
    private Button btnLogin;
    private CheckBox remember;
    private ProgressDialog pd;
    private AESCrypt crypt;

    /**
     * protocolText and protocolUtype are parallel lists indexed by spinner position, so entries
     * must be added to both together; index 0 is the placeholder row.
     */
    ArrayList<String> protocolText = new ArrayList<>();
    ArrayList<ImageView> protocolIcon = new ArrayList<>();
    ArrayList<String> protocolUtype = new ArrayList<>();
    private String TOKEN = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        API = new RestAPI(context);
        crypt = new AESCrypt();

        TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getDeviceId requires the READ_PHONE_STATE permission on the platform.
        IMEI = mngr.getDeviceId();

        db = new DBHelper(this);
        pd = new ProgressDialog(this);
        mainIntent = new Intent(this, MainActivity.class);

        Username = (EditText) findViewById(R.id.username);
        Password = (EditText) findViewById(R.id.password);
        ServerID = (EditText) findViewById(R.id.server);
        remember = (CheckBox) findViewById(R.id.rememberme);

        btnLogin = (Button) findViewById(R.id.loginbtn);


        // Registered before Protocol is assigned, which is fine because Protocol is only read when
        // the box changes. The setChecked(false) call in onItemSelected also fires this when the
        // box was checked, so moving to a row with no saved account deletes the entry for that new
        // position.
        remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    db.delAccount(Protocol.getSelectedItemPosition());
                }
            }
        });
        Protocol = (Spinner) findViewById(R.id.network);

        pd.setMessage("Initializing Content");
        pd.setCancelable(false);
        // Not cancelable, so the screen stays blocked until one of the protocol callbacks
        // dismisses it.
        pd.show();

        RestAPI.get_protocol(new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The placeholder keeps position 0 meaning no choice; the login click rejects
                // position 0.
                protocolText.add("Pilih Protocol");
                protocolUtype.add("text");
                try {
                    // The reply wraps an encrypted "data" string whose decrypted text must be a
                    // JSON array of objects with "description" and "usrtype".
                    String enData = response.getString("data");
                    String deData = crypt.decrypt(enData);
                    System.out.println(deData);
                    JSONArray ret = new JSONArray(deData);

                    for(int i = 0 ; i < ret.length() ; i++) {
                        // Each entry has its own try, so an entry whose description can't be read
                        // is skipped and the loop goes on.
                        try {
                            JSONObject o = ret.getJSONObject(i);
                            protocolText.add(o.getString("description"));
                            protocolUtype.add(o.getString("usrtype"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The adapter is set even after a parse failure, so the spinner then offers just
                // the placeholder.
                SpinnerAdapter adapter = new MyAdapter(context, R.layout.cspinner, protocolText, protocolUtype);
                Protocol.setAdapter(adapter);
                Protocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // usrtype picks the keyboard for both Username and ServerID, e.g. "number"
                        // gives a numeric keypad; any other value leaves the current input types
                        // unchanged.
                        switch (protocolUtype.get(position)){
                            case "text":
                                Username.setInputType(InputType.TYPE_CLASS_TEXT);
                                ServerID.setInputType(InputType.TYPE_CLASS_TEXT);
                                break;
                            case "email":
                                Username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                ServerID.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case "number":
                                Username.setInputType(InputType.TYPE_CLASS_NUMBER);
                                ServerID.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                        }

                        // Saved accounts are keyed by spinner position, and the array order is
                        // username, password, server ID, matching the argument order of
                        // insertAccount below.
                        String[] account = db.getAccount(position);
                        if(account != null){
                            Username.setText(account[0]);
                            Password.setText(account[1]);
                            ServerID.setText(account[2]);
                            remember.setChecked(true);
                        }else{
                            Username.setText("");
                            Password.setText("");
                            ServerID.setText("");
                            remember.setChecked(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Dismissed only after the adapter and listener are attached.
                pd.dismiss();
            }

            // Transport failures only dismiss the dialog; no adapter is set, so the spinner stays
            // empty.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pd.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pd.dismiss();
            }
        });


        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Checks run in order and the first missing value shows an alert and takes focus;
                // connectivity is checked only when all are filled.
                if(Protocol.getSelectedItemPosition() == 0){
                    Dialog.Alert(v, "Silahkan pilih protocol yang akan digunakan");
                    Protocol.requestFocus();
                }else if(Username.getText().toString().isEmpty()){
                    Dialog.Alert(v, "Masukkan username anda terlebih dahulu");
                    Username.requestFocus();
                }else if(Password.getText().toString().isEmpty()){
                    Dialog.Alert(v, "Masukkan password anda terlebih dahulu");
                    Password.requestFocus();
                }else if(ServerID.getText().toString().isEmpty()){
                    Dialog.Alert(v, "Masukkan Server ID terlebih dahulu");
                    ServerID.requestFocus();
                }else if(checkInternetConnection()){
                    pd.setMessage("Authenticating...");
                    pd.show();
                    try {
                        // The spinner position, not the description text, is sent as the protocol.
                        RestAPI.auth(Protocol.getSelectedItemPosition(), Username.getText().toString(),
                                Password.getText().toString(), ServerID.getText().toString(), IMEI,
                                new JsonHttpResponseHandler() {
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        // If decryption fails, deData stays empty, so the
                                        // JSONObject parse below fails and ret stays null.
                                        String deData = "";
                                        try {
                                            String enData = response.getString("data");
                                            deData = crypt.decrypt(enData);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        JSONObject ret = null ;
                                        try {
                                           ret = new JSONObject(deData);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (ret == null) {
                                            pd.dismiss();
                                            Dialog.Alert(v, "Authentication Failed");
                                            return;
                                        }

                                        // state starts at 0, so a reply without a valid state
                                        // falls into the default branch.
                                        int state = 0;
                                        String msg = "";
                                        try {
                                            state = ret.getInt("state");
                                            msg = ret.getString("message");

                                        } catch (JSONException e) {
                                            // The finally block still runs after this catch, so
                                            // the switch below executes with whatever state and
                                            // msg were read before the failure.
                                            e.printStackTrace();
                                            pd.dismiss();
                                            Dialog.Alert(v, "Authentication Failed");
                                        }finally {
                                            pd.dismiss();
                                            // on success the message carries the session token
                                            switch (state){
                                                case 1 :
                                                    // The account is saved under the current spinner
                                                    // position with the field text as it is when the
                                                    // reply arrives.
                                                    db.saveToken(msg);
                                                    if(remember.isChecked())
                                                        db.insertAccount(Protocol.getSelectedItemPosition(),Username.getText().toString(),
                                                                Password.getText().toString(), ServerID.getText().toString());
                                                    startActivity(mainIntent);
                                                    break;

                                                default :
                                                    // Any state other than 1 shows the server's message
                                                    // as is.
                                                    Dialog.Alert(v, msg);
                                                    break;
                                            }
                                        }
                                    }

                                    // HTTP failures only dismiss the dialog; no alert is shown.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        pd.dismiss();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        pd.dismiss();
                                    }
                                });
                    }catch (Exception e){
                        // Exceptions thrown while starting the request are only printed.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns true when mobile or Wi-Fi is connected or connecting; a missing network type counts
     * as UNKNOWN. Example: mobile UNKNOWN and Wi-Fi DISCONNECTED gives false with a toast; both
     * UNKNOWN gives false with no toast.
     */
    private boolean  checkInternetConnection() {
        boolean connected = false;

        ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? NetworkInfo.State.UNKNOWN : connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        NetworkInfo.State wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? NetworkInfo.State.UNKNOWN : connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

        if (mobile == NetworkInfo.State.CONNECTED ||mobile == NetworkInfo.State.CONNECTING ||wifi == NetworkInfo.State.CONNECTING ||wifi == NetworkInfo.State.CONNECTED) {

            connected = true;
        }
        else if (mobile == NetworkInfo.State.DISCONNECTED ||wifi == NetworkInfo.State.DISCONNECTED){
           Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        return connected;
    }

    /**
     * Spinner adapter that draws each row from the cspinner layout with its text label, padded
     * differently for the open list and the closed spinner.
     */
    public class MyAdapter extends ArrayAdapter {
        private ArrayList<String> TEXT;
        private ArrayList<String> TYPE;

        public MyAdapter(Context context, int textViewResourceId, ArrayList<String> objects, ArrayList<String> type) {
            super(context, textViewResourceId, objects);
            this.TEXT = objects;
            this.TYPE = type;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        /**
         * Inflates a new layout on every call rather than reusing convertView. Drop-down rows get
         * padding of 48 pixels left and right and 24 top and bottom; the closed spinner view gets
         * none.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, Boolean isdropdown) {
            View layout = getLayoutInflater().inflate(R.layout.cspinner, parent, false);
            if(isdropdown) {
                layout.setPadding(48, 24, 48 , 24);
            } else {
                layout.setPadding(0,0,0,0);
            }

            TextView label = (TextView) layout.findViewById(R.id.spinner_label);
            label.setText(TEXT.get(position));

            return layout;
        }
    }

}
