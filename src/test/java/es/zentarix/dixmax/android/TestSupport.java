package es.zentarix.dixmax.android;

import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server once for the run and waits for the app's answers on the main looper.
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

    public static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }
}
