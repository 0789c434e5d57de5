package in.soldadex.cilory;

import android.os.Bundle;

/**
 * The shop's chat page in the web view, shown as a child screen.
 */
public class ChatActivity extends WebViewActivity {

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("URL", BuildConfig.STOREFRONT_URL + "/chat?mobile=1");
        getIntent().putExtra("CHILD", true);
        super.onCreate(savedInstanceState);
    }
}
