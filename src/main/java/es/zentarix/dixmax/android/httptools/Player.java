/*
 * Starts a fresh PlayThread on each call, because an AsyncTask instance can run only once; call it
 * from the main thread.
 */
package es.zentarix.dixmax.android.httptools;

import android.content.Context;

import es.zentarix.dixmax.android.utils.MyProgressDialog;

public class Player {
    public static void playThread(String url, Context ctx, MyProgressDialog mpd) {
       new PlayThread(url, ctx, mpd).execute();
    }
}
