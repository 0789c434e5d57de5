/*
 * Shows a web page whose address, optional title and child flag come from the launching intent.
 * When a new intent reaches the running activity, its address is loaded in the same WebView.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

public class WebViewActivity extends BaseActivity {

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_webview;
    }

    /**
     * Reads the URL extra from the current intent on each call, so after onNewIntent swaps the
     * intent the new address is loaded. JavaScript and DOM storage are switched on before loading.
     */
    protected void loadUrl() {
        String url = getIntent().getStringExtra("URL");
        Log.d(getTagName(), "URL = " + url);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate so the base setup sees them.
        setupAsChild = getIntent().getBooleanExtra("CHILD", false);
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("TITLE");
        // A missing or empty title keeps the default title.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        loadUrl();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent and loadUrl would
        // reload the old address.
        setIntent(intent);
        loadUrl();
    }
}
