package com.galvarix.mkpay;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;

public class LoginActivityTest extends AppTest {
    @Test
    public void startsAndListsTheServersProtocols() {
        Spinner protocol = (Spinner) startLogin().get().findViewById(R.id.network);
        assertEquals(4, protocol.getAdapter().getCount());
        assertEquals("Pilih Protocol", protocol.getAdapter().getItem(0));
        assertEquals("Kode agen", protocol.getAdapter().getItem(1));
    }
}
