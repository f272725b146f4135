/*
 * Tests the Home screen of MainActivity against the server started in AppTest. It covers prepaid
 * top-ups chosen in the nominal spinner and sent with the icon at the end of the number field,
 * postpaid bills, the SMS receipt dialog, and what happens when the session ends or the server
 * stops. Each flow follows the dialogs in order, waiting each time for one newer than the last,
 * and checks messages, the posted notification and the balance Home reloads. Prices come from the
 * server's seed: AG001 starts with 500,000, code 5000 costs 5,500 and code 10000 costs 10,500.
 */
package com.galvarix.mkpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
    private MainActivity main;
    /**
     * Kept so tests can call dialog_kirim_sms on the same fragment whose view they drive.
     */
    private Home home;

    /** Logs in: Home's view, with the balance and the providers shown. */
    private View openHome() {
        main = login().get();
        home = (Home) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        return home.getView();
    }

    /** Taps the icon at the right end of the field. */
    private static AlertDialog tapIcon(EditText field) {
        // A single ACTION_UP one pixel inside the field's right end, with no ACTION_DOWN before
        // it, is the tap these tests rely on Home to treat as a press on the send icon.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Chooses the nominal, types the number and taps send: the confirm dialog. */
    private static AlertDialog sellPulsa(View v, int nominal, String tujuan) {
        select(v.findViewById(R.id.nominal_pulsa), nominal);
        EditText hp = v.findViewById(R.id.nomor_hp);
        hp.setText(tujuan);
        return tapIcon(hp);
    }

    /** Answers "Ya" to the confirm dialog: the transaction waits for its result. */
    private static AlertDialog waitingAnswer(AlertDialog confirm) {
        // In this confirm the waiting choice sits on the negative button. The positive button,
        // used in pulsaWithoutWaitingNotifiesAndTheNotificationOpensHome, sends without waiting.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return waitForDialog(confirm);
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Only the first notification is read. The method gives null while none is posted, which
        // lets waitFor poll for it.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void showsBalanceAndSellsPulsaWaitingForTheAnswer() {
        View v = openHome();
        TextView saldo = v.findViewById(R.id.tv_saldo);
        assertEquals("Rp 500.000", saldo.getText().toString());
        // Tapping the icon before typing a number gives a warning and sends nothing.
        assertEquals("Masukkan nomor tujuan terlebih dahulu", message(tapIcon(v.findViewById(R.id.nomor_hp))));
        // Position 1 of the nominal spinner is code 10000; position 0 is 5000, as the next test
        // shows.
        AlertDialog confirm = sellPulsa(v, 1, "081234567890");
        assertEquals("Anda ingin menunggu jawaban transaksi 10000 ke 081234567890?", message(confirm));
        // After waiting, the result dialog ends by offering to send a receipt.
        assertTrue(message(waitingAnswer(confirm)).endsWith("\n\nKirim bukti transaksi?"));
        assertTrue(notificationText().startsWith("Transaksi 10000 ke 081234567890 berhasil"));
        // 500,000 − 10,500 = 489,500, shown once Home reloads the balance.
        waitFor(() -> saldo.getText().toString().equals("Rp 489.500"));
    }

    @Test
    public void pulsaWithoutWaitingNotifiesAndTheNotificationOpensHome() {
        View v = openHome();
        AlertDialog confirm = sellPulsa(v, 0, "081234567890");
        // Sending without waiting opens no result dialog; the outcome arrives only as a
        // notification.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Switching to the downline screen shows that the notification still comes while Home is
        // not showing.
        shadowOf(main).clickMenuItem(R.id.nav_downline);
        waitFor(() -> notification() != null);
        assertTrue(notificationText().startsWith("Transaksi 5000 ke 081234567890 berhasil"));
        // No dialog opened after the confirm, so the result was not shown as an alert.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
        // The notification's pending intent opens MainActivity on Home.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof Home);
    }

    @Test
    public void repeatedPulsaAsksForTheNextTransactionNumber() {
        View v = openHome();
        // The first sale of 10000 to 0811 succeeds.
        waitingAnswer(sellPulsa(v, 1, "0811"));
        // For a repeat of the same code to the same number, the server counts this agent's earlier
        // successes and answers with error -2 and newseq 1 + 1 = 2, which the app turns into the
        // question about transaction 2.
        AlertDialog repeat = waitingAnswer(sellPulsa(v, 1, "0811"));
        assertTrue(message(repeat).endsWith("\nAnda ingin memproses transaksi ke-2?"));
        // The positive answer processes the repeat anyway, and it succeeds.
        repeat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(message(waitForDialog(repeat)).endsWith("\n\nKirim bukti transaksi?"));
        TextView saldo = v.findViewById(R.id.tv_saldo);
        // Two sales of 10,500 each: 500,000 − 21,000 = 479,000.
        waitFor(() -> saldo.getText().toString().equals("Rp 479.000"));
    }

    @Test
    public void otherCodeIsSavedAndOfferedAndAnUnknownOneFails() {
        View v = openHome();
        Spinner nominal = v.findViewById(R.id.nominal_pulsa);
        // The last item of the nominal spinner opens a dialog for typing a product code.
        select(nominal, nominal.getCount() - 1);
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) other.findViewById(R.id.edit1)).setText("zz9");
        // The code is typed in lower case; the messages show it as ZZ9.
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText hp = v.findViewById(R.id.nomor_hp);
        hp.setText("0811");
        AlertDialog failed = waitingAnswer(tapIcon(hp));
        // The server does not know the code, so the same failure text appears both in the alert
        // and in the notification.
        assertEquals("Produk ZZ9 tidak dikenal", message(failed));
        assertEquals("Produk ZZ9 tidak dikenal", notificationText());
        // Moving away and back reopens the code dialog, and its autocomplete now offers the saved
        // code.
        select(nominal, 0);
        select(nominal, nominal.getCount() - 1);
        AutoCompleteTextView code = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit1);
        assertEquals("ZZ9", code.getAdapter().getItem(0));
    }

    @Test
    public void pulsaErrorsAlertAndAnEndedSessionClosesMain() {
        View v = openHome();
        DBHelper db = new DBHelper(app);
        db.getTrxPIN();
        // Replaces the stored transaction PIN with one the server rejects; the seeded PIN differs.
        db.setTrxPIN("9999");
        assertEquals("PIN transaksi salah", message(waitingAnswer(sellPulsa(v, 1, "0811"))));
        // A token the server has no session for makes it answer error -1, after which MainActivity
        // must be finishing.
        db.saveToken("ended");
        waitingAnswer(sellPulsa(v, 1, "0811"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void billIsAskedPaidThenAskedAgain() {
        View v = openHome();
        Spinner provider = v.findViewById(R.id.produk_pascabayar);
        // The provider spinner starts on a placeholder item, which counts as no choice.
        assertEquals("Provider", provider.getSelectedItem());
        EditText nopel = v.findViewById(R.id.nomor_pascabayar);
        assertEquals("Pilih provider pascabayar terlebih dahulu", message(tapIcon(nopel)));
        select(provider, 1);
        // Index 1 is PLN, the first provider the server's seed registers.
        assertEquals("PLN", provider.getSelectedItem());
        assertEquals("Masukkan nomor pelanggan terlebih dahulu", message(tapIcon(nopel)));
        nopel.setText("5300123");
        AlertDialog confirm = tapIcon(nopel);
        // The first confirm only asks for the bill. Its answer shows the amount and asks again
        // before paying.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog bill = waitForDialog(confirm);
        // The seeded bill for PLN 5300123 is 152,500 in Andi's name.
        assertEquals("Tagihan PLN 5300123 a.n. Andi: Rp 152.500\n\nLanjutkan proses pembayaran?", message(bill));
        bill.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog paid = waitForDialog(bill);
        assertEquals("Pembayaran tagihan PLN 5300123 a.n. Andi sebesar Rp 152.500 berhasil\n\nKirim Bukti Transaksi?",
                message(paid));
        // The server marks the bill paid, so asking again reports it as already paid.
        confirm = tapIcon(nopel);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Tagihan PLN 5300123 a.n. Andi sudah dibayar", message(waitForDialog(confirm)));
    }

    @Test
    public void smsReceiptSavesTheCustomerAndIsSent() {
        View v = openHome();
        AlertDialog ask = waitingAnswer(sellPulsa(v, 1, "081234567890"));
        // Accepting the receipt offer opens the SMS dialog after an idle.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        EditText pesan = sms.findViewById(R.id.pesan_sms);
        // The SMS text is prefilled from the transaction's result, including the serial number.
        assertTrue(pesan.getText().toString().startsWith("MKPay: 10000 ke 081234567890 berhasil. SN: "));
        // The sale price is prefilled with the 10,500 the server charged.
        assertEquals("10500", ((EditText) sms.findViewById(R.id.hargajual)).getText().toString());
        ((EditText) sms.findViewById(R.id.nohp)).setText("08991234");
        ((EditText) sms.findViewById(R.id.nama)).setText("Wati");
        ((EditText) sms.findViewById(R.id.alamat)).setText("Jl. Melati 5");
        ((RadioButton) sms.findViewById(R.id.tidak_lunas)).setChecked(true);
        // Sending saves the customer, records the sale on the transaction, then sends the SMS to
        // the typed number.
        sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "SMS Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("08991234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // Transaction ids start at 1000, so 1000 is this test's single sale. The first new phone
        // number gets customer id 1. With "tidak lunas" checked, the recorded paid state is 1.
        assertArrayEquals(new String[]{"1", "10500", "1"}, server.sale("1000"));

        // Calling the dialog directly with an empty message makes the send end in "SMS Failed".
        home.dialog_kirim_sms(v, "", "1000", "10500");
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) empty.findViewById(R.id.nohp)).setText("08991234");
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "SMS Failed".equals(ShadowToast.getTextOfLatestToast()));

        home.dialog_kirim_sms(v, "Bukti", "1000", "10500");
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        AutoCompleteTextView nohp = next.findViewById(R.id.nohp);
        // The number saved earlier is offered in the autocomplete.
        assertEquals("08991234", nohp.getAdapter().getItem(0));
        nohp.setText("08991234");
        // Picking the offered number fills in the address saved with it.
        nohp.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Jl. Melati 5", ((EditText) next.findViewById(R.id.alamat)).getText().toString());
        nohp.setText("");
        // With the number cleared, sending stops at once with a toast.
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS Failed. No HP dibutuhkan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endedSessionOrUnreachableServerClosesEveryProgress() {
        View v = openHome();
        // Reaches the SMS dialog of a waited-for sale.
        waitingAnswer(sellPulsa(v, 1, "0811")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) sms.findViewById(R.id.nohp)).setText("08991234");
        // Ending the session before sending makes the receipt's requests fail. Its progress dialog
        // must still close, followed by "SMS Failed".
        new DBHelper(app).saveToken("ended");
        sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !sending.isShowing());
        assertEquals("SMS Failed", ShadowToast.getTextOfLatestToast());
        // With the server stopped, the waiting sale's progress dialog must still close.
        server.stop();
        sellPulsa(v, 1, "0811").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !waiting.isShowing());
        // A new MainActivity cannot load its start data either, and its progress dialog must close
        // too.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog initializing = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !initializing.isShowing());
    }
}
