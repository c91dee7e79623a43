/*
 * Displays the page named by the intent's "url" extra in a WebView with JavaScript on and all
 * file-URL access switched off. The back handler walks the WebView's own history first and only
 * finishes the activity when there is nothing left to go back to.
 */
package uk.co.wellelor.aftersalesv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class WebViewActivity extends Activity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        String url = getIntent().getStringExtra("url");

        Button btnBack = (Button) findViewById(R.id.btnBack);

        webView = (WebView) findViewById(R.id.webView1);

        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    public void backClick(View view) {
        // For example, after following two links, two presses step back through the pages and a
        // third closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            // end/finish activity
            this.finish();
        }
    }

    public void closeClick(View view) {
        // end activity
        this.finish();
    }
}
