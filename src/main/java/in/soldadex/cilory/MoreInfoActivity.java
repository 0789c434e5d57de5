/*
 * Shows web content through WebViewActivity, reporting its simple class name as screen and tag
 * name.
 */
package in.soldadex.cilory;

public class MoreInfoActivity extends WebViewActivity {
    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }
}
