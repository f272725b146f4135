/*
 * Drives the downline screen of MainActivity against the server started in AppTest. Each test logs
 * in as AG001, opens the list from the navigation menu and works on rows by calling the fragment's
 * context-menu handler directly. Dialogs are followed one after another, each awaited as newer
 * than the one before, so any balance or state checked later depends on what earlier steps of the
 * same test changed in the server's memory. Amounts come from the server's seed: AG001 holds
 * 500,000, and its downlines AG011 and AG012 hold 100,000 and 50,000.
 */
package com.galvarix.mkpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownlineFragmentTest extends AppTest {
    /**
     * Keeps the logged-in activity between calls of openDownline within one test, so reopening the
     * list reuses the same session. JUnit builds a new instance for each test, so this starts null
     * every time.
     */
    private MainActivity main;

    /** Opens the downline list from MainActivity's menu and waits for its rows. */
    private DownlineFragment openDownline() {
        // Only the first call logs in. Later calls click the same menu item again on the same
        // activity, so the rows shown afterwards reflect balances changed by earlier steps.
        if (main == null) main = login().get();
        shadowOf(main).clickMenuItem(R.id.nav_downline);
        // Idling the main looper lets the fragment change commit before the fragment is looked up
        // by its container id.
        shadowOf(Looper.getMainLooper()).idle();
        DownlineFragment fragment = (DownlineFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // A non-null adapter means the downline answer has arrived and been bound to the list.
        waitFor(() -> list(fragment).getAdapter() != null);
        return fragment;
    }

    private static ListView list(DownlineFragment fragment) {
        return fragment.getView().findViewById(R.id.downline_list);
    }

    private static String[] row(DownlineFragment fragment, int position) {
        // Builds a fresh row view from the adapter, so the read does not depend on which rows the
        // ListView has laid out. It returns the title and the balance text.
        View row = list(fragment).getAdapter().getView(position, null, list(fragment));
        return new String[]{((TextView) row.findViewById(R.id.item_title)).getText().toString(),
                ((TextView) row.findViewById(R.id.item_counter)).getText().toString()};
    }

    /** Picks an item of the row's context menu: the dialog that it opens. */
    private static AlertDialog choose(DownlineFragment fragment, int item, int position) {
        // Stands in for a long press: the fake item carries menu info holding only the row
        // position, with a null target view and id 0, so the position alone tells the fragment
        // which row was chosen.
        fragment.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        // The handler runs synchronously, so the latest dialog is the one the chosen command
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the amount in the transfer dialog, sends it and answers "Ya": the progress dialog. */
    private static AlertDialog transfer(DownlineFragment fragment, int position, String jumlah) {
        // The steps are: open the transfer dialog, type the amount, submit, wait for the confirm,
        // answer its positive button, then idle so the request starts. The dialog returned is the
        // progress dialog shown while the server answers; callers wait for it to close.
        AlertDialog dialog = choose(fragment, R.id.cmdownline_transfer_saldo, position);
        ((EditText) dialog.findViewById(R.id.jumlah)).setText(jumlah);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = waitForDialog(dialog);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsTheDownlinesAndATapReachesItsCommand() {
        DownlineFragment fragment = openDownline();
        ListView list = list(fragment);
        // The seed has exactly two accounts whose upline is AG001, and they are listed in seed
        // order.
        assertEquals(2, list.getAdapter().getCount());
        assertArrayEquals(new String[]{"AG011-Sari", "Rp 100.000"}, row(fragment, 0));
        assertArrayEquals(new String[]{"AG012-Joko", "Rp 50.000"}, row(fragment, 1));
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.item_icon);
        // The icon is checked through the resource id its drawable was created from.
        assertEquals(R.drawable.user_32, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A plain tap on a row only shows a toast; the commands are reached through the context
        // menu.
        list.performItemClick(null, 0, 0);
        assertEquals("Menu Downline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferGroupsTheAmountAndMovesIt() {
        DownlineFragment fragment = openDownline();
        AlertDialog dialog = choose(fragment, R.id.cmdownline_transfer_saldo, 0);
        assertEquals("Transfer Saldo ke: AG011-Sari", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // Submitting while the amount field is still empty gives a warning dialog instead of a
        // confirmation.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Masukkan jumlah transfer terlebih dahulu", message(waitForDialog(dialog)));
        dialog = choose(fragment, R.id.cmdownline_transfer_saldo, 0);
        EditText jumlah = dialog.findViewById(R.id.jumlah);
        jumlah.setText("25000");
        // The field regroups the digits as they are typed, so "25000" reads back as "25,000". The
        // confirm message keeps this comma form.
        assertEquals("25,000", jumlah.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = waitForDialog(dialog);
        assertEquals("Lanjutkan proses transfer saldo ke AG011-Sari sejumlah Rp. 25,000", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 500,000 − 25,000 leaves 475,000 on AG001. The server groups with dots, unlike the
        // field's commas.
        assertEquals("Transfer saldo Rp 25.000 ke AG011 berhasil. Sisa saldo Rp 475.000", message(waitForDialog(confirm)));
        // Reopening the list reloads it: AG011 goes from 100,000 to 125,000.
        assertArrayEquals(new String[]{"AG011-Sari", "Rp 125.000"}, row(openDownline(), 0));
    }

    @Test
    public void disableAndEnableSetTheDownlinesState() {
        DownlineFragment fragment = openDownline();
        // Row 1 is AG012. Disable and enable each go through a confirm and then the server's
        // message, on the same fragment.
        AlertDialog confirm = choose(fragment, R.id.cmdownline_disable, 1);
        assertEquals("Non-aktifkan downline: AG012-Joko", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog alert = waitForDialog(confirm);
        assertEquals("Downline AG012 dinonaktifkan", message(alert));
        confirm = choose(fragment, R.id.cmdownline_enable, 1);
        assertEquals("Aktifkan downline: AG012-Joko", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Downline AG012 diaktifkan", message(waitForDialog(confirm)));
    }

    @Test
    public void refusedTransfersLeaveBothBalances() {
        DownlineFragment fragment = openDownline();
        // 600,000 exceeds AG001's 500,000, so the server refuses the transfer. The test only waits
        // for the progress dialog to close.
        AlertDialog progress = transfer(fragment, 0, "600000");
        waitFor(() -> !progress.isShowing());
        // Disabling AG012 means the next transfer to it is refused as inactive, even for 1,000.
        AlertDialog disable = choose(fragment, R.id.cmdownline_disable, 1);
        disable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialog(disable);
        AlertDialog refused = transfer(fragment, 1, "1000");
        waitFor(() -> !refused.isShowing());
        // Both refusals must leave both downline balances unchanged, which the reloaded list
        // shows.
        fragment = openDownline();
        assertArrayEquals(new String[]{"AG011-Sari", "Rp 100.000"}, row(fragment, 0));
        assertArrayEquals(new String[]{"AG012-Joko", "Rp 50.000"}, row(fragment, 1));
        shadowOf(main).clickMenuItem(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        TextView saldo = (TextView) main.findViewById(R.id.tv_saldo);
        // The AG001 side is checked on Home, which reloads the balance and must still show the
        // full 500,000.
        waitFor(() -> saldo.getText().toString().equals("Rp 500.000"));
    }

    @Test
    public void unreachableServerClosesTheProgress() {
        DownlineFragment fragment = openDownline();
        // Stopping the server before any request makes each call fail to connect. The test only
        // checks that each progress dialog still closes.
        server.stop();
        AlertDialog transferring = transfer(fragment, 0, "1000");
        waitFor(() -> !transferring.isShowing());
        AlertDialog disable = choose(fragment, R.id.cmdownline_disable, 1);
        disable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the disable request start, so its progress dialog is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog processing = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !processing.isShowing());
    }
}
