/*
 * Applies one condensed sans-serif typeface to any number of text views, edit fields or buttons.
 */
package es.zentarix.dixmax.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Fuentes {

    private final Typeface fuente;

    public Fuentes(Context mContext) {
        // Created once per instance and shared by every view set through that instance.
        fuente = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    public void setFonts_tv(TextView... views) {
        for (TextView v : views) v.setTypeface(fuente);
    }

    public void setFonts_ed(EditText... views) {
        for (EditText v : views) v.setTypeface(fuente);
    }

    public void setFonts_btn(Button... views) {
        for (Button v : views) v.setTypeface(fuente);
    }
}
