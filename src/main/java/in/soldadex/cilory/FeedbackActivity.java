/*
 * Screen that only supplies its class name and the feedback layout to BaseActivity; its onCreate
 * does nothing beyond calling super.
 */
package in.soldadex.cilory;

import android.os.Bundle;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
