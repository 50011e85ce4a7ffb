/*
 * Runs a WebServer under the control of the "webserver" preference, which is polled once a second.
 * "start" makes sure a live server exists, serving the HTML from "serverhtml". "update" restarts a
 * live server with the current HTML and then sets the preference back to "start". "stop" stops the
 * server, clears both preferences, ends the polling and stops the service. An interstitial ad is
 * attempted every 15 minutes while showAd is true, and onDestroy also ends the polling and the
 * server.
 */
package es.zentarix.dixmax.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import es.zentarix.dixmax.android.servers.WebServer;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebService extends Service {

    private String html, ad_id;
    private WebServer webServer;
    private WebService local;
    private InterstitialAd mInterstitialAd;
    private int ad;
    /**
     * Cleared on "stop" and in onDestroy. scheduleAd checks it only after each show, so at most
     * one more ad follows.
     */
    private boolean showAd = true;
    private ScheduledExecutorService scheduler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // GESTION DE PUBLICIDAD
        ad_id = Widget.getDataPref(WebService.this, "id_int");
        ad = 0;

        local = this;

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ad_id);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        scheduler =
                Executors.newScheduledThreadPool(5);
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        // The preference is read again on each branch, on the executor thread,
                        // every second.
                        if (Widget.getDataPref(getApplicationContext(), "webserver").equals("stop")) {
                            if (webServer != null) {
                                if (webServer.isAlive()) {
                                    serverStop();
                                }
                            }
                            // Clearing both preferences means a later start of the service does
                            // not read a leftover "stop" or reuse the old HTML.
                            Widget.putDataPref(getApplicationContext(), "serverhtml", "");
                            Widget.putDataPref(getApplicationContext(), "webserver", "");

                            showAd = false;
                            scheduler.shutdown();
                            local.stopForeground(true);
                            local.stopSelf();
                        } else {
                            // This runs every second while the preference is "start". serverStart
                            // builds a server only when there is none or the current one is not
                            // alive, so repeat calls do nothing.
                            if (Widget.getDataPref(getApplicationContext(), "webserver").equals("start"))
                                serverStart();
                            if (Widget.getDataPref(getApplicationContext(), "webserver").equals("update")) {
                                serverUpdate();
                                // Done once; "start" then keeps the new server up.
                                Widget.putDataPref(getApplicationContext(), "webserver", "start");
                            }
                        }
                    }
                }, 0, 1, TimeUnit.SECONDS);

        scheduleAd();

    }

    @Override
    public void onDestroy() {
        // A stop without the "stop" preference ends the polling and the server here.
        showAd = false;
        scheduler.shutdown();
        if (webServer != null) {
            serverStop();
        }
        super.onDestroy();
    }

    private void scheduleAd() {
        new CountDownTimer(900000, 1000) { // 15 mins

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mostrar();
                if (showAd) {
                    scheduleAd();
                }
            }
        }.start();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void mostrar() {
        requestNewInterstitial();
        new CountDownTimer(2000, 1000) { // 2 secs

            public void onTick(long millisUntilFinished) {
                if (!mInterstitialAd.isLoaded())
                    requestNewInterstitial();
            }

            public void onFinish() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        }.start();
    }


    /**
     * Acts only on a live server. With no server, the preference still becomes "start", and the
     * next poll creates one through serverStart.
     */
    private void serverUpdate() {
        if (webServer != null) {
            if (webServer.isAlive()) {
                webServer.stop();
                serverStart();
            }
        }
    }

    /**
     * Expects webServer to be non-null; every caller checks this first.
     */
    private void serverStop() {
        webServer.stop();
    }

    /**
     * Reads the HTML fresh on each call. If the constructor throws IOException, webServer keeps
     * its previous value, and the next poll tries again.
     */
    private void serverStart() {
        html = Widget.getDataPref(this, "serverhtml");
        if (webServer == null) {
            try {
                webServer = new WebServer(html);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            if (!webServer.isAlive()) {
                try {
                    webServer = new WebServer(html);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }


}
