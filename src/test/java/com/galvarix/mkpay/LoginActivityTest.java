/*
 * Tests LoginActivity against the server started in AppTest: the protocol spinner filled from the
 * server's list, checks that run before any request, wrong and right logins, and accounts
 * remembered through DBHelper. A successful login is detected as the MainActivity intent in the
 * application's started-activity queue. The saved token and account are read back with DBHelper.
 */
package com.galvarix.mkpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LoginActivityTest extends AppTest {
    @Test
    public void startsAndListsTheServersProtocols() {
        LoginActivity login = startLogin().get();
        Spinner protocol = (Spinner) login.findViewById(R.id.network);
        // The server's three seeded protocols follow a placeholder at position 0.
        assertEquals(4, protocol.getAdapter().getCount());
        assertEquals("Pilih Protocol", protocol.getAdapter().getItem(0));
        assertEquals("Kode agen", protocol.getAdapter().getItem(1));
        select(protocol, 2);
        // Protocol 2 is Email, whose usrtype is email, so the username field switches to an email
        // input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) login.findViewById(R.id.username)).getInputType());
    }

    @Test
    public void unreachableServerClosesTheProgress() {
        LoginActivity login = startLogin().get();
        fillLogin(login, 1, "budi", "rahasia", "MK01");
        // The server stops after the form is filled, so only the login request fails; its progress
        // dialog must still close.
        server.stop();
        login.findViewById(R.id.loginbtn).performClick();
        AlertDialog authenticating = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !authenticating.isShowing());
        // A fresh LoginActivity cannot load the protocols, and its progress dialog must close as
        // well.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog initializing = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !initializing.isShowing());
    }

    @Test
    public void loginChecksAlertBeforeAnyRequest() {
        LoginActivity login = startLogin().get();
        // Clicking with the placeholder protocol alerts at once, without a request.
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals("Silahkan pilih protocol yang akan digunakan", message(ShadowAlertDialog.getLatestAlertDialog()));
        fillLogin(login, 1, "budi", "", "MK01");
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals("Masukkan password anda terlebih dahulu", message(ShadowAlertDialog.getLatestAlertDialog()));
        // Neither failed check starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAlertsTheServersMessage() {
        LoginActivity login = startLogin().get();
        fillLogin(login, 1, "budi", "salah", "MK01");
        login.findViewById(R.id.loginbtn).performClick();
        // Passing null accepts any non-progress alert, since no alert was shown before.
        AlertDialog alert = waitForDialog(null);
        assertEquals("Username, password atau Server ID salah", message(alert));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A refused login saves no token.
        assertNull(new DBHelper(app).getToken());
    }

    @Test
    public void rightLoginSavesTokenAndAccountAndStartsMain() {
        LoginActivity login = startLogin().get();
        fillLogin(login, 1, "budi", "rahasia", "MK01");
        ((CheckBox) login.findViewById(R.id.rememberme)).setChecked(true);
        // With "remember me" checked, the account is saved under its protocol number 1.
        login.findViewById(R.id.loginbtn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        DBHelper db = new DBHelper(app);
        assertNotNull(db.getToken());
        assertEquals("budi", db.getAccount(1)[0]);
    }

    @Test
    public void wifiOnlyPhoneWithoutDeviceIdLogsInAndKeepsNoUncheckedAccount() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // No mobile network, a connected Wi-Fi and no device id: login must still succeed.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        LoginActivity login = startLogin().get();
        fillLogin(login, 1, "budi", "rahasia", "MK01");
        login.findViewById(R.id.loginbtn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The box was never checked, so no account is kept for protocol 1.
        assertNull(new DBHelper(app).getAccount(1));
    }

    @Test
    public void rememberedAccountFillsInAndUncheckingDeletesIt() {
        // The account is saved for protocol 3 (Nomor HP) before the activity starts.
        new DBHelper(app).insertAccount(3, "081200000011", "sari11", "MK01");
        LoginActivity login = startLogin().get();
        Spinner protocol = (Spinner) login.findViewById(R.id.network);
        CheckBox remember = (CheckBox) login.findViewById(R.id.rememberme);
        // Choosing protocol 3 fills in the saved username and server and ticks the box.
        select(protocol, 3);
        assertEquals("081200000011", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("MK01", ((EditText) login.findViewById(R.id.server)).getText().toString());
        assertTrue(remember.isChecked());
        // Unchecking deletes the saved account at once.
        remember.setChecked(false);
        assertNull(new DBHelper(app).getAccount(3));
        // After switching away and back, the fields stay empty and the box stays unchecked.
        select(protocol, 1);
        select(protocol, 3);
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertFalse(remember.isChecked());
    }
}
