package com.galvarix.mkpay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import mkpayserver.MKPayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in server at the app's server_url and the phone's device id; helpers for the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MKPayServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device id set on the next line is only readable under READ_PHONE_STATE, so the
        // permission is granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // A new server is made for each test, so balances, bills, sessions and transactions start
        // again from its seed. It listens on the host and port of server_url, where the app sends
        // its requests.
        server = new MKPayServer(app.getString(R.string.server_url));
    }

    @After
    public void stopServer() {
        // Frees the port for the next test's server.
        server.stop();
    }

    /** Runs the main looper until the condition holds: the app's server answers arrive on it. */
    protected static void waitFor(BooleanSupplier condition) {
        // The server answers on its own threads, so the loop keeps polling against a 10 s
        // wall-clock deadline instead of running the looper once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs whatever the answers have posted to the main looper since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for an alert or confirm dialog newer than the one given (progress dialogs don't count). */
    protected static AlertDialog waitForDialog(AlertDialog previous) {
        // The newest dialog is compared by reference, so a null previous accepts the first alert.
        // A ProgressDialog is also an AlertDialog, so it is skipped and the wait lasts until the
        // result replaces it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Selects as a tap does: the spinner's listener hears of it at the next layout, with the item's view. */
    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ActivityController<LoginActivity> startLogin() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Spinner protocol = (Spinner) login.get().findViewById(R.id.network);
        // The adapter is set only once the protocol list has come back from the server.
        waitFor(() -> protocol.getAdapter() != null);
        return login;
    }

    protected static void fillLogin(LoginActivity login, int protocol, String username, String password, String serverid) {
        select((Spinner) login.findViewById(R.id.network), protocol);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.server)).setText(serverid);
    }

    /**
     * Logs in as the seed's agent AG001, opens MainActivity with the intent that the login started
     * and waits until its Home shows the balance and the providers.
     */
    protected ActivityController<MainActivity> login() {
        LoginActivity login = startLogin().get();
        // Position 1 is the first protocol after the "Pilih Protocol" header. The seed gives budi
        // protocol 1, server MK01 and password rahasia.
        fillLogin(login, 1, "budi", "rahasia", "MK01");
        login.findViewById(R.id.loginbtn).performClick();
        // Peek leaves the intent in place for getNextStartedActivity below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextView saldo = (TextView) main.get().findViewById(R.id.tv_saldo);
        Spinner provider = (Spinner) main.get().findViewById(R.id.produk_pascabayar);
        // "..." stays until the saldo answer arrives. Both the saldo and the provider answers must
        // be applied before Home is used.
        waitFor(() -> !saldo.getText().toString().equals("...") && provider.getAdapter() != null);
        return main;
    }
}
