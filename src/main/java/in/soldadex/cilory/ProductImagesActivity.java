/*
 * Shows the product images passed in the intent in a full-screen pager, opened at
 * PRODUCT_IMAGE_INDEX (default 0). As a plain Activity it sets its own layout and reports the
 * screen to Firebase Analytics itself. Left and right buttons step through the images and wrap
 * around at either end; they are hidden when there are fewer than two images. The close button
 * finishes the activity.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.soldadex.cilory.adapters.ProductImagePagerAdapter;
import in.soldadex.cilory.model.json.Image;

import java.util.List;

public class ProductImagesActivity extends Activity {

    protected int getLayoutResource() {
        return R.layout.activity_product_images;
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    private int dotsCount;
    private TextView[] dots;

    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    protected String getTagName() {
        return this.getClass().getSimpleName();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, getGAScreenName(), null);

        String linkRewrite = getIntent().getStringExtra("LINK_REWRITE");
        int prodImageIndex = getIntent().getIntExtra("PRODUCT_IMAGE_INDEX", 0);
        // The image list arrives as a Serializable extra and is cast unchecked to List<Image>.
        final List<Image> images = (List<Image>) getIntent().getSerializableExtra("PRODUCT_IMAGES");


        final ProductImagePagerAdapter productImagePagerAdapter = new ProductImagePagerAdapter(null, true);
        productImagePagerAdapter.setItems(images);
        productImagePagerAdapter.setLinkRewrite(linkRewrite);


        final ViewPager viewPager = (ViewPager) findViewById(R.id.productImagesViewPager);
        viewPager.setAdapter(productImagePagerAdapter);
        // Set after the adapter so that the index maps onto the supplied images.
        viewPager.setCurrentItem(prodImageIndex);


        View leftButton = findViewById(R.id.leftImageButton);
        View rightButton = findViewById(R.id.rightImageButton);

        // With zero or one image there is nothing to step to, so both arrows are hidden.
        if (images.isEmpty() || images.size() == 1) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

        } else {

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps from the first image to the last: with 4 images, position 0 goes to 3.
                    int prev = viewPager.getCurrentItem();
                    if (prev == 0) {
                        viewPager.setCurrentItem(images.size() - 1);
                    } else {
                        viewPager.setCurrentItem(prev - 1);
                    }
                }
            });

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps from the last image to the first: with 4 images, position 3 goes to 0.
                    int next = viewPager.getCurrentItem();
                    if (next == images.size() - 1) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(next + 1);
                    }
                }
            });
        }


        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
