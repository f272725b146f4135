/*
 * Shows the account balance and runs two purchase flows: prepaid top-ups picked from a spinner or
 * typed as a code, and postpaid bills picked by provider and customer number. Each server call
 * goes through RestAPI with a JsonHttpResponseHandler, and each success handler decrypts the
 * response's "data" field with AESCrypt and reads a JSON object whose "state" flag selects a
 * branch keyed by "statusCode" or by "errorCode". onCreate must run before onCreateView, because
 * the view listeners and handlers use db, API and crypt, and onCreateView stores the inflater that
 * dialog_kirim_sms reuses. After a transaction the user can open a receipt dialog that saves the
 * customer and the paid data on the server before sending an SMS and storing the customer locally.
 */
package com.galvarix.mkpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link Home.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link Home#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Home extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys for newInstance; the values read back in onCreate are kept in mParam1 and
     * mParam2.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Labels for the postpaid provider spinner; "Provider" is added first as a placeholder, and
     * the nopel touch handler refuses to continue while it is selected.
     */
    ArrayList<String> produkText=new ArrayList<String>();
    ArrayList<ImageView> produkIcon=new ArrayList<ImageView>();
    private TextView tv_saldo;
    /**
     * nominal_pulsa sets kodeproduk for prepaid top-ups; produk_pascabayar supplies the provider
     * name sent with postpaid requests.
     */
    private Spinner nominal_pulsa, produk_pascabayar;
    private EditText nopel;
    private AutoCompleteTextView nomor_pascabayar;
    private EditText nomor_hp;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Local store for typed product codes and for customer phone, name and address, which feed the
     * autocomplete lists and the receipt dialog.
     */
    private DBHelper db;
    private RestAPI API;
    private AESCrypt crypt;
    /**
     * Set in onCreateView; dialog_kirim_sms inflates its layout with it, so that method relies on
     * the view having been created first.
     */
    private LayoutInflater INFLATER;
    /**
     * Product code for the next prepaid transaction, written by the nominal_pulsa listener (item
     * text, or the uppercased text typed in the "lainnya" dialog) and read when the nomor_hp
     * action icon is tapped.
     */
    private String kodeproduk;

    public Home() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Home.
     */
    public static Home newInstance(String param1, String param2) {
        // Arguments go in a Bundle rather than constructor parameters, because the framework
        // recreates fragments through the empty constructor and restores only the Bundle.
        Home fragment = new Home();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance, so the params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Helpers are created here, before onCreateView, because the listeners and the first
        // getSaldo call in onCreateView depend on them.
        db = new DBHelper(getContext());
        API = new RestAPI(getContext());
        crypt = new AESCrypt();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for dialogs built later, outside this callback, such as the receipt dialog.
        INFLATER = inflater;
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        tv_saldo = (TextView) v.findViewById(R.id.tv_saldo);
        // Placeholder shown until getSaldo's asynchronous reply arrives; it stays if the reply's
        // state is false or cannot be parsed.
        tv_saldo.setText("...");
        getSaldo();

        //Spinner-based paket pulsa elektrik
        nominal_pulsa = (Spinner) v.findViewById(R.id.nominal_pulsa);
        // Entries come from the nominal_pulsahp array resource; the closed spinner uses the
        // big_spinner layout and the list uses the support dropdown item layout.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(v.getContext(), R.array.nominal_pulsahp, R.layout.big_spinner);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        nominal_pulsa.setAdapter(adapter);

        // Android also reports the spinner's initial selection, which gives kodeproduk its first
        // value without user action.
        nominal_pulsa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // The "lainnya" entry does not become a code itself; it opens a dialog to type
                // one, and kodeproduk keeps its previous value until Done is pressed.
                if (nominal_pulsa.getSelectedItem().toString().equals("lainnya")) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
                    View dialogView = inflater.inflate(R.layout.dialog_with_edittext, null);
                    dialogBuilder.setView(dialogView);
                    // Earlier typed codes are offered as suggestions, so a code entered once can
                    // be picked again.
                    ArrayList<String> kp = db.getKodeProduk();
                    final AutoCompleteTextView edt = (AutoCompleteTextView) dialogView.findViewById(R.id.edit1);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, kp);
                    edt.setAdapter(adapter);
                    dialogBuilder.setTitle("Nominal/Kode lainnya:");
                    dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Uppercased before saving, so "abc10" and "ABC10" are stored and sent
                            // as the same code.
                            kodeproduk = edt.getText().toString().toUpperCase();
                            db.saveKodeProduk(new String[]{kodeproduk});
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Going back to position 0 fires onItemSelected again, which
                            // overwrites kodeproduk with that entry's text.
                            nominal_pulsa.setSelection(0);
                        }
                    });
                    AlertDialog b = dialogBuilder.create();
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing by back or outside touch is treated like Cancel, so the
                            // spinner never stays on "lainnya" without a typed code.
                            nominal_pulsa.setSelection(0);
                        }
                    });
                    b.show();
                } else {
                    kodeproduk = nominal_pulsa.getSelectedItem().toString();
                }
                // When "lainnya" is chosen this logs the value from before the dialog, since the
                // dialog is still open.
                System.out.println("LOG: nominal/kodeproduk: " + kodeproduk);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Setting Transaksi Prabayar
        nomor_hp = (EditText) v.findViewById(R.id.nomor_hp);
        // Tapping the field selects the whole number, so a new destination replaces the old one
        // instead of being appended.
        nomor_hp.setSelectAllOnFocus(true);

        // Treats a tap on the field's right-side icon as the send action; taps elsewhere fall
        // through to normal editing.
        nomor_hp.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable (the order is left, top,
                // right, bottom).
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as an icon tap when its x lies within the icon's width from
                    // the right edge, e.g. right 1000 and icon width 80 accept x of 920 or more.
                    if (event.getRawX() >= (nomor_hp.getRight() - nomor_hp.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (nomor_hp.getText().toString().isEmpty()) {
                            // No request is sent without a destination number; focus returns to
                            // the field for typing.
                            Dialog.Alert(v,"Masukkan nomor tujuan terlebih dahulu");
                            nomor_hp.requestFocus();
                        } else {
                            nomor_hp.setSelected(true);
                            // The two listeners differ only in waitreply: one calls trx_pulsa with
                            // false, the other with true; both start at sequence counter 1.
                            Dialog.Confirm(v, "Anda ingin menunggu jawaban transaksi " + kodeproduk.toUpperCase() + " ke " + nomor_hp.getText().toString() + "?", "Tidak", "Ya", "Batal",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            trx_pulsa(false, v, kodeproduk, 1, nomor_hp.getText().toString());
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            trx_pulsa(true, v, kodeproduk, 1, nomor_hp.getText().toString());
                                        }
                                    }, null
                            );
                        }
                        // Consuming the event stops the EditText from also handling the icon tap
                        // as a cursor move.
                        return true;
                    }
                }
                // Events other than an icon release are left to the EditText's own handling.
                return false;
            }
        });

        produk_pascabayar = (Spinner) v.findViewById(R.id.produk_pascabayar);

        nopel = (EditText) v.findViewById(R.id.nomor_pascabayar);
        // Same right-icon detection as nomor_hp, but it starts a postpaid bill inquiry instead of
        // a top-up.
        nopel.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (nopel.getRight() - nopel.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // provider is the spinner's display text and is sent to the server as the
                        // provider name.
                        String provider = produk_pascabayar.getSelectedItem().toString(),
                                nomor = nopel.getText().toString();
                        // "Provider" is the placeholder at index 0 of produkText, so this check
                        // rejects the unselected state.
                        if (!provider.equals("Provider")) {
                            if (nomor.isEmpty()) {
                                Dialog.Alert(v,"Masukkan nomor pelanggan terlebih dahulu");
                                nopel.requestFocus();
                            } else {
                                nopel.setSelected(true);
                                // Confirming starts with an inquiry (isInquiryRequest true);
                                // payment is only offered after the inquiry reply.
                                Dialog.Confirm(getContext(), "Lanjutkan proses transaksi pascabayar?",
                                        "Ya", "Tidak",
                                        null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                trx_pascabayar(true, produk_pascabayar.getSelectedItem().toString(), nopel.getText().toString());
                                            }
                                        }, null, null);
                            }
                        } else {
                            Dialog.Alert(v,"Pilih provider pascabayar terlebih dahulu");
                            // Opens the provider spinner so the user can choose right after the
                            // alert.
                            produk_pascabayar.callOnClick();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Loading Processbar
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage("Initializing Content");
        pd.setCancelable(false);
        pd.show();

        API.getProdukPascabayar(new JsonHttpResponseHandler() {
            @Override
                public void onSuccess(int sc, Header[] hd, JSONObject res) {
                // The placeholder is added before parsing, so it is at index 0 even when the
                // decrypted data cannot be read.
                produkText.add("Provider");
                try {
                    String enData = res.getString("data");
                    String deData = crypt.decrypt(enData);
                    System.out.println("LOG: " + deData);
                    JSONObject rett = new JSONObject(deData);
                    Boolean state = rett.getBoolean("state");
                    // On success "message" holds the provider list as a JSON array string; on
                    // error it holds the text shown in the toast.
                    String msg = rett.getString("message");
                    if (state) {
                        // The array is re-read from "message" as a string, so the server must send
                        // it as text, e.g. "[{\"text\":\"A\"}]" yields one extra label "A".
                        JSONArray ret = new JSONArray(rett.getString("message"));
                        // Each element is parsed in its own try, so one malformed entry is skipped
                        // and the rest are still listed.
                        for (int i = 0; i < ret.length(); i++) {
                            try {
                                JSONObject o = ret.getJSONObject(i);
                                produkText.add(o.getString("text"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        int errorCode = rett.getInt("errorCode");
                        // errorCode -1 shows the message and ends the whole process through
                        // System.exit, not just this screen.
                        if (errorCode == -1) {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            System.exit(0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Built after the try blocks, so the spinner gets the labels collected so far even
                // when parsing stopped part way.
                CustomSpinnerAdapter adapter =
                        new CustomSpinnerAdapter(getContext(), R.layout.cspinner, produkText);
                produk_pascabayar.setAdapter(adapter);
                pd.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pd.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pd.dismiss();
            }
        });
        return v;
    }

    /**
     * Fetches the balance and shows the decrypted "message" as text only when "state" is true;
     * other replies leave the current text. Also called after each prepaid reply so the shown
     * balance follows purchases.
     */
    public void getSaldo(){
        API.getSaldo(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int sc, Header[] hd, JSONObject res) {
                try {
                    String enData = res.getString("data");
                    String dData = crypt.decrypt(enData);

                    System.out.println(dData);

                    JSONObject ret = new JSONObject(dData);
                    Boolean state = ret.getBoolean("state");
                    String saldo = ret.getString("message");
                    if (state) {
                        tv_saldo.setText(saldo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a prepaid transaction for product code nominal to number tujuan, with counter as the
     * sequence number sent as a string. waitreply true shows a progress dialog and interactive
     * results; false shows no progress and reports through Dialog.Notify only. Both branches call
     * the same API method and differ only in how the reply is handled. On errorCode -2 the method
     * calls itself with the server's "newseq", e.g. counter 1 gives newseq 2 and a second request
     * with counter 2.
     */
    public void trx_pulsa(Boolean waitreply, final View view, final String nominal, final int counter, final String tujuan) {
        final ProgressDialog pd = new ProgressDialog(view.getContext());
        // Not cancelable, so the user cannot leave the wait before one of the response callbacks
        // dismisses it.
        pd.setCancelable(false);

        if (waitreply) {
            pd.setMessage("Mohon menunggu...");
            pd.show();
            API.trx_prabayar_waitreply(nominal, Integer.toString(counter), tujuan, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int sc, Header[] hd, JSONObject res) {
                    pd.dismiss();
                    JSONObject ret = null;
                    try {
                        // Decryption is in its own try; if it fails, ret stays null, the reads
                        // below throw, and the outer catch swallows it, so only the balance
                        // refresh runs.
                        ret = new JSONObject(crypt.decrypt(res.getString("data")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        final String msg = ret.getString("message");
                        Boolean state = ret.getBoolean("state");
                        if (state) {
                            // statusCode 2 and 3 are handled; other codes show nothing apart from
                            // the balance refresh.
                            int statusCode = ret.getInt("statusCode");
                            final String refid = ret.getString("refid"), trxid = ret.getString("trxid"), trxharga=ret.getString("harga");
                            switch (statusCode) {
                                case 2:
                                    pd.dismiss();

                                    Dialog.Notify(getContext(), msg, R.id.nav_home);

                                    // The server's refid becomes the prefilled SMS text, trxid
                                    // identifies the transaction for setTrxPaidData, and harga
                                    // prefills the sale price.
                                    ask_send_sms(view, msg + "\n\nKirim bukti transaksi?", refid, trxid, trxharga);
                                    break;
                                // Gagal
                                case 3:
                                    pd.dismiss();
                                    Dialog.Notify(getContext(), msg, R.id.nav_home);
                                    Dialog.Alert(view, msg);
                                    break;
                            }
                        } else {
                            int errorCode = ret.getInt("errorCode");
                            switch (errorCode) {
                                // Alternatif Proses transaksi
                                case -2:
                                    // newseq is the counter to use if the user chooses to process
                                    // another transaction with the same code and number.
                                    final int newcounter = ret.getInt("newseq");
                                    final String refid = ret.getString("refid"),
                                                 trxid = ret.getString("trxid"),
                                                 trxharga = ret.getString("harga");
                                    pd.dismiss();
                                    // Three choices: one listener repeats the request with
                                    // newcounter, one does nothing, and one opens the receipt
                                    // dialog for the transaction the server reported.
                                    Dialog.Confirm(view,
                                            msg + "\nAnda ingin memproses transaksi ke-" + Integer.toString(newcounter) + "?",
                                            "Ya",
                                            "Tidak",
                                            "Kirim",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                trx_pulsa(waitreply, view, nominal, newcounter, tujuan);
                                                }
                                            },
                                            null,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog_kirim_sms(view, refid, trxid, trxharga);
                                                }
                                            }
                                    );
                                    break;
                                case -1:
                                    pd.dismiss();
                                    Dialog.Alert(view, ret.getString("message"));
                                    // errorCode -1 closes the host activity after showing the
                                    // message.
                                    getActivity().finish();
                                    break;
                                // Error request transaksi
                                case 0:
                                    pd.dismiss();
                                    Dialog.Alert(view, ret.getString("message"));
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after every successful HTTP reply, whatever its content, so the balance
                    // is refreshed even after errors.
                    getSaldo();
                }

                // HTTP failures only close the progress dialog; no message is shown.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    pd.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    pd.dismiss();
                }
            });
        } else {
            // Fire-and-forget branch: no progress dialog is shown, and results appear as
            // notifications.
            API.trx_prabayar_waitreply(nominal, Integer.toString(counter), tujuan, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int sc, Header[] hd, JSONObject res) {
                    try {
                        JSONObject ret = new JSONObject(crypt.decrypt(res.getString("data")));
                        Boolean state = ret.getBoolean("state");
                        if (state) {
                            int statusCode = ret.getInt("statusCode");
                            String msg = ret.getString("message");
                            switch (statusCode) {
                                case 2:
                                    Dialog.Notify(view.getContext(), msg, R.id.nav_home);
                                    break;
                                // Gagal
                                case 3:
                                    Dialog.Notify(view.getContext(), msg, R.id.nav_home);
                                    break;
                            }
                        } else {
                            int errorCode = ret.getInt("errorCode");
                            switch (errorCode) {
                                // Alternatif Proses transaksi
                                case -2:
                                    int newcounter = ret.getInt("newseq");
                                    // Retries immediately with the server's sequence number,
                                    // without asking the user, and repeats for as long as the
                                    // server keeps returning -2.
                                    trx_pulsa(waitreply, view, nominal, newcounter, tujuan);
                                    break;
                                case -1:
                                    ((Activity) view.getContext()).finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getSaldo();
                }
            });
        }
    }

    /**
     * Forwards a Uri to the host activity; a detached fragment has a null listener and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host activity must implement the listener; otherwise attaching the fragment throws
        // immediately.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to an activity it is no longer attached to.
        mListener = null;
    }

    /**
     * Asks whether to send a receipt; the single listener given opens dialog_kirim_sms with isiSMS
     * as the prefilled text, passing trxid and trxharga through unchanged.
     */
    public void ask_send_sms(final View view, String askMessage, final String isiSMS, final String trxid, final String trxharga){
        Dialog.Confirm(view, askMessage, "Ya", "Tidak", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog_kirim_sms(view, isiSMS, trxid, trxharga);
                    }
                },
                null, null);
    }

    /**
     * Builds the receipt dialog: buyer phone, name, address, sale price, paid state and the
     * editable SMS text msg. Pressing Kirim chains three steps: save the customer on the server,
     * record the transaction's paid data with the returned customer id, then send the SMS and save
     * the customer locally. Each step runs only when the step before reports state true.
     */
    public void dialog_kirim_sms(final View view, String msg, final String trxid, String trxharga){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
        final View dialogView = INFLATER.inflate(R.layout.dialog_send_sms, null);
        dialogBuilder.setView(dialogView);

        // Sends from the device's default SMS subscription.
        final SmsManager smsManager = SmsManager.getDefault();
        final AutoCompleteTextView nohp_pembeli = (AutoCompleteTextView) dialogView.findViewById(R.id.nohp);
        // Suggestions are the locally saved customer numbers, filled by earlier successful
        // receipts.
        ArrayList<String> nohp = db.getCustomerPhone();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialogView.getContext(), android.R.layout.simple_dropdown_item_1line, nohp);
        nohp_pembeli.setAdapter(adapter);

        final EditText
                nama = (EditText) dialogView.findViewById(R.id.nama),
                alamat = (EditText) dialogView.findViewById(R.id.alamat),
                harga = (EditText) dialogView.findViewById(R.id.hargajual);
        final RadioGroup paidState = (RadioGroup) dialogView.findViewById(R.id.paid_state);
        final EditText pesan_sms = (EditText) dialogView.findViewById(R.id.pesan_sms);

        // The sale price starts at the price from the transaction reply but can be edited before
        // saving.
        harga.setText(trxharga);
        nohp_pembeli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggested number fills name and address from the local store, so
                // returning buyers need not be retyped.
                nama.setText(db.getCustomerName(nohp_pembeli.getText().toString()));
                alamat.setText(db.getCustomerAddress(nohp_pembeli.getText().toString()));
            }
        });
        nohp_pembeli.setInputType(InputType.TYPE_CLASS_PHONE);
        pesan_sms.setText(msg);

        dialogBuilder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty phone number stops the chain before any server call.
                if (!nohp_pembeli.getText().toString().isEmpty()) {
                    final ProgressDialog pd = new ProgressDialog(getContext());
                    pd.setMessage("Sending SMS, please wait...");
                    pd.setCancelable(false);
                    pd.show();

                    // The customer is saved on the server first because setTrxPaidData needs the
                    // customer id from this reply.
                    API.saveCustomer(nohp_pembeli.getText().toString(), nama.getText().toString(), alamat.getText().toString(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int sc, Header[] hd, JSONObject res) {
                            try {
                                String data = crypt.decrypt(res.getString("data"));
                                JSONObject ret = new JSONObject(data);

                                Boolean state = ret.getBoolean("state");
                                if (state) {
                                    // paid_state starts at "2" and becomes "1" when the checked
                                    // radio button's label contains "tidak" in any letter case.
                                    String customer_id = ret.getJSONObject("message").getString("id"),
                                                paid_state = "2";
                                    // The checked button is looked up in the dialog view, so the
                                    // RadioGroup must have a button checked when Kirim is pressed.
                                    RadioButton rb = (RadioButton) dialogView.findViewById(paidState.getCheckedRadioButtonId());
                                    System.out.println("Selected Paidstate: " + rb.getText().toString().toLowerCase());
                                    if(rb.getText().toString().toLowerCase().contains("tidak")){
                                        paid_state = "1";
                                    }
                                    API.setTrxPaidData(trxid, customer_id, harga.getText().toString(), paid_state, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int sc, Header[] hd, JSONObject resp) {
                                            pd.dismiss();

                                            // Stays "SMS Failed" unless the server accepts the
                                            // paid data and the send call returns.
                                            String toastMsg = "SMS Failed";
                                            try {
                                                JSONObject resp_data = new JSONObject(crypt.decrypt(resp.getString("data")));
                                                Boolean resp_state = resp_data.getBoolean("state");
                                                if (resp_state) {
                                                    // No sent or delivery PendingIntents are given, so
                                                    // "SMS Sent" means the message was handed to the
                                                    // system, not that it arrived.
                                                    smsManager.sendTextMessage(nohp_pembeli.getText().toString(), null, pesan_sms.getText().toString(), null, null);
                                                    toastMsg = "SMS Sent";
                                                    // The customer is stored locally only after the
                                                    // server accepted the paid data and the SMS was
                                                    // handed off, so the suggestions list only holds
                                                    // numbers that got a receipt.
                                                    db.saveCustomer(nohp_pembeli.getText().toString(), nama.getText().toString(), alamat.getText().toString());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            pd.dismiss();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            pd.dismiss();
                                        }
                                    });
                                } else {
                                    // The server refused the customer record, so the paid data is
                                    // never sent and no SMS goes out.
                                    pd.dismiss();
                                    Toast.makeText(getContext(), "SMS Failed", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            pd.dismiss();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            pd.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(getContext(), "SMS Failed. No HP dibutuhkan", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Cancel has no action; the dialog just closes and nothing is saved.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.setTitle("Kirim Bukti Transaksi");
        b.show();
    }

    /**
     * Runs one phase of a postpaid payment: isInquiryRequest true checks the bill, false pays it.
     * A successful inquiry (statusCode 2) offers to continue, which calls this method again with
     * false for the same provider and nopel, or to send the bill details by SMS. A successful
     * payment offers the receipt dialog.
     */
    public void trx_pascabayar(final Boolean isInquiryRequest, final String provider, final String nopel){
        // Captured once so the callbacks show their dialogs with the same context the request
        // started from.
        final Context context = getContext();
        final ProgressDialog pd = new ProgressDialog(getContext());
        // The progress text names the phase and the provider.
        String pdMsg = isInquiryRequest?"Proses cek tagihan ":"Proses bayar tagihan ";
        pd.setMessage(pdMsg.concat(provider));
        pd.show();

        API.trx_pascabayar(isInquiryRequest, provider, nopel, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int sc, Header[] h, JSONObject res){
                pd.dismiss();
                try{
                    final JSONObject ret = new JSONObject(crypt.decrypt(res.getString("data")));
                    if(ret.getBoolean("state")){
                        if (isInquiryRequest) {
                            if (ret.getInt("statusCode") == 2) {
                                // One listener starts the payment phase, one does nothing, and one
                                // sends the bill details; rptagih is used both in the SMS text and
                                // as the sale price.
                                Dialog.Confirm(context, ret.getString("message") + "\n\nLanjutkan proses pembayaran?", "Ya", "Tidak", "Kirim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        trx_pascabayar(false, provider, nopel);
                                    }
                                },
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // getView() supplies the view dialog_kirim_sms
                                                    // needs, because this callback has none of its own.
                                                    dialog_kirim_sms(getView(), "Info tagihan " + provider + "\n" + ret.getString("refid") + "\nTotal Tagihan: " + ret.getString("rptagih"), ret.getString("trxid"), ret.getString("rptagih"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            } else {
                                // A non-2 statusCode ends the flow with the server's message, and
                                // no payment is offered.
                                Dialog.Alert(context, ret.getString("message"));
                            }
                        } else {
                            if (ret.getInt("statusCode") == 2) {
                                // The payment succeeded; confirming opens the receipt dialog with
                                // the refid and total in the prefilled text.
                                Dialog.Confirm(context, ret.getString("message") + "\n\nKirim Bukti Transaksi?", "Ya", "Tidak",
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    dialog_kirim_sms(getView(), "Bukti pembayaran " + provider + "\n" + ret.getString("refid") + "\nTotal Tagihan: " + ret.getString("rptagih"), ret.getString("trxid"), ret.getString("rptagih"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        null, null);
                            } else {
                                Dialog.Alert(context, ret.getString("message"));
                            }
                        }
                    } else {
                        // errorCode -1 ends the process, 0 shows the server's message, and other
                        // codes show nothing.
                        switch (ret.getInt("errorCode")){
                            case -1: System.exit(0); break;
                            case 0:  Dialog.Alert(context, ret.getString("message")); break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The only call in this class is onButtonPressed, which passes its Uri through to the host
         * activity.
         */
        void onFragmentInteraction(Uri uri);
    }
}
