/*
 * Sends the app's server calls as form POSTs through one shared AsyncHttpClient, handing each
 * reply to the caller's JSON handler. The static protocol and auth calls send only what they are
 * given, while the instance calls go through post(), which adds the stored session token; several
 * also add the transaction PIN read from DBHelper. The server URL is stored statically by the
 * constructor, so a RestAPI must be built before the static calls run, or the URL becomes "null"
 * followed by the call name.
 */
package com.galvarix.mkpay;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The calls of the MKPay server. Each answers {"data": ...} that AESCrypt opens.
 */
public class RestAPI {
    /**
     * One client serves every instance and the static calls alike.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    private static String server;
    private DBHelper db;

    public RestAPI(Context context) {
        // Each new instance overwrites the shared URL, so the last one built sets it for all
        // calls.
        server = context.getString(R.string.server_url);
        db = new DBHelper(context);
    }

    public static void get_protocol(JsonHttpResponseHandler handler) {
        client.post(server + "protocol", handler);
    }

    public static void auth(int protocol, String username, String password, String serverid, String imei,
                            JsonHttpResponseHandler handler) {
        // RequestParams takes alternating key and value arguments, so each name here is followed
        // by its value.
        client.post(server + "auth", new RequestParams("protocol", protocol, "username", username,
                "password", password, "serverid", serverid, "imei", imei), handler);
    }

    public void getSaldo(JsonHttpResponseHandler handler) {
        post("saldo", new RequestParams(), handler);
    }

    public void getProdukPascabayar(JsonHttpResponseHandler handler) {
        post("produk_pascabayar", new RequestParams(), handler);
    }

    public void trx_prabayar_waitreply(String nominal, String counter, String tujuan, JsonHttpResponseHandler handler) {
        // The PIN is read from the database at the moment of the call, so a changed PIN applies to
        // the next request.
        post("trx_prabayar", new RequestParams("nominal", nominal, "counter", counter, "tujuan", tujuan,
                "pin", db.getTrxPIN()), handler);
    }

    public void trx_pascabayar(Boolean isInquiryRequest, String provider, String nopel, JsonHttpResponseHandler handler) {
        post("trx_pascabayar", new RequestParams("inquiry", isInquiryRequest, "provider", provider, "nopel", nopel,
                "pin", db.getTrxPIN()), handler);
    }

    public void saveCustomer(String nohp, String nama, String alamat, JsonHttpResponseHandler handler) {
        post("customer", new RequestParams("nohp", nohp, "nama", nama, "alamat", alamat), handler);
    }

    public void setTrxPaidData(String trxid, String customer_id, String harga, String paid_state,
                               JsonHttpResponseHandler handler) {
        post("trx_paid", new RequestParams("trxid", trxid, "customer_id", customer_id, "harga", harga,
                "paid_state", paid_state), handler);
    }

    public void get_downline(JsonHttpResponseHandler handler) {
        post("downline", new RequestParams(), handler);
    }

    public void transfer_saldo(String kodeagen, String jumlah, JsonHttpResponseHandler handler) {
        post("transfer_saldo", new RequestParams("kodeagen", kodeagen, "jumlah", jumlah, "pin", db.getTrxPIN()), handler);
    }

    public void set_downline_state(String kodeagen, String state, JsonHttpResponseHandler handler) {
        post("downline_state", new RequestParams("kodeagen", kodeagen, "state", state), handler);
    }

    // every call after login carries the session token that LoginActivity saved
    private void post(String call, RequestParams params, JsonHttpResponseHandler handler) {
        // The token is added to the caller's params object; each call above passes a new one, and
        // any existing token key would be overwritten.
        params.put("token", db.getToken());
        client.post(server + call, params, handler);
    }
}
