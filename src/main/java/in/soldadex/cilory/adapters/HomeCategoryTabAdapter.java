/*
 * Builds the home tab's scrolling list: position 0 is a header holding a banner ViewPager with a
 * row of page indicators, and each later position shows one category image, so list position p
 * maps to category p - 1. Both holder types are inner classes that read the shared homeTab and
 * activity fields. Tapping a category image opens ProductListActivity with that category's id and
 * name, and the banner pages do the same through HomeSliderImagePagerAdapter. Category images are
 * loaded with Glide from a WebP URL that GeneralUtils derives from the image URL.
 */
package in.soldadex.cilory.adapters;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import in.soldadex.cilory.BaseActivity;
import in.soldadex.cilory.ProductListActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.HomeImageData;
import in.soldadex.cilory.model.json.HomeTab;
import in.soldadex.cilory.util.GeneralUtils;

public class HomeCategoryTabAdapter extends RecyclerView.Adapter {
    /**
     * Header view type; every other position uses the default type from super, which is 0, so the
     * two never clash.
     */
    private static final int ITEM_TYPE_HEADER = 1;

    private final HomeTab homeTab;
    private final FragmentActivity activity;

    public HomeCategoryTabAdapter(FragmentActivity activity, HomeTab homeTab) {
        this.homeTab = homeTab;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty category list still gives a count of 1 and
        // shows only the banner.
        return homeTab.getCategories().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? ITEM_TYPE_HEADER : super.getItemViewType(position);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header is fully built in its holder's constructor, so binding leaves it alone.
        if (holder.getItemViewType() == ITEM_TYPE_HEADER) return;
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        ImageView imageView = (ImageView) categoryViewHolder.itemView;

        // Offset by one for the header: position 1 shows category 0.
        HomeImageData image = homeTab.getCategories().get(position - 1);

        Glide.with(activity)
                .load(GeneralUtils.getWebPImageUrl(image.getImgUrl()))
                .into(imageView);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pager_with_dots, parent, false);
            headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new CategorySliderViewHolder(headerView);
        }

        View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_category_image, parent, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 5, 0, 0);
        // Category rows are 0.56 of the screen width tall, e.g. 1080 px wide gives (int) 604.8 =
        // 604 px; the cast needs the hosting activity to be a BaseActivity.
        params.height = (int) (((BaseActivity) activity).getScreenWidth() * 0.56f);
        categoryView.setLayoutParams(params);

        return new CategoryViewHolder(categoryView);
    }

    class CategorySliderViewHolder extends RecyclerView.ViewHolder {
        CategorySliderViewHolder(View viewPagerContainer) {
            super(viewPagerContainer);
            // The pager and its adapter are wired once, when the header holder is created, not on
            // each bind.
            final HomeSliderImagePagerAdapter slidePagerAdapter = new HomeSliderImagePagerAdapter(activity);
            slidePagerAdapter.setBannerSlides(homeTab.getBannerSlides());

            final ViewPager viewPager = viewPagerContainer.findViewById(R.id.viewPager);
            viewPager.setAdapter(slidePagerAdapter);
            viewPager.setCurrentItem(0);

            ViewTreeObserver observer = viewPager.getViewTreeObserver();
            // The pager's width is known only after layout, so this listener waits for a layout
            // pass, sets height to 0.5625 of width (720 px wide gives 405 px), then removes itself
            // so later layouts don't resize it again.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int w = viewPager.getWidth();
                    params.width = w;
                    params.height = (int) (w * 0.5625);
                    viewPager.setLayoutParams(params);
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // The indicator count is read once from the slide list; the array is filled below,
            // before any page change can reach onPageSelected.
            final int dotsCount = slidePagerAdapter.getCount();
            final TextView[] dots = new TextView[dotsCount];
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Every indicator is reset before the selected one is highlighted, so exactly
                    // one stays active.
                    for (int i = 0; i < dotsCount; i++) {
                        dots[i].setTextColor(ContextCompat.getColor(activity, R.color.pager_not_active));
                    }
                    dots[position].setTextColor(ContextCompat.getColor(activity, R.color.pager_active));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            LinearLayout sliderDotspanel = viewPagerContainer.findViewById(R.id.viewPagerCountDots);

            // One TextView per slide, added in order so indicator i matches page i.
            for (int i = 0; i < dotsCount; i++) {
                dots[i] = new TextView(activity);
                dots[i].setText(Html.fromHtml("&#8226;"));
                dots[i].setTextSize(30);
                dots[i].setPadding(0, 0, 8, 0);
                dots[i].setTextColor(ContextCompat.getColor(activity, R.color.pager_not_active));

                sliderDotspanel.addView(dots[i]);
            }
            // Page 0 starts active to match setCurrentItem(0); the guard skips an empty slide
            // list.
            if (dotsCount > 0) {
                dots[0].setTextColor(ContextCompat.getColor(activity, R.color.pager_active));
            }
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        CategoryViewHolder(View categoryImage) {
            super(categoryImage);
            categoryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subtract one to skip the header row.
                    int position = getAdapterPosition();
                    final HomeImageData category = homeTab.getCategories().get(position - 1);
                    Intent intent = new Intent(activity, ProductListActivity.class);
                    intent.putExtra("CATEGORY_ID", category.getCategoryId());
                    intent.putExtra("TITLE", category.getName());
                    activity.startActivity(intent);
                }
            });
        }
    }
}
