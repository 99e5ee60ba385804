/*
 * Full-screen page viewer opened with a url extra. It loads that URL in a JavaScript-enabled
 * WebView, keeps link navigation inside it and hands PDF links to another app. Leaving through the
 * image button, or pressing back with no page history left, starts the host app's launcher
 * activity.
 */
package com.cyrevik.proximitysdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bi_activity_web);

        webView = findViewById(R.id.biWebView);

        // The image button leaves the page and brings the host app to the front.
        findViewById(R.id.biImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHostApp();
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(ProximityService.INTENT_EXTRA_URL));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // All resources other than PDF are opened in the web view
                if (url.endsWith(".pdf")) {
                    // PDFs are handed to the OS
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Opens the PDF URL with ACTION_VIEW. Returning true tells the WebView not to
                    // load it itself.
                    startActivity(intent);
                    return true;
                } else {
                    // Other links are loaded into the same view explicitly, and returning true
                    // stops the WebView from also loading them by default.
                    view.loadUrl(url);
                    return true;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button only closes the page. Unlike back, it does not launch the
        // host app.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back steps through the page history first and is consumed while any history remains.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        // Launches the host app before finishing, so leaving the last page goes to the app's
        // launcher screen.
        launchHostApp();
        super.onBackPressed();
    }

    private void launchHostApp() {
        // Uses the launcher intent of this app's own package.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        startActivity(launchIntent);
    }
}
