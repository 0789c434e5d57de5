/*
 * Reuses WebViewActivity as it is, overriding only the screen and tag names with its simple class
 * name.
 */
package in.soldadex.cilory;

public class SizeChartActivity extends WebViewActivity {
    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }
}
