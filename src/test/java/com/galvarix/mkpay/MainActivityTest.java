/*
 * Checks that MainActivity opens on Home, switches to the downline list and back through its menu,
 * and opens the fragment named by a goto_fragment extra.
 */
package com.galvarix.mkpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @Test
    public void showsHomeThenTheDownlineListFromItsMenu() {
        MainActivity main = login().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof Home);
        shadowOf(main).clickMenuItem(R.id.nav_downline);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof DownlineFragment);
        shadowOf(main).clickMenuItem(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof Home);
    }

    @Test
    public void opensTheFragmentThatGotoFragmentNames() {
        // Logging in first leaves a saved session. The activity built next gets only a hand-made
        // intent with the menu id.
        login();
        Intent intent = new Intent(app, MainActivity.class).putExtra("goto_fragment", R.id.nav_downline);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof DownlineFragment);
    }
}
