/*
 * Hosts two catalogue fragments switched by a bottom navigation bar, starting with the series
 * catalogue. Each tap builds a new fragment instance and replaces whatever fills R.id.content. The
 * up arrow and the back key both close the activity.
 */
package es.zentarix.dixmax.android.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.fragments.CatalogoSinPelisFragment;
import es.zentarix.dixmax.android.fragments.CatalogoSinSeriesFragment;

public class SinEnlaces extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sin_enlaces);
        setActionBar();

        BottomNavigationView navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        // Tints the navigation icons with the gray text color from the color resources.
        navigationView.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.colorTextGray));

        // Fills the content area before any tab is tapped, so the screen is never empty.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new CatalogoSinSeriesFragment()).commit();

        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                switch (item.getItemId()) {
                    case R.id.nav_pelis:
                        // Returning true marks the tapped item as selected in the bar.
                        transaction.replace(R.id.content, new CatalogoSinPelisFragment()).commit();
                        return true;
                    case R.id.nav_series:
                        transaction.replace(R.id.content, new CatalogoSinSeriesFragment()).commit();
                        return true;
                }
                // Returning false for any other menu id leaves the selection unchanged.
                return false;
            }
        });
    }

    private void setActionBar() {
        // getSupportActionBar() is used without a null check, so the theme must supply an action
        // bar.
        ActionBar ab = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.sin_en));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() after super.onBackPressed() closes the activity even when the default back
        // handling does not.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
