/*
 * Robolectric tests of Main, the launch activity, against a test server started in setUp and
 * seeded with a version record and two promotions. Each test builds Main with an Intent and reads
 * what it leads to. That can be the login screen (found by waiting for the cardView button), an
 * AlertDialog matched by its exact message, the next started activity, preferences read through
 * Widget, or a toast. Covered are default preferences and session routing, promotions and ad ids,
 * no network, update and notice dialogs, notification forwarding, login success and errors, the
 * screen's links and menu, and an expired session.
 */
package es.zentarix.dixmax.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.util.HashMap;
import java.util.Map;

import es.zentarix.dixmax.android.activities.Descargas;
import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.activities.Notificaciones;
import es.zentarix.dixmax.android.activities.SearchActivity;
import es.zentarix.dixmax.android.activities.WebView;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import static es.zentarix.dixmax.android.TestSupport.context;
import static es.zentarix.dixmax.android.TestSupport.pref;
import static es.zentarix.dixmax.android.TestSupport.put;
import static es.zentarix.dixmax.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Version code 15 leads straight to the login screen in these tests, while 16 brings up
        // the update dialog.
        version("15", "0", "0");
        put("promo/VERANO", promo("VERANO", "activo"));
        put("promo/INVIERNO", promo("INVIERNO", "caducado"));
    }

    /**
     * important "1" hides the dialog's negative button; noticiastate "1" shows the notice message
     * until its link is opened.
     */
    private static void version(String code, String important, String noticiastate) {
        Map<String, Object> v = new HashMap<>();
        v.put("code", code);
        v.put("url", "https://mediaapp.example/app.apk");
        v.put("important", important);
        v.put("notice", "Aviso");
        v.put("noticiaurl", "https://mediaapp.example/noticia");
        v.put("noticiastate", noticiastate);
        put("version", v);
    }

    /**
     * estado "activo" makes a promotion count; with "caducado", Main treats it as expired.
     */
    private static Map<String, Object> promo(String code, String estado) {
        Map<String, Object> p = new HashMap<>();
        p.put("codigo", code);
        p.put("nombre", "Promo " + code);
        p.put("inicio", "01/01/2026");
        p.put("fin", "31/12/2027");
        p.put("estado", estado);
        return p;
    }

    private static Main start(Intent intent) {
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static Main loginScreen() throws Exception {
        Main main = start(new Intent(context(), Main.class));
        waitUntil(() -> main.findViewById(R.id.cardView) != null);
        return main;
    }

    private static AlertDialog dialog(String message) throws Exception {
        // Matching the message text makes the wait skip any other dialog still shown.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals(message));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling the main looper runs what the button click posted before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Main main) {
        // Robolectric returns and removes the oldest started activity not yet read, or null when
        // there is none.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startsToLogInWithoutSessionAndToHomeWithOne() throws Exception {
        // Without a session, Main stays on login, starts nothing and has written default
        // preferences.
        Main main = loginScreen();
        assertNull(next(main));
        assertEquals("streamcloud", Widget.getDataPref(main, "defserver"));
        assertEquals("Inicio clasico", Widget.getDataPref(main, "defled"));
        assertEquals("L", Widget.getDataPref(main, "player"));
        assertEquals("R", Widget.getDataPref(main, "dworden"));
        assertEquals("A", Widget.getDataPref(main, "cusorder"));

        TestSupport.login("ana", "ana123");
        // With a session, Main forwards to Inicio and finishes; Inicio then hosts HomeFragment in
        // its container.
        main = start(new Intent(context(), Main.class));
        Intent inicio = next(main);
        assertEquals(Inicio.class.getName(), inicio.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Inicio hub = Robolectric.buildActivity(Inicio.class, inicio).setup().get();
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof HomeFragment);
        TestSupport.homeLoaded(hub);
    }

    @Test
    public void adsFollowThePromotion() throws Exception {
        loginScreen();
        // With no promotion code stored, id_int holds a value containing "pub".
        assertTrue(Widget.getDataPref(context(), "id_int").contains("pub"));

        pref("promocode", "VERANO");
        loginScreen();
        // An active code replaces id_int and stores the promotion's name, start and end joined by
        // "@".
        assertEquals("111", Widget.getDataPref(context(), "id_int"));
        assertEquals("Promo VERANO@01/01/2026@31/12/2027", Widget.getDataPref(context(), "promodata"));

        put("promo/VERANO/estado", "caducado");
        loginScreen();
        assertTrue(Widget.getDataPref(context(), "id_int").contains("pub"));
        // An expired code restores the "pub" value and resets promocode to the urlDefault string.
        assertEquals(context().getString(R.string.urlDefault), Widget.getDataPref(context(), "promocode"));

        put("promo/VERANO/estado", "activo");
        pref("promocode", "VERANO");
        loginScreen();
        // A code with no promo record also falls back, even right after an active one.
        pref("promocode", "NOEXISTE");
        loginScreen();
        assertTrue(Widget.getDataPref(context(), "id_int").contains("pub"));
    }

    @Test
    public void noNetworkOffersRetryAndOffline() throws Exception {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // The active network is saved so the retry part can restore it.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Main main = start(new Intent(context(), Main.class));
        AlertDialog d = dialog(main.getString(R.string.no_conn));
        // The negative button opens Descargas and closes Main.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Descargas.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        Main retry = start(new Intent(context(), Main.class));
        d = dialog(main.getString(R.string.no_conn));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Positive retries the check, which now finds a network and shows login.
        click(d, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> retry.findViewById(R.id.cardView) != null);
    }

    @Test
    public void newVersionAsksToUpdateAndImportantHasNoLater() throws Exception {
        version("16", "0", "0");
        Main main = start(new Intent(context(), Main.class));
        // Declining a normal update continues to login.
        click(dialog(main.getString(R.string.update_text)), DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> main.findViewById(R.id.cardView) != null);

        version("16", "1", "0");
        Main forced = start(new Intent(context(), Main.class));
        AlertDialog d = dialog(main.getString(R.string.update_text));
        // An important update leaves no way to decline; accepting opens the version's url with
        // ACTION_VIEW and finishes Main.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent update = next(forced);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://mediaapp.example/app.apk", update.getDataString());
        assertTrue(forced.isFinishing());
    }

    @Test
    public void noticeShowsUntilOpened() throws Exception {
        version("15", "0", "1");
        Main main = start(new Intent(context(), Main.class));
        // Dismissing the notice leaves it due for the next start.
        click(dialog("Aviso"), DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> main.findViewById(R.id.cardView) != null);

        Main again = start(new Intent(context(), Main.class));
        click(dialog("Aviso"), DialogInterface.BUTTON_POSITIVE);
        // Opening it shows its link; after that, the third start goes straight to login.
        assertEquals("https://mediaapp.example/noticia", next(again).getDataString());

        Main last = start(new Intent(context(), Main.class));
        waitUntil(() -> last.findViewById(R.id.cardView) != null);
    }

    @Test
    public void notificationOpensNotificaciones() throws Exception {
        TestSupport.login("ana", "ana123");
        // With a session, extras like a notification's make Main forward them unchanged to
        // Notificaciones and finish.
        Main main = start(new Intent(context(), Main.class).putExtra("titulo", "Nuevos capítulos")
                .putExtra("imagen", "https://image.tmdb.org/t/p/w185/p101.jpg").putExtra("link", "https://mediaapp.example/noticia")
                .putExtra("autor", "MediaApp").putExtra("fecha", "2026-12-01 10:00"));
        waitUntil(() -> main.isFinishing());
        Intent i = next(main);
        assertEquals(Notificaciones.class.getName(), i.getComponent().getClassName());
        assertEquals("Nuevos capítulos", i.getStringExtra("titulo"));
        assertEquals("https://mediaapp.example/noticia", i.getStringExtra("link"));
        assertEquals("2026-12-01 10:00", i.getStringExtra("fecha"));
    }

    private static void logIn(Main main, String user, String password) {
        ((EditText) main.findViewById(R.id.editText)).setText(user);
        ((EditText) main.findViewById(R.id.editText2)).setText(password);
        // cardView acts as the login button.
        main.findViewById(R.id.cardView).performClick();
    }

    @Test
    public void logInStoresTheSessionAndOpensInicio() throws Exception {
        Main main = loginScreen();
        logIn(main, "ana", "ana123");
        waitUntil(() -> main.isFinishing());
        assertEquals(Inicio.class.getName(), next(main).getComponent().getClassName());
        // A 32-character session id, the user, the user's Utils.hashCode value and the account
        // email are stored.
        assertEquals(32, Widget.getDataPref(main, "sid").length());
        assertEquals("ana", Widget.getDataPref(main, "usr"));
        assertEquals(Utils.hashCode("ana"), Widget.getDataPref(main, "usrhashed"));
        assertEquals("ana@mediaapp.example", Widget.getDataPref(main, "email_fire"));
        // No value in the default preferences may equal the password.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getAll().containsValue("ana123"));
    }

    private static void refused(Main main, String user, String password, String toast) throws Exception {
        // Resetting first keeps a toast from an earlier attempt from satisfying the wait.
        ShadowToast.reset();
        logIn(main, user, password);
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        assertNull(next(main));
    }

    @Test
    public void logInErrorsStay() throws Exception {
        Main main = loginScreen();
        // In order: empty password, a user name shaped like an email, wrong password, two accounts
        // the server refuses, and no network.
        refused(main, "ana", "", main.getString(R.string.empty_field));
        refused(main, "ana@mediaapp.example", "ana123", main.getString(R.string.unvalid_user));
        refused(main, "ana", "mal", main.getString(R.string.user_pw_err));
        String noAccess = "No hemos podido obtener acceso, es posible que tu cuenta no esté verificada o esté baneada.";
        refused(main, "pedro", "pedro123", noAccess);
        refused(main, "marta", "marta123", noAccess);
        ProxySelector direct = TestSupport.cutNetwork();
        try {
            refused(main, "ana", "ana123", main.getString(R.string.ser_conn_err));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // After all those failures no session id is stored.
        assertEquals("", Widget.getDataPref(main, "sid"));
    }

    @Test
    public void linksAndOfflineMenu() throws Exception {
        Main main = loginScreen();
        // textView2 opens the registration page; pwrecovery opens password recovery with
        // ACTION_VIEW.
        main.findViewById(R.id.textView2).performClick();
        assertEquals("https://mediaapp.example/register.php", next(main).getDataString());
        main.findViewById(R.id.pwrecovery).performClick();
        Intent recover = next(main);
        assertEquals(Intent.ACTION_VIEW, recover.getAction());
        assertEquals("https://mediaapp.example/recovery.php", recover.getDataString());
        // imageView4 opens the in-app WebView activity with the social profile in the "link"
        // extra.
        main.findViewById(R.id.imageView4).performClick();
        Intent web = next(main);
        assertEquals(WebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://twitter.com/mediaapp_example", web.getStringExtra("link"));
        // The offline menu item opens Descargas and finishes Main.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.t_offline));
        assertEquals(Descargas.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredSessionReturnsToLogIn() throws Exception {
        // A sid the test server treats as expired; the first search made with it sends the user
        // back.
        pref("sid", "caducada0000");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(context(), SearchActivity.class)).setup().get();
        waitUntil(() -> search.findViewById(R.id.search_src_text) != null);
        ((EditText) search.findViewById(R.id.search_src_text)).setText("faro");
        waitUntil(() -> search.isFinishing());
        assertEquals("Session caducada, inicia otra vez", ShadowToast.getTextOfLatestToast());
        // The session is reset to the urlDefault string, the toast gives the reason, and Main is
        // started.
        assertEquals(context().getString(R.string.urlDefault), Widget.getDataPref(search, "sid"));
        Intent back = shadowOf(search).getNextStartedActivity();
        assertEquals(Main.class.getName(), back.getComponent().getClassName());
        Main main = start(back);
        waitUntil(() -> main.findViewById(R.id.cardView) != null);
        // The restarted Main shows login and forwards nowhere.
        assertNull(next(main));
    }
}
