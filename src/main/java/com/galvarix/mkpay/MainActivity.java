/*
 * Shows one screen fragment at a time inside R.id.content_main, switching between the home and
 * downline screens. The first screen comes from the launching intent's goto_fragment extra, and
 * later menu choices go through the same showFragment switch, which swaps out the current
 * fragment.
 */
package com.galvarix.mkpay;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity
        implements Home.OnFragmentInteractionListener, DownlineFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragment already shown, so adding one
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            // Without the extra the activity opens on the home screen.
            showFragment(getIntent().getIntExtra("goto_fragment", R.id.nav_home));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids that showFragment does not know return false there, so the base class still gets to
        // handle them.
        return showFragment(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    private boolean showFragment(int id) {
        Fragment fragment;
        switch (id) {
            case R.id.nav_home:
                fragment = new Home();
                break;
            case R.id.nav_downline:
                fragment = new DownlineFragment();
                break;
            default:
                return false;
        }
        // replace removes whatever fragment content_main held before adding the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
