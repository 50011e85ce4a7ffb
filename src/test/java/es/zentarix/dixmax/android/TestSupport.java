package es.zentarix.dixmax.android;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server once for the run, waits for the app's answers on the main looper, and
 * sets up a logged-in user as Main's log-in leaves it.
 */
public class TestSupport {

    public static void startServer() {
        StubServer.start();
    }

    /** Runs the main looper until cond holds, for at most 20 s. */
    public static void waitUntil(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting", cond.call());
    }

    /** Waits until the home tab has every row loaded, so no answer of it lands in a later test. */
    public static void homeLoaded(Activity a) throws Exception {
        waitUntil(() -> a.findViewById(R.id.progressBar4).getVisibility() != View.VISIBLE
                && ((RecyclerView) a.findViewById(R.id.recycler_home_4)).getChildCount() > 0);
    }

    /** Runs the main looper for ms of real time, so that answers arriving meanwhile are handled. */
    public static void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Makes every connection fail until the returned selector is set back. */
    public static ProxySelector cutNetwork() {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("unreachable.invalid", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        return direct;
    }

    /** Swaps the hub's tab for the settings at once, before any answer for the old tab is handled. */
    public static void leaveTab(Inicio inicio) {
        inicio.findViewById(R.id.nav_ajustes).performClick();
        inicio.getSupportFragmentManager().executePendingTransactions();
    }

    /** A snapshot of path in the database stand-in, as a single read hands it to the app. */
    public static DataSnapshot read(String path) {
        final AtomicReference<DataSnapshot> snap = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snap.set(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return snap.get();
    }

    public static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void pref(String key, String value) {
        Widget.putDataPref(context(), key, value);
    }

    /** Logs user in at the stub server and stores the prefs that Main stores; returns the sid. */
    public static String login(String user, String password) throws Exception {
        startServer();
        String body = new OkHttpClient().newCall(new Request.Builder()
                .url("https://mediaapp.example/api/v1/get/login/YOUR_API_KEY")
                .post(new FormBody.Builder().add("username", user).add("password", password).build())
                .build()).execute().body().string();
        String sid = new JSONObject(body).getJSONObject("result").getString("sid");
        pref("sid", sid);
        pref("usr", user);
        pref("usrhashed", Utils.hashCode(user));
        return sid;
    }
}
