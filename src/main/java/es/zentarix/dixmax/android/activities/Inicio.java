/*
 * Hosts the five main tabs in one container behind a bottom navigation bar, plus an options menu
 * that opens the other screens and switches the LAN web server on and off. Picking a tab puts a
 * fresh fragment into R.id.contenedor through mostrar. On first launch the tab named by the
 * "defled" pref is selected. The web server state lives in the "webserver" pref: the menu check
 * mark is read from it whenever the menu is prepared. The toggle writes "stop", or stores the
 * waiting page in "serverhtml" and then writes "start" before starting WebService.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import es.zentarix.dixmax.android.HomeFragment;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.fragments.AjustesFragment;
import es.zentarix.dixmax.android.fragments.CatalogoFragment;
import es.zentarix.dixmax.android.fragments.NoticiasFragment;
import es.zentarix.dixmax.android.fragments.TusFichasFragment;
import es.zentarix.dixmax.android.services.Servicio;
import es.zentarix.dixmax.android.services.WebService;
import es.zentarix.dixmax.android.utils.HTML;
import es.zentarix.dixmax.android.utils.Widget;

/**
 * The hub after log-in: the five tabs behind a bottom bar, and a menu with the screens that
 * nothing else opens and the switch of the LAN web player.
 */
public class Inicio extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        BottomNavigationView navegacion = findViewById(R.id.navegacion);
        // Each tap builds a new fragment with empty arguments instead of reusing the old one, so
        // switching tabs drops the previous tab's state.
        navegacion.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_inicio:
                        return mostrar(HomeFragment.newInstance("", ""));
                    case R.id.nav_catalogo:
                        return mostrar(CatalogoFragment.newInstance("", ""));
                    case R.id.nav_tusfichas:
                        return mostrar(TusFichasFragment.newInstance("", ""));
                    case R.id.nav_noticias:
                        return mostrar(NoticiasFragment.newInstance("", ""));
                    case R.id.nav_ajustes:
                        return mostrar(AjustesFragment.newInstance("", ""));
                }
                // An id outside the five tabs returns false, so the bar leaves its current
                // selection unchanged.
                return false;
            }
        });
        // Skipped after recreation because the fragment manager restores the shown fragment
        // itself; selecting again would replace it with a new instance.
        if (savedInstanceState == null) {
            // "defled" holds the start screen picked in the settings tab.
            navegacion.setSelectedItemId(Widget.getDataPref(this, "defled").equals("Series que sigues")
                    ? R.id.nav_tusfichas : R.id.nav_inicio);
        }
    }

    /**
     * Replace rather than add, so only one tab fragment sits in the container at a time. The
     * result is always true, which the listener passes back so the bar marks the tapped item as
     * selected.
     */
    private boolean mostrar(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inicio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the check mark follows the pref even if the
        // service changed it. Both "start" and "update" count as running; any other value, "stop"
        // included, leaves the item unchecked.
        String estado = Widget.getDataPref(this, "webserver");
        menu.findItem(R.id.i_webserver).setChecked(estado.equals("start") || estado.equals("update"));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each screen entry only starts its activity and reports the item as handled.
        switch (item.getItemId()) {
            case R.id.i_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.i_notif:
                startActivity(new Intent(this, Notificaciones.class));
                return true;
            case R.id.i_promo:
                startActivity(new Intent(this, Promociones.class));
                return true;
            case R.id.i_sorteos:
                startActivity(new Intent(this, Sorteos.class));
                return true;
            case R.id.i_descargas:
                startActivity(new Intent(this, Descargas.class));
                return true;
            case R.id.i_sinenlaces:
                startActivity(new Intent(this, SinEnlaces.class));
                return true;
            case R.id.i_webserver:
                // The checked state comes from onPrepareOptionsMenu or from the flip at the end of
                // this case, so it tells whether the server is currently marked as running.
                if (item.isChecked()) {
                    // WebService stops its server and itself when it reads "stop".
                    Widget.putDataPref(this, "webserver", "stop");
                } else {
                    // The players' waiting page, served until a cast; its footer reloads it when
                    // the server answers with a cast's page (the title of HTML.getHeaderVideo()).
                    Widget.putDataPref(this, "serverhtml", HTML.getHeaderHome()
                            + HTML.getHomeContent("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/default.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                            "Envia un video desde tu movil con " + getString(R.string.app_name) + " para reproducirlo aqui")
                            + HTML.getFooter("http://" + new Servicio(this).getDeviceIp() + ":8080",
                            HTML.getHeaderVideo().split("<title>")[1].split("</title>")[0], 0));
                    // The pref is set to "start" before the service is started, so that state is
                    // already in place when WebService begins.
                    Widget.putDataPref(this, "webserver", "start");
                    startService(new Intent(this, WebService.class));
                }
                // Flips the check mark at once, matching the pref value just written, without
                // waiting for the next onPrepareOptionsMenu.
                item.setChecked(!item.isChecked());
                return true;
        }
        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
