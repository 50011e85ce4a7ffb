/*
 * Builds, in code, a semi-transparent card with a poster on the left and three text lines on the
 * right: countdown above title and subtitle. The card sits in no layout until show adds it to the
 * anchor set by setAnchorView, at the bottom end with 16 dp margins, and hides the action bar;
 * hide takes it out again. updateValues loads a new poster through Picasso and replaces the texts,
 * and updateCountdown rewrites the top line.
 */
package es.zentarix.dixmax.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.zentarix.dixmax.android.R;

/**
 * The "next episode" card at the bottom right of the anchor: image, title, subtitle and the
 * countdown. The action bar is hidden while it shows.
 */
public class NextVideoControllerView extends FrameLayout {

    private final Context ctx;
    private final ActionBar bar;
    private final LinearLayout card;
    private final ImageView poster;
    private final TextView title, subtitle, countdown;
    private ViewGroup anchor;
    private boolean showing;

    /**
     * values: image URL, title and subtitle.
     */
    public NextVideoControllerView(Context context, ActionBar bar, String[] values) {
        super(context);
        ctx = context;
        this.bar = bar;
        // Screen density turns dp into pixels: at density 2.0, the 8 dp padding is 16 px and the
        // poster is 320 by 180 px.
        float dp = context.getResources().getDisplayMetrics().density;

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // ARGB black with alpha 0xCC, about 80 % opaque.
        card.setBackgroundColor(0xCC000000);
        int pad = (int) (8 * dp);
        card.setPadding(pad, pad, pad, pad);

        poster = new ImageView(context);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new LinearLayout.LayoutParams((int) (160 * dp), (int) (90 * dp)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        countdown = addText(texts, 14);
        title = addText(texts, 16);
        subtitle = addText(texts, 13);
        card.addView(texts);

        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // values needs at least three entries; indexes 0 to 2 are read here.
        updateValues(values[0], values[1], values[2]);
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    public void show() {
        // Needs an anchor first, and a second show while visible does nothing, so the view is
        // never added twice.
        if (anchor == null || showing) return;
        int margin = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        // FrameLayout params carry the gravity: bottom right in left-to-right layouts, bottom left
        // in right-to-left ones.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        anchor.addView(this, params);
        showing = true;
        bar.hide();
    }

    public void hide() {
        if (!showing) return;
        anchor.removeView(this);
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    public void updateValues(String image, String title, String subtitle) {
        Picasso.with(ctx).load(image).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(poster);
        this.title.setText(title);
        this.subtitle.setText(subtitle);
    }

    /**
     * Seconds left before the next episode starts.
     */
    public void updateCountdown(String seconds) {
        countdown.setText("Siguiente capítulo en " + seconds);
    }

    /**
     * A tap anywhere on the card.
     */
    public void setPosterOnClickListener(OnClickListener listener) {
        card.setOnClickListener(listener);
    }

    private static TextView addText(LinearLayout parent, int sp) {
        TextView text = new TextView(parent.getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(sp);
        // Sizes are in sp, the unit setTextSize uses by default; long titles wrap to at most two
        // lines.
        text.setMaxLines(2);
        parent.addView(text);
        return text;
    }
}
