/*
 * Supplies one page per banner slide to a ViewPager: each page is inflated, gets its image through
 * Glide, and opens ProductListActivity for the slide's category when tapped. setBannerSlides must
 * be called before the pager asks for its count, since getCount reads the list directly. Pages are
 * keyed by their own View, which instantiateItem adds to the container, isViewFromObject matches
 * by identity and destroyItem removes.
 */
package in.soldadex.cilory.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import in.soldadex.cilory.ProductListActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.HomeImageData;
import in.soldadex.cilory.util.GeneralUtils;
import in.soldadex.cilory.views.CustomImageView;

import java.util.List;

public class HomeSliderImagePagerAdapter extends PagerAdapter {

    private Activity activity;
    private List<HomeImageData> bannerSlides;

    public HomeSliderImagePagerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup collection, int position,
                            @NonNull Object view) {
        // Removes the page view that instantiateItem returned as the key.
        collection.removeView((View) view);
    }

    public List<HomeImageData> getBannerSlides() {
        return bannerSlides;
    }

    @Override
    public int getCount() {
        return bannerSlides.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, final int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.view_pager_item,
                collection, false);

        CustomImageView bannerImageView = layout.findViewById(R.id.bannerImageView);

        HomeImageData image = bannerSlides.get(position);

        Glide.with(activity)
                .load(GeneralUtils.getWebPImageUrl(image.getImgUrl()))
                .into(bannerImageView);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slide is looked up at click time by the position captured when the page was
                // built.
                HomeImageData banner = bannerSlides.get(position);
                Log.d("TAG", "This page was clicked: " + position + ", category: " + banner.getCategoryId());
                Intent intent = new Intent(activity, ProductListActivity.class);
                intent.putExtra("CATEGORY_ID", banner.getCategoryId());
                intent.putExtra("TITLE", banner.getName());
                activity.startActivity(intent);
            }
        });

        // The pager expects this method to attach the page itself, since the inflate above passed
        // false for attachToRoot.
        collection.addView(layout);
        return layout;
    }

    @Override
    public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
        return arg0 == arg1;
    }

    public void setBannerSlides(List<HomeImageData> bannerSlides) {
        this.bannerSlides = bannerSlides;
    }

}
