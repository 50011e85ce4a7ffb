/*
 * Builds a title-less dialog whose transparent window shows only the given icon above an
 * indeterminate progress bar. show and dismiss check the calling thread. On the main thread they
 * act at once; elsewhere they post to a handler bound to the main looper, and posted calls run in
 * the order they were posted.
 */
package es.zentarix.dixmax.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Modal spinner with the app's icon. show() and dismiss() may be called from any thread: off the
 * main thread they are posted to it.
 */
public class MyProgressDialog extends Dialog {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public MyProgressDialog(Context context, int icon) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        layout.addView(image);
        layout.addView(new ProgressBar(context));
        setContentView(layout);
        // The transparent background leaves only the icon and the spinner visible, with no dialog
        // panel around them.
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) super.show();
        else handler.post(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches Dialog.show, so the posted task does not
                // re-enter this override and post again.
                MyProgressDialog.super.show();
            }
        });
    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) super.dismiss();
        else handler.post(new Runnable() {
            @Override
            public void run() {
                MyProgressDialog.super.dismiss();
            }
        });
    }
}
