/*
 * Reuses CategoriesActivity, setting setupAsChild before the base onCreate runs and reporting its
 * own simple class name as the GA screen name.
 */
package in.soldadex.cilory;

import android.os.Bundle;

public class SubCategoriesActivity extends CategoriesActivity {
    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupAsChild = true;
        super.onCreate(savedInstanceState);
    }
}
