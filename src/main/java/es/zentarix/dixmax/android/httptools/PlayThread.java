/*
 * Runs a background check of the urlstream preference against the urlDefault string resource,
 * showing mpd while it runs and dismissing it afterwards. Player starts it with execute, and
 * onPreExecute and onPostExecute run on the UI thread before and after doInBackground.
 */
package es.zentarix.dixmax.android.httptools;

import android.content.Context;
import android.os.AsyncTask;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Widget;

public class PlayThread extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Static, so each new PlayThread overwrites the value that every instance sees.
     */
    public static String url;
    public Context ctx;
    public MyProgressDialog mpd;

    public PlayThread(String tu, Context c, MyProgressDialog progressDialog){
        url = tu;
        ctx = c;
        mpd = progressDialog;
    }

    protected Boolean doInBackground(Void... params) {
        // result is never set to false, so onPostExecute always takes its branch.
        boolean result = true;
        try {
            if(Widget.getDataPref(ctx, "urlstream").equals(ctx.getString(R.string.urlDefault))){
                Widget.putDataPref(ctx, "urlstream", ctx.getString(R.string.urlDefault));
            }else{
                Widget.getDataPref(ctx, "urlstream");
            }
        } catch (Exception e1) {
            Widget.putDataPref(ctx, "urlstream", ctx.getString(R.string.urlDefault));
        }
        return result;
    }

    protected void onProgressUpdate(Integer... valores) {
        if(mpd != null) {
            if (!mpd.isShowing()) {
                mpd.show();
            }
        }
    }

    protected void onCancelled() {
    }

    protected void onPreExecute() {
        if(mpd != null) {
            if (!mpd.isShowing()) {
                mpd.show();
            }
        }
    }

    /**
     * Dismisses the dialog only if it is showing, then repeats the preference check on the UI
     * thread.
     */
    protected void onPostExecute(Boolean result) {
        if(result){
            if(mpd != null){
                if(mpd.isShowing()){
                    mpd.dismiss();
                }
            }
            if(Widget.getDataPref(ctx, "urlstream").equals(ctx.getString(R.string.urlDefault))){
                Widget.putDataPref(ctx, "urlstream", ctx.getString(R.string.urlDefault));
            }else{
                Widget.getDataPref(ctx, "urlstream");
            }
        }
    }
}
