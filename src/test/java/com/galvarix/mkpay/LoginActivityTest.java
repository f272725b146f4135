package com.galvarix.mkpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTest {
    @Test
    public void startsAndListsTheServersProtocols() {
        Spinner protocol = (Spinner) startLogin().get().findViewById(R.id.network);
        assertEquals(4, protocol.getAdapter().getCount());
        assertEquals("Pilih Protocol", protocol.getAdapter().getItem(0));
        assertEquals("Kode agen", protocol.getAdapter().getItem(1));
    }

    @Test
    public void loginChecksAlertBeforeAnyRequest() {
        LoginActivity login = startLogin().get();
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals("Silahkan pilih protocol yang akan digunakan", message(ShadowAlertDialog.getLatestAlertDialog()));
        fillLogin(login, 1, "budi", "", "MK01");
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals("Masukkan password anda terlebih dahulu", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAlertsTheServersMessage() {
        LoginActivity login = startLogin().get();
        fillLogin(login, 1, "budi", "salah", "MK01");
        login.findViewById(R.id.loginbtn).performClick();
        AlertDialog alert = waitForDialog(null);
        assertEquals("Username, password atau Server ID salah", message(alert));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(new DBHelper(app).getToken());
    }

    @Test
    public void rightLoginSavesTokenAndAccountAndStartsMain() {
        LoginActivity login = startLogin().get();
        fillLogin(login, 1, "budi", "rahasia", "MK01");
        login.findViewById(R.id.loginbtn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        DBHelper db = new DBHelper(app);
        assertNotNull(db.getToken());
        assertEquals("budi", db.getAccount(1)[0]);
    }

    @Test
    public void rememberedAccountFillsInAndUncheckingDeletesIt() {
        new DBHelper(app).insertAccount(3, "081200000011", "sari11", "MK01");
        LoginActivity login = startLogin().get();
        Spinner protocol = (Spinner) login.findViewById(R.id.network);
        CheckBox remember = (CheckBox) login.findViewById(R.id.rememberme);
        select(protocol, 3);
        assertEquals("081200000011", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("MK01", ((EditText) login.findViewById(R.id.server)).getText().toString());
        assertTrue(remember.isChecked());
        remember.setChecked(false);
        assertNull(new DBHelper(app).getAccount(3));
        select(protocol, 1);
        select(protocol, 3);
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertFalse(remember.isChecked());
    }
}
