/*
 * Loads downline entries from RestAPI when the view is created, decrypts the reply with AESCrypt
 * and shows the entries in a ListView through ListViewAdapter. A long press on a row opens a
 * context menu. One item opens a transfer-balance dialog, and two others ask for confirmation
 * before enabling or disabling the entry; each path ends in a RestAPI call. Every reply has the
 * same shape: an encrypted "data" string that decrypts to JSON with state, message and, on
 * failure, errorCode. An errorCode of -1 shows the message and exits the process. API, crypt, pd
 * and inflater are only set in onCreateView, so the menu and dialog handlers rely on it having
 * run.
 */
package com.galvarix.mkpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownlineFragment extends Fragment {
    private ListView downlineList;
    /**
     * Filled from the server reply in arrival order; onContextItemSelected indexes it by the row
     * position, so it must stay in step with what the adapter shows.
     */
    private ArrayList<ListViewModel> models = new ArrayList<ListViewModel>();

    private RestAPI API;
    private OnFragmentInteractionListener mListener;
    private ProgressDialog pd;
    private AESCrypt crypt;
    private LayoutInflater inflater;
    private Context context;
    private ListViewAdapter adapter;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public DownlineFragment() {

    }

    /**
     * Stores both strings in the arguments Bundle, which the fragment keeps across re-creation;
     * onCreate reads them back.
     */
    public static DownlineFragment newInstance(String param1, String param2) {
        DownlineFragment fragment = new DownlineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so dialog_transfer_saldo can inflate its layout later, after this method has
        // returned.
        this.inflater = inflater;
        final View rootView = inflater.inflate(R.layout.fragment_downline, container, false);
        // Used by runCommand for its toast.
        this.context=rootView.getContext();
        // Registering the list makes a long press on a row call onCreateContextMenu, and it gives
        // onContextItemSelected an AdapterContextMenuInfo holding the row position.
        registerForContextMenu(rootView.findViewById(R.id.downline_list));

        API = new RestAPI(this.getContext());
        crypt = new AESCrypt();
        pd = new ProgressDialog(this.getContext());
        pd.setCancelable(false);
        // The request is asynchronous: rootView is returned at once, and the list gets its adapter
        // only when onSuccess runs.
        API.get_downline(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                System.out.println(response.toString());
                try
                {
                    String enData = response.getString("data");
                    System.out.println(enData);
                    // The payload arrives encrypted under "data" and must be decrypted before it
                    // can be parsed as JSON.
                    String deData = crypt.decrypt(enData);
                    System.out.println("LOG: "+deData);
                    JSONObject rett = new JSONObject(deData);
                    Boolean state = rett.getBoolean("state");
                    String msg = rett.getString("message");
                    if(state){
                        // On success the "message" field holds the downline as a JSON array
                        // string, which is parsed a second time; each element needs id, nama and
                        // saldo.
                        JSONArray ret = new JSONArray(rett.getString("message"));
                        for(int i=0;i<ret.length();i++){
                            // This per-element try lets a malformed entry be skipped while the
                            // remaining entries still load.
                            try
                            {
                                JSONObject o = ret.getJSONObject(i);
                                // nama becomes the row title, which the menu handlers later split
                                // on "-" to get the code sent to the server.
                                models.add(new ListViewModel(o.getInt("id"),R.drawable.user_32,o.getString("nama"),o.getString("saldo"),true));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // The adapter and click listener are attached only after the data arrives,
                        // so before then the list shows nothing.
                        adapter = new ListViewAdapter(rootView.getContext(),models);
                        downlineList=(ListView)rootView.findViewById(R.id.downline_list);
                        downlineList.setAdapter(adapter);
                        downlineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ListViewModel lvm = adapter.getItem(position);
                                // Group headers ignore clicks; other rows pass their id to
                                // runCommand, which reacts only to 11.
                                if(!lvm.isGroupHeader())runCommand(lvm.getId());
                            }});

                    } else {
                        int code = rett.getInt("errorCode");
                        // Only errorCode -1 is acted on, by showing the message and ending the
                        // process; any other failure code leaves the list empty with no message.
                        if(code==-1) {
                            Toast.makeText(DownlineFragment.this.getContext(), msg, Toast.LENGTH_LONG).show();
                            System.exit(0);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Parse or decryption failures are only printed, and the list stays empty.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.downline_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the downline list is the only view registered for this menu.
        AdapterView.AdapterContextMenuInfo ac = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = ac.position;
        switch (item.getItemId()) {
            case R.id.cmdownline_transfer_saldo:
                // The full title, code and name together, is both shown in the dialog and split
                // there to get the target code.
                this.dialog_transfer_saldo(models.get(position).getTitle());
                break;
            case R.id.cmdownline_disable:
                Dialog.Confirm(
                    this.getContext(),
                    "Non-aktifkan downline: "+models.get(position).getTitle(),
                    "Ya",
                    "Tidak",
                    null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // split("-")[0] takes the text before the first hyphen, so a title
                            // "AB12-X" sends "AB12", and a title without a hyphen sends the whole
                            // title; "0" is the state sent for this item.
                            setDownlineState(models.get(position).getTitle().split("-")[0],"0");
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    null
                );
                break;
            case R.id.cmdownline_enable:
                Dialog.Confirm(
                    this.getContext(),
                    "Aktifkan downline: "+models.get(position).getTitle(),
                    "Ya",
                    "Tidak",
                    null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Same code extraction as the disable item, but sends state "1".
                            setDownlineState(models.get(position).getTitle().split("-")[0],"1");
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    null
                );
                break;
        }
        // The result of the superclass is returned even after an item was handled here.
        return super.onContextItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host makes attach fail with
        // RuntimeException.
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Only trxtype 11 does anything (a toast); every other id is ignored.
     */
    private void runCommand(int trxtype) {
        switch(trxtype) {
            case 11 : // menu downline
                Toast.makeText(context, "Menu Downline", Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void dialog_transfer_saldo(final String target)
    {
        pd.setCancelable(false);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DownlineFragment.this.getContext());
        View dialogView = inflater.inflate(R.layout.transfer_saldo,null);
        dialogBuilder.setView(dialogView);
        TextView text = (TextView)dialogView.findViewById(R.id.text);
        text.setText("Transfer Saldo ke: "+target);
        final EditText jumlah = (EditText)dialogView.findViewById(R.id.jumlah);
        // The watcher formats the field as the user types. The amount is stripped by
        // trimCommaOfString before sending, while the confirmation text shows it as typed.
        jumlah.addTextChangedListener(new NumberTextWatcher(jumlah));

        dialogBuilder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String jml = NumberTextWatcher.trimCommaOfString(jumlah.getText().toString());
                // An empty amount shows an alert and refocuses the field instead of asking for
                // confirmation. The input dialog itself still closes, because AlertDialog buttons
                // dismiss it after their listener runs.
                if(jml.length()>0){
                    Dialog.Confirm(
                            DownlineFragment.this.getContext(),
                            "Lanjutkan proses transfer saldo ke "+target+" sejumlah Rp. "+jumlah.getText().toString(),
                            "Ya",
                            "Tidak",
                            null,

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    pd.setMessage("Processing...");
                                    // pd is dismissed in onSuccess and in both onFailure
                                    // overloads, so it closes whatever the outcome.
                                    pd.show();
                                    // The target code is taken from before the first hyphen of the
                                    // title, as in the enable and disable actions.
                                    API.transfer_saldo(target.split("-")[0],jml,new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            pd.dismiss();
                                            try {
                                                String enData = response.getString("data");
                                                String deData = crypt.decrypt(enData);
                                                Log.d("TransferSaldo", deData);
                                                JSONObject rett = new JSONObject(deData);
                                                Boolean state = rett.getBoolean("state");
                                                String msg = rett.getString("message");
                                                if(state){
                                                    // On success the server message is shown as an
                                                    // alert; on failure, only errorCode -1 gives
                                                    // feedback.
                                                    Dialog.Alert(DownlineFragment.this.getContext(),msg);
                                                }else{
                                                    int code = rett.getInt("errorCode");
                                                    if(code==-1) {
                                                        Toast.makeText(DownlineFragment.this.getContext(), msg, Toast.LENGTH_LONG).show();
                                                        System.exit(0);
                                                    }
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
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null
                    );

                } else {
                    Dialog.Alert(DownlineFragment.this.getContext(), "Masukkan jumlah transfer terlebih dahulu");
                    jumlah.requestFocus();
                }
            }
        });

        // The empty listener still closes the dialog, because AlertDialog dismisses itself after a
        // button click.
        dialogBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * kodeagen is the code taken from a row title, and state is "1" or "0" from the enable or
     * disable item; the reply is handled the same way as a transfer reply.
     */
    private void setDownlineState(String kodeagen,String state){
        pd.setMessage("Processing...");
        pd.show();
        API.set_downline_state(kodeagen, state, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                pd.dismiss();
                try {
                    String enData = response.getString("data");
                    String deData = crypt.decrypt(enData);
                    Log.d("setDownlineState", "RESPONSE: " + deData);
                    JSONObject rett = new JSONObject(deData);
                    Boolean state = rett.getBoolean("state");
                    String msg = rett.getString("message");
                    if(state){
                        Dialog.Alert(DownlineFragment.this.getContext(),msg);
                    }else{
                        int code = rett.getInt("errorCode");
                        // As elsewhere, errorCode -1 ends the process after the toast, and other
                        // failures give no feedback.
                        if(code==-1) {
                            Toast.makeText(DownlineFragment.this.getContext(), msg, Toast.LENGTH_LONG).show();
                            System.exit(0);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure only the progress dialog is closed; the list is not reloaded in any
                // case.
                pd.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pd.dismiss();
            }
        });
    };
}
