/*
 * Provides an in-app browser that loads the "link" extra under a banner ad, with the "titulo"
 * extra as the toolbar title, and keeps navigation inside WebViewClientMod. The back key steps
 * through the page history before leaving. Leaving through back or the close button stops and
 * destroys the view. The menu can reload the page, open the current page externally, or share the
 * starting link and then load an interstitial ad whose unit id comes from the "id_int" preference.
 */
package es.zentarix.dixmax.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.Widget;

import java.net.URISyntaxException;

public class WebView extends AppCompatActivity {

    private String url, titulo;
    private android.webkit.WebView webView;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("link");
        titulo = getIntent().getStringExtra("titulo");
        setContentView(R.layout.activity_web_view);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle(titulo);
        setSupportActionBar(tb);
        setToolbar();

        // Ads
        AdView mAdView = (AdView) findViewById(R.id.av_bottom_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        webView = (android.webkit.WebView) findViewById(R.id.webview);
        // Scale 1, together with overview mode and wide viewport, starts the page zoomed out to
        // fit the screen width.
        webView.setInitialScale(1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Without multiple windows, a link meant for a new window opens in this view.
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadUrl(url);
        // Set after loadUrl; links the user follows afterwards still pass through
        // WebViewClientMod.
        webView.setWebViewClient(new WebViewClientMod());
    }

    /**
     * Loads an interstitial and shows it as soon as it arrives. Clearing mInterstitialAd on load,
     * close or failure means each call shows at most one ad.
     */
    public void mostrar() {
        String interstitialUnitId = Widget.getDataPref(this, "id_int");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(interstitialUnitId);

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd = null;
            }

            @Override
            public void onAdLoaded() {
                if (mInterstitialAd != null)
                    mInterstitialAd.show();
                mInterstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd = null;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history; only when there is none does it leave and
        // tear down the view.
        if (webView.canGoBack())
            webView.goBack();
        else {
            super.onBackPressed();
            webView.stopLoading();
            webView.destroy();
            finish();
        }
    }

    private void setToolbar() {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            toolbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // Inflate menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.t_refres:
                webView.reload();
                // Reloads the page and then installs a fresh client instance.
                webView.setWebViewClient(new WebViewClientMod());
                return true;
            case R.id.t_web:
                // Uses the page currently shown, which can differ from the starting url after
                // navigation.
                Uri webpage = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
                return true;
            case android.R.id.home:
                webView.stopLoading();
                webView.destroy();
                finish();
                return true;
            case R.id.t_share:
                // Shares the starting url rather than the current page, then requests an
                // interstitial.
                Intent i = Widget.shareText(url, WebView.this);
                startActivity(Intent.createChooser(i, getString(R.string.play_share)));
                mostrar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps every web link inside this WebView; a link of another scheme (mailto:, tel:, market:,
     * intent:) goes to the app that handles it.
     */
    public class WebViewClientMod extends WebViewClient {

        @Override
        public void onPageStarted(android.webkit.WebView view, String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view,
                                                String url) {
            // Other schemes are parsed as intent URIs. An intent: link becomes its encoded intent,
            // and any other scheme becomes a plain view intent with the link as data.
            if (!URLUtil.isNetworkUrl(url)) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // A page may not pick the component that opens its link.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // A malformed link, or one that no app handles, is dropped silently. Returning
                    // true below keeps the view from loading it either way.
                    startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                }
                return true;
            }
            // Network links load in this view, and returning true stops the default handling from
            // loading them a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
