/*
 * Builds the home screen from a HomePageData: a banner ViewPager with one dot per slide, one image
 * per category of the first tab that switches the host's pager, and horizontal product rows.
 * onCreateView stores the inflated root in the view field before the row builders run, because
 * they look up their widgets through it. The dots array and dotsCount are filled in onCreateView
 * and read later by the page-change listener. The recently viewed row is rebuilt in every
 * onResume, so it picks up whatever list HttpService holds at that moment.
 */
package in.soldadex.cilory.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import in.soldadex.cilory.BaseActivity;
import in.soldadex.cilory.HomePagerActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.adapters.HomeSliderImagePagerAdapter;
import in.soldadex.cilory.adapters.RecentlyViewedProductsAdapter;
import in.soldadex.cilory.model.json.HomeImageData;
import in.soldadex.cilory.model.json.HomePageData;
import in.soldadex.cilory.model.json.HomeTab;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.List;

public class HomeFragment extends Fragment {

    private HomePageData homePageData;
    private TextView[] dots;
    private int dotsCount;
    private LayoutInflater layoutInflater;
    private View view;

    public HomeFragment() {
    }

    /**
     * Runs from onResume, which comes after onCreateView, so the view field is already set. A
     * fresh adapter is built on each resume, and the whole section is hidden when the list is
     * empty.
     */
    private void addRecentlyViewedProductsRecyclerView() {
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recentlyViewedRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        List<Product> recentlyProducts = HttpService.getInstance().getRecentlyViewedProducts();
        RecentlyViewedProductsAdapter mAdapter = new RecentlyViewedProductsAdapter();
        mAdapter.setItems(recentlyProducts);
        mRecyclerView.setAdapter(mAdapter);
        // The list must not be null, since isEmpty is called on it directly.
        if (recentlyProducts.isEmpty()) {
            view.findViewById(R.id.recentlyViewedLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.recentlyViewedLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern as the recently viewed row, fed from the bestsellers list of the page data.
     */
    private void generateBestSellersLayout() {
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.bestSellersRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        List<Product> bestsellers = homePageData.getBestsellers();
        RecentlyViewedProductsAdapter mAdapter = new RecentlyViewedProductsAdapter();
        mAdapter.setItems(bestsellers);
        mRecyclerView.setAdapter(mAdapter);
        if (bestsellers.isEmpty()) {
            view.findViewById(R.id.bestSellersLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.bestSellersLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern again, fed from the new products list.
     */
    private void generateNewProductsLayout() {
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.newProductsRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        List<Product> newProducts = homePageData.getNewProducts();
        RecentlyViewedProductsAdapter mAdapter = new RecentlyViewedProductsAdapter();
        mAdapter.setItems(newProducts);
        mRecyclerView.setAdapter(mAdapter);
        if (newProducts.isEmpty()) {
            view.findViewById(R.id.newProductsLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.newProductsLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The data travels through the argument bundle, so HomePageData must be Serializable.
     */
    public static HomeFragment newInstance(HomePageData homePageData) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("homepagedata", homePageData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null if the fragment was not made through newInstance.
        this.homePageData = (HomePageData) this.getArguments()
                .getSerializable("homepagedata");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_home, container, false);
        layoutInflater = inflater;
        // Must be set before generateBestSellersLayout and generateNewProductsLayout run below.
        this.view = view;

        HomeSliderImagePagerAdapter viewPagerAdapter = new HomeSliderImagePagerAdapter(getActivity());
        viewPagerAdapter.setBannerSlides(homePageData.getBannerSlides());
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(0);
        // The pager has no width until its first layout pass, so the height is set here: 0.5625 of
        // the width, for example 1080 px wide gives 607.5, cast to 607. The listener removes
        // itself so that the layout caused by setLayoutParams does not run it again.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int width = viewPager.getWidth();
                float heightFloat = (float) (width * 0.5625);
                param.width = width;
                param.height = (int) heightFloat;
                viewPager.setLayoutParams(param);
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every dot is reset to inactive before the selected one is lit; position indexes
                // dots, which holds one entry per page counted at creation.
                for (int i = 0; i < dotsCount; i++) {
                    dots[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_not_active));
                }
                dots[position].setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_active));
            }
        });
        LinearLayout mLinearLayout = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);
        // Read after setBannerSlides, so the count reflects the slides just passed in.
        dotsCount = viewPagerAdapter.getCount();
        dots = new TextView[dotsCount];
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setPadding(0, 0, 8, 0);
            dots[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_not_active));
            mLinearLayout.addView(dots[i]);
        }
        // With zero slides there is no dot to light, so index 0 is guarded.
        if (dotsCount > 0)
            dots[0].setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_active));


        LinearLayout categoryImages = (LinearLayout) view.findViewById(R.id.categoryImages);
        // Category images map to pager pages starting at 1: the first image selects page 1, the
        // third selects page 3.
        int tab=1;
        // Only the first tab's categories are shown; an empty tab list makes get(0) throw.
        for (HomeImageData homeImageData: homePageData.getTabs().get(0).getCategories()) {
            ImageView categoryImage = new ImageView(getActivity());
            categoryImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(this).load(GeneralUtils.getWebPImageUrl(homeImageData.getImgUrl())).into(categoryImage);

            final LinearLayout.LayoutParams blogThumbnailParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            blogThumbnailParam.setMargins(0, 0, 0, 0);
            float aspectRatio = 0.56f;
            // The height is 0.56 of the screen width, for example 1080 gives 604.8, cast to 604;
            // the host must be a BaseActivity.
            blogThumbnailParam.height = (int) (aspectRatio * ((BaseActivity) getActivity()).getScreenWidth());
            categoryImage.setLayoutParams(blogThumbnailParam);
            // The loop counter keeps changing, so each listener captures its own fixed copy.
            final int finalTab = tab;
            categoryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host must be a HomePagerActivity whose layout holds the homePager
                    // ViewPager.
                    ViewPager pager = (ViewPager) ((HomePagerActivity) getActivity()).findViewById(R.id.homePager);
                    pager.setCurrentItem(finalTab);
                }
            });
            categoryImages.addView(categoryImage);
            tab++;
        }
        generateBestSellersLayout();
        generateNewProductsLayout();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume rather than in onCreateView so the row follows the current
        // recently viewed list.
        addRecentlyViewedProductsRecyclerView();
    }
}
