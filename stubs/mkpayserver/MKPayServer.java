/*
 * Stand-in of the MKPay server, which can't be had here: an HTTP server on this machine, at the
 * address of the app's server_url setting, that answers the calls of RestAPI. Its agents, downlines,
 * products and bills live in memory from the seed below, and every answer is computed from the
 * request and that state, then sent as {"data": Base64 of a 16-byte IV and the AES/CBC encrypted
 * JSON} with the key that AESCrypt uses. Tests start it in-process.
 */
package mkpayserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MKPayServer {
    private static final byte[] KEY = "MKPay-Data-Key16".getBytes(StandardCharsets.UTF_8);

    static class Account {
        int id, protocol;
        String kode, nama, username, password, serverid, upline, pin = "1234";
        long saldo;
        boolean active = true;
    }

    static class Bill {
        String nama;
        long tagihan;
        boolean paid;
    }

    static class Trx {
        Account owner;
        String id, kode, tujuan, customerId, hargaJual, paidState;
        long harga;
        boolean success;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final JSONArray protocols = new JSONArray();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Long> prices = new HashMap<>();
    private final List<String> providers = new ArrayList<>();
    private final Map<String, Bill> bills = new HashMap<>();
    private final Map<String, Trx> trxs = new HashMap<>();
    private final Map<String, String> customerIds = new HashMap<>();
    private final Map<String, String[]> customers = new HashMap<>();

    public MKPayServer(String url) throws IOException, JSONException {
        seed();
        URI uri = URI.create(url);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** What trx_paid recorded on a transaction: customer id, sale price and paid state. */
    public String[] sale(String trxid) {
        Trx t = trxs.get(trxid);
        return new String[]{t.customerId, t.hargaJual, t.paidState};
    }

    private void seed() throws JSONException {
        protocols.put(new JSONObject().put("description", "Kode agen").put("usrtype", "text"));
        protocols.put(new JSONObject().put("description", "Email").put("usrtype", "email"));
        protocols.put(new JSONObject().put("description", "Nomor HP").put("usrtype", "number"));
        account(1, 1, "AG001", "Budi", "budi", "rahasia", "MK01", null, 500000);
        account(11, 3, "AG011", "Sari", "081200000011", "sari11", "MK01", "AG001", 100000);
        account(12, 2, "AG012", "Joko", "joko@mkpay.id", "joko12", "MK01", "AG001", 50000);
        String[] codes = {"5000", "10000", "20000", "25000", "50000", "100000", "S10", "XL25"};
        long[] hargas = {5500, 10500, 20000, 25000, 49500, 98500, 10200, 24800};
        for (int i = 0; i < codes.length; i++) prices.put(codes[i], hargas[i]);
        bill("PLN", "5300123", "Andi", 152500);
        bill("TELKOM", "0215550001", "Rina", 210000);
        bill("PDAM", "778812", "Hadi", 87000);
    }

    private void account(int id, int protocol, String kode, String nama, String username, String password,
                         String serverid, String upline, long saldo) {
        Account a = new Account();
        a.id = id;
        a.protocol = protocol;
        a.kode = kode;
        a.nama = nama;
        a.username = username;
        a.password = password;
        a.serverid = serverid;
        a.upline = upline;
        a.saldo = saldo;
        accounts.add(a);
    }

    private void bill(String provider, String nopel, String nama, long tagihan) {
        if (!providers.contains(provider)) providers.add(provider);
        Bill b = new Bill();
        b.nama = nama;
        b.tagihan = tagihan;
        bills.put(provider + "/" + nopel, b);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        byte[] body;
        try {
            Object answer = answer(exchange.getRequestURI().getPath().substring(1), params);
            body = new JSONObject().put("data", encrypt(answer.toString())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(String call, Map<String, String> p) throws JSONException {
        if (call.equals("protocol")) return protocols;
        if (call.equals("auth")) return auth(p);
        Account a = sessions.get(p.get("token"));
        if (a == null) return error(-1, "Sesi tidak berlaku, silahkan login kembali");
        switch (call) {
            case "saldo":
                return ok(rupiah(a.saldo));
            case "produk_pascabayar":
                JSONArray list = new JSONArray();
                for (String provider : providers) list.put(new JSONObject().put("text", provider));
                return ok(list);
            case "trx_prabayar":
                return prabayar(a, p);
            case "trx_pascabayar":
                return pascabayar(a, p);
            case "customer":
                return customer(p);
            case "trx_paid":
                return trxPaid(a, p);
            case "downline":
                JSONArray downlines = new JSONArray();
                for (Account d : accounts) {
                    if (a.kode.equals(d.upline)) {
                        downlines.put(new JSONObject().put("id", d.id).put("nama", d.kode + "-" + d.nama)
                                .put("saldo", rupiah(d.saldo)));
                    }
                }
                return ok(downlines);
            case "transfer_saldo":
                return transfer(a, p);
            case "downline_state":
                Account d = downline(a, p.get("kodeagen"));
                if (d == null) return error(0, "Downline " + p.get("kodeagen") + " tidak ditemukan");
                d.active = "1".equals(p.get("state"));
                return ok("Downline " + d.kode + (d.active ? " diaktifkan" : " dinonaktifkan"));
        }
        return error(0, "Perintah tidak dikenal: " + call);
    }

    private JSONObject auth(Map<String, String> p) throws JSONException {
        for (Account a : accounts) {
            if (String.valueOf(a.protocol).equals(p.get("protocol")) && a.username.equals(p.get("username"))
                    && a.password.equals(p.get("password")) && a.serverid.equals(p.get("serverid"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, a);
                return new JSONObject().put("state", 1).put("message", token);
            }
        }
        return new JSONObject().put("state", 0).put("message", "Username, password atau Server ID salah");
    }

    private JSONObject prabayar(Account a, Map<String, String> p) throws JSONException {
        if (!a.pin.equals(p.get("pin"))) return error(0, "PIN transaksi salah");
        String kode = p.get("nominal"), tujuan = p.get("tujuan");
        Long harga = prices.get(kode);
        Trx last = null;
        int done = 0;
        for (Trx t : trxs.values()) {
            if (t.owner == a && t.success && t.kode.equals(kode) && t.tujuan.equals(tujuan)) {
                done++;
                last = t;
            }
        }
        if (harga != null && last != null && "1".equals(p.get("counter"))) {
            return trxAnswer(last, "Transaksi " + kode + " ke " + tujuan + " sudah berhasil " + done + " kali.",
                    "MKPay: " + kode + " ke " + tujuan + " berhasil")
                    .put("state", false).put("errorCode", -2).put("newseq", done + 1);
        }
        Trx t = trx(a, kode, tujuan, harga == null ? 0 : harga);
        if (harga == null) return trxAnswer(t, "Produk " + kode + " tidak dikenal", "MKPay: " + kode + " gagal");
        if (a.saldo < harga) return trxAnswer(t, "Saldo tidak cukup untuk " + kode + " ke " + tujuan, "MKPay: " + kode + " gagal");
        a.saldo -= harga;
        t.success = true;
        String sn = String.format("%012d", random.nextLong() & 0xffffffffffL);
        return trxAnswer(t, "Transaksi " + kode + " ke " + tujuan + " berhasil. SN: " + sn + ". Saldo " + rupiah(a.saldo),
                "MKPay: " + kode + " ke " + tujuan + " berhasil. SN: " + sn);
    }

    private JSONObject pascabayar(Account a, Map<String, String> p) throws JSONException {
        if (!a.pin.equals(p.get("pin"))) return error(0, "PIN transaksi salah");
        boolean inquiry = Boolean.parseBoolean(p.get("inquiry"));
        String provider = p.get("provider"), nopel = p.get("nopel");
        Bill b = bills.get(provider + "/" + nopel);
        Trx t = trx(a, provider, nopel, b == null ? 0 : b.tagihan);
        String refid = provider + " " + nopel + (b == null ? "" : " a.n. " + b.nama);
        String message;
        if (b == null) {
            message = "Tagihan " + refid + " tidak ditemukan";
        } else if (b.paid) {
            message = "Tagihan " + refid + " sudah dibayar";
        } else if (inquiry) {
            message = "Tagihan " + refid + ": " + rupiah(b.tagihan);
            t.success = true;
        } else if (a.saldo < b.tagihan) {
            message = "Saldo tidak cukup untuk membayar tagihan " + refid;
        } else {
            a.saldo -= b.tagihan;
            b.paid = true;
            t.success = true;
            message = "Pembayaran tagihan " + refid + " sebesar " + rupiah(b.tagihan) + " berhasil";
        }
        return trxAnswer(t, message, refid).put("rptagih", t.harga);
    }

    private JSONObject customer(Map<String, String> p) throws JSONException {
        String nohp = p.get("nohp");
        if (!customerIds.containsKey(nohp)) customerIds.put(nohp, String.valueOf(customerIds.size() + 1));
        customers.put(nohp, new String[]{p.get("nama"), p.get("alamat")});
        return ok(new JSONObject().put("id", customerIds.get(nohp)));
    }

    private JSONObject trxPaid(Account a, Map<String, String> p) throws JSONException {
        Trx t = trxs.get(p.get("trxid"));
        if (t == null || t.owner != a) return error(0, "Transaksi " + p.get("trxid") + " tidak ditemukan");
        t.customerId = p.get("customer_id");
        t.hargaJual = p.get("harga");
        t.paidState = p.get("paid_state");
        return ok("Data penjualan transaksi " + p.get("trxid") + " tersimpan");
    }

    private JSONObject transfer(Account a, Map<String, String> p) throws JSONException {
        Account d = downline(a, p.get("kodeagen"));
        long jumlah;
        try {
            jumlah = Long.parseLong(p.get("jumlah"));
        } catch (NumberFormatException e) {
            jumlah = 0;
        }
        if (d == null || !d.active) return error(0, "Downline " + p.get("kodeagen") + " tidak ditemukan atau tidak aktif");
        if (jumlah <= 0) return error(0, "Jumlah transfer tidak valid");
        if (!a.pin.equals(p.get("pin"))) return error(0, "PIN transaksi salah");
        if (a.saldo < jumlah) return error(0, "Saldo tidak cukup");
        a.saldo -= jumlah;
        d.saldo += jumlah;
        return ok("Transfer saldo " + rupiah(jumlah) + " ke " + d.kode + " berhasil. Sisa saldo " + rupiah(a.saldo));
    }

    private Account downline(Account a, String kode) {
        for (Account d : accounts) {
            if (d.kode.equals(kode) && a.kode.equals(d.upline)) return d;
        }
        return null;
    }

    private Trx trx(Account a, String kode, String tujuan, long harga) {
        Trx t = new Trx();
        t.owner = a;
        t.kode = kode;
        t.tujuan = tujuan;
        t.harga = harga;
        t.id = String.valueOf(1000 + trxs.size());
        trxs.put(t.id, t);
        return t;
    }

    private JSONObject trxAnswer(Trx t, String message, String refid) throws JSONException {
        return new JSONObject().put("state", true).put("statusCode", t.success ? 2 : 3).put("message", message)
                .put("refid", refid).put("trxid", t.id).put("harga", t.harga);
    }

    private static JSONObject ok(Object message) throws JSONException {
        return new JSONObject().put("state", true).put("message", message);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("state", false).put("errorCode", code).put("message", message);
    }

    private static String rupiah(long amount) {
        return "Rp " + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }

    private String encrypt(String json) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, data, 0, 16);
        System.arraycopy(encrypted, 0, data, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(data);
    }
}
