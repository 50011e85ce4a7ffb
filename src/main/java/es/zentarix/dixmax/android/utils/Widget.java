/*
 * Wraps the default SharedPreferences as a string store and builds plain-text share intents.
 * Values written by putDataPref, and by setTutorials through it, are read back by getDataPref. A
 * key that was never written reads as an empty string.
 */
package es.zentarix.dixmax.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.zentarix.dixmax.android.R;

public class Widget {

    /**
     * Failure counter shared by every getDataPref call. It is never reset.
     */
    static int count = 0;

    /**
     * A missing key returns "". The first exception retries once, and a second failure returns "".
     * After that, every later failure returns "" with no retry.
     */
    public static String getDataPref(Context mContext, String name) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return prefs.getString(name, "");
        } catch (Exception e) {
            count++;
            if (count >= 2)
                return "";
            else
                return getDataPref(mContext, name);
        }
    }

    /**
     * Enabling stores "v" and disabling stores "", which getDataPref cannot tell apart from a key
     * that was never set. Null or empty keys do nothing.
     */
    public static void setTutorials(Context applicationContext, Boolean enable, String[] keys) {
        if (keys != null && keys.length > 0) {
            if (enable) {
                for (String key : keys) {
                    Widget.putDataPref(applicationContext, key, "v");
                }
            } else {
                for (String key : keys) {
                    Widget.putDataPref(applicationContext, key, "");
                }
            }
        }
    }

    public static void putDataPref(Context mContext, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a getDataPref
        // right after this already sees the value.
        editor.apply();
    }

    public static Intent playmliteShare(String link, Context appContext, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DixMax Link - " + title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        // The new-task flag lets the returned intent be started from a non-Activity context.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return sendIntent;
    }

    public static Intent shareText(String link, Context appContext) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string._share));
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return sendIntent;
    }
}
