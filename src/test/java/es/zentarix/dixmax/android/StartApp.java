/*
 * Starts the stub server with a seed file named in a system property, then launches whatever
 * activity the package manager reports as the launcher, the way a device would. It waits until
 * R.id.cardView exists, walks the decor view to print every visible, non-empty TextView, and
 * renders the same view tree into a PNG. NATIVE graphics mode is what makes the drawn bitmap hold
 * real pixels rather than an empty image.
 */
package es.zentarix.dixmax.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as its host (here Robolectric) does it: the stub server and the seeded database
 * stand-in, then the launcher activity; prints the texts on screen and writes target/start.png.
 * Run with: mvn -B test -Dtest=StartApp (left out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("stub.firebase.seed", "stubs/firebase-seed.json");
        TestSupport.startServer();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity, so a misconfigured launcher fails here rather than later.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and making it visible, so
        // layout has run before the tree is printed.
        final Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.cardView) != null);
        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap rejects a zero width or height, so a root that was never measured gives a
        // 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // The relative path resolves against the working directory, which is the module root under
        // Maven, hence target/start.png there.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Depth-first, pre-order walk, so texts print in view-tree order. isShown also checks every
     * ancestor's visibility, so text inside a hidden container is skipped.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
