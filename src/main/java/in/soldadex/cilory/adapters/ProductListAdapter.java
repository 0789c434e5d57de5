/*
 * Feeds a RecyclerView with one header row followed by one row per product, so adapter position p
 * maps to products index p - 1. The header shows either a refer-and-earn banner or a
 * secure-payments notice, plus a horizontal strip of sub-categories when the categories list is
 * not empty. Each product row gets a freshly built ViewPager of its images, sized from the screen
 * width. Tapping the row or an image opens the product details screen and logs a select_content
 * analytics event. Callers fill the lists returned by getProducts and getCategories and then
 * notify, and binding the fourth-last product calls the registered listener so more can be loaded.
 */
package in.soldadex.cilory.adapters;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.soldadex.cilory.ProductDetailsActivity;
import in.soldadex.cilory.ProductListActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Category;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds one product cell. The image container is filled with a new ViewPager at bind time, and
     * onItemClick reads that pager back as the container's first child.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        View productView;
        LinearLayout productImagePagerContainer;
        TextView productNameTextView;
        TextView productPriceTextView;
        TextView productPriceWithoutReductionTextView;
        TextView productDiscPercent;

        TextView productNewTextView;
        TextView productBestSellerTextView;
        public ProductViewHolder(View view) {
            super(view);
            productView = view;
            // Checked for null when binding, so a layout without this container still gets its
            // text and prices bound.
            productImagePagerContainer = view.findViewById(R.id.productImagePagerContainer);
            productNameTextView = view.findViewById(R.id.productName);
            productPriceTextView = view.findViewById(R.id.productPrice);
            productPriceWithoutReductionTextView = view.findViewById(R.id.productPriceWithoutReduction);
            productNewTextView = view.findViewById(R.id.productNew);
            productBestSellerTextView = view.findViewById(R.id.bestSeller);
            productDiscPercent = view.findViewById(R.id.productDiscPercent);
        }
    }

    /**
     * Holds the single header row. Its sub-category list gets a horizontal LinearLayoutManager
     * once here, while its adapter is replaced on every bind.
     */
    public static class ProductListHeaderViewHolder extends RecyclerView.ViewHolder {

        LinearLayout securePaymentsLayout, referAndEarnLayout;
        TextView securePaymentsText;
        View subCategoriesLayout;
        RecyclerView subCategoriesRecyclerView;

        ProductListHeaderViewHolder(View view) {
            super(view);
            referAndEarnLayout = view.findViewById(R.id.referAndEarnLayout);
            securePaymentsLayout = view.findViewById(R.id.securePaymentsLayout);
            securePaymentsText = view.findViewById(R.id.securePaymentsText);
            subCategoriesLayout = view.findViewById(R.id.subCategoriesLayout);
            subCategoriesRecyclerView = view.findViewById(R.id.subCategoriesRecyclerView);
            subCategoriesRecyclerView.setHasFixedSize(true);
            subCategoriesRecyclerView.setLayoutManager(new LinearLayoutManager(subCategoriesRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * Type 1 is the header at position 0 and type 2 a product shown big; other products fall back
     * to the default type from super, which is 0.
     */
    private static final int ITEM_TYPE_HEADER = 1, ITEM_TYPE_BIG_PRODUCT = 2;
    private List<Product> products = new ArrayList<>();
    private List<Category> categories = new ArrayList<>();
    private AppCompatActivity appCompatActivity;
    private String searchQuery = "";
    private String gaScreenName = "";
    private boolean returnsNotAllowed = false;
    /**
     * Read once when the adapter is built; the banner shows only when this value parses to 1.
     */
    private final String showReferAndEarn;



    public ProductListAdapter(AppCompatActivity appCompatActivity, String searchQuery, String gaScreenName) {
        this.appCompatActivity = appCompatActivity;
        this.searchQuery = searchQuery;
        this.gaScreenName = gaScreenName;
        showReferAndEarn = HttpService.getInstance().getConfiguration("SHOW_REFER_AND_EARN");
    }

    private OnViewHolderListener onViewHolderListener;

    /**
     * Passes id, name, price, link rewrite, image list, search query and the pager's current page
     * to the details screen, so it can open at the same image. The pager is taken as child 0 of
     * the image container, which holds because binding removes all children before adding exactly
     * one pager.
     */
    private void onItemClick(ProductViewHolder mViewHolder, Product product) {
        Intent productDetailsIntent = new Intent(appCompatActivity.getBaseContext(), ProductDetailsActivity.class);
        productDetailsIntent.putExtra("PRODUCT_ID", product.getId());
        productDetailsIntent.putExtra("PRODUCT_NAME", product.getName());
        productDetailsIntent.putExtra("PRODUCT_PRICE", product.getPrice());
        productDetailsIntent.putExtra("LINK_REWRITE", product.getLinkRewrite());
        LinearLayout pagerContainer = mViewHolder.productImagePagerContainer;
        ViewPager mProductImagePager = (ViewPager) pagerContainer.getChildAt(0);
        productDetailsIntent.putExtra("PRODUCTIMAGE_POSITION", mProductImagePager.getCurrentItem());
        productDetailsIntent.putExtra("PRODUCT_IMAGES", (Serializable) product.getImages());
        productDetailsIntent.putExtra("SEARCH_QUERY", searchQuery);

        // The new screen scales up from the full bounds of the tapped cell.
        Bundle bundle = ActivityOptionsCompat.makeScaleUpAnimation(mViewHolder.itemView, 0, 0, mViewHolder.itemView.getWidth(), mViewHolder.itemView.getHeight()).toBundle();
        appCompatActivity.startActivity(productDetailsIntent, bundle);
        trackProductSelection(product);
    }

    /**
     * Logs select_content with the product id as a string. The cast means this adapter only works
     * inside a ProductListActivity, as does the refer-and-earn click.
     */
    private void trackProductSelection(Product product) {
        Bundle params = new Bundle();
        params.putString("item_id", "" + product.getId());
        params.putString("content_type", "product");
        ((ProductListActivity) appCompatActivity).getFirebaseAnalytics().logEvent("select_content", params);
    }

    /**
     * Returns the live list, not a copy; changes show only after the caller notifies the adapter.
     */
    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty product list still yields a count of 1.
        return products.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_TYPE_HEADER;
        } else if (products.get(position - 1).isShowBig()) {
            return ITEM_TYPE_BIG_PRODUCT;
        } else {
            return super.getItemViewType(position);
        }
    }

    public List<Product> getProducts() {
        return products;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (getItemViewType(position) == ITEM_TYPE_HEADER) {
            // With no products the header is left unbound, so the banner and categories appear
            // only once at least one product exists.
            if (getItemCount() > 1) {
                final ProductListHeaderViewHolder holder = (ProductListHeaderViewHolder) viewHolder;

                // Top padding equals the toolbar wrapper's height so the first row starts below
                // the toolbar; if the wrapper has not been laid out yet its height, and so the
                // padding, is 0.
                holder.itemView.setPadding(5, appCompatActivity.findViewById(R.id.toolbarWrapper).getHeight(), 5, 15);

                if(!TextUtils.isEmpty(showReferAndEarn) && Integer.parseInt(showReferAndEarn) == 1) {

                    holder.referAndEarnLayout.setVisibility(View.VISIBLE);

                    // After 600 ms the banner fades to full opacity over 300 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.referAndEarnLayout.animate()
                                    .alpha(1.0f)
                                    .setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator()).start();
                        }
                    }, 600L);

                    holder.referAndEarnLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ProductListActivity productListActivity = (ProductListActivity) appCompatActivity;
                            // Only a valid customer gets a referral link. The progress HUD is
                            // hidden on both failure and success, and success passes the returned
                            // URL to the dialog.
                            if(GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
                                productListActivity.showProgressHUD(false);
                                HttpService.getInstance().getReferralUrl(new Callback<GenericResponse>() {
                                    @Override
                                    public void failure(RetrofitError error) {
                                        productListActivity.hideProgressHUD();
                                    }

                                    @Override
                                    public void success(GenericResponse genericResponse, Response response) {
                                        productListActivity.hideProgressHUD();
                                        productListActivity.showReferAndEarnDialog(genericResponse.getReferralUrl());
                                    }
                                });
                            } else {
                                Toast.makeText(productListActivity, "Please login", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {

                    holder.securePaymentsLayout.setVisibility(View.VISIBLE);

                    // Set through setReturnsNotAllowed; it only drops the Easy Returns sentence,
                    // so it must be set before this row binds to take effect.
                    if (returnsNotAllowed) {
                        holder.securePaymentsText.setText("Safe and Secure Payments.");
                    } else {
                        holder.securePaymentsText.setText("Safe and Secure Payments. Easy Returns.");
                    }
                }

                if (categories.isEmpty()) {
                    holder.subCategoriesLayout.setVisibility(View.GONE);
                } else {

                    // A new sub-category adapter is built on each bind from the current categories
                    // list.
                    SubCategoriesAdapter subCategoriesAdapter = new SubCategoriesAdapter();
                    subCategoriesAdapter.setItems(categories);

                    holder.subCategoriesRecyclerView.setAdapter(subCategoriesAdapter);

                    holder.subCategoriesLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {

            int viewPosition = position - 1;

            if (onViewHolderListener != null) {
                // Fires when binding the product at index size - 4. Example: 20 products give a
                // count of 21, so index 16 triggers. With fewer than four products it never fires,
                // and scrolling back over that row fires it again.
                if (viewPosition == getItemCount() - 5) {
                    onViewHolderListener.onRequestedLastItem();
                }
            }

            final ProductViewHolder holder = (ProductViewHolder) viewHolder;
            final Product product = products.get(viewPosition);
            holder.productNameTextView.setText(product.getName());

            // Prices are shown with the rupee sign prefixed.
            holder.productPriceTextView.setText("\u20B9" + product.getPrice());
            if (product.getIsNew() == 1) {
                holder.productNewTextView.setVisibility(View.VISIBLE);
            } else {
                holder.productNewTextView.setVisibility(View.GONE);
            }

            if (product.getBestsellerRank() > 0) {
                holder.productBestSellerTextView.setVisibility(View.VISIBLE);
            } else {
                holder.productBestSellerTextView.setVisibility(View.GONE);
            }

            // A positive reduction shows the struck-through original price and a rounded
            // percentage. Example: original 1000 and price 750 give 0.25, shown as (25% OFF); a
            // zero difference hides the percentage.
            if(product.getReduction() > 0) {
                holder.productPriceWithoutReductionTextView.setText("\u20B9" + product.getPriceWithoutReduction());
                holder.productPriceWithoutReductionTextView.setPaintFlags(holder.productPriceWithoutReductionTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.productPriceWithoutReductionTextView.setVisibility(View.VISIBLE);

                float prod_discount = ((float)(product.getPriceWithoutReduction()-product.getPrice()))/product.getPriceWithoutReduction();

                if(prod_discount > 0) {
                    holder.productDiscPercent.setText("(" + Math.round(prod_discount*100) + "% OFF)");
                    holder.productDiscPercent.setVisibility(View.VISIBLE);
                }
                else
                    holder.productDiscPercent.setVisibility(View.GONE);
            } else {
                holder.productPriceWithoutReductionTextView.setVisibility(View.GONE);
                holder.productDiscPercent.setVisibility(View.GONE);
            }


            if (holder.productImagePagerContainer != null) {

                DisplayMetrics displaymetrics = new DisplayMetrics();
                appCompatActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;

                ViewGroup.LayoutParams layoutParams = holder.productImagePagerContainer.getLayoutParams();

                // Big products span the screen width minus 2 px, others half of that. Example: a
                // 1080 px screen gives 1078 for big cells and 539 for small ones, then heights of
                // 1437 and 718 after truncation.
                if (product.isShowBig()) {
                    layoutParams.width = width - 2;
                } else {
                    layoutParams.width = (width - 2) / 2;
                }

                // Image container keeps a 3:4 width-to-height ratio
                layoutParams.height = (int) (layoutParams.width * 1.3333);

                holder.productImagePagerContainer.setLayoutParams(layoutParams);
                Log.d(getClass().getSimpleName(), "adjusted width: " + holder.productImagePagerContainer.getLayoutParams().width + ", height: " + holder.productImagePagerContainer.getLayoutParams().height);


                // The old pager is dropped and a new one built on every bind, since a recycled
                // holder still carries the previous product's pager.
                holder.productImagePagerContainer.removeAllViews();
                final ProductListImagesPagerAdapter productListImagesPagerAdapter = new ProductListImagesPagerAdapter(product.getImages(), product.getLinkRewrite(), product.isShowBig());
                productListImagesPagerAdapter.setProductListImageClickListener(new ProductListImagesPagerAdapter.ProductListImageClickListener() {
                    @Override
                    public void onClick() {
                        onItemClick(holder, product);
                    }
                });

                final ViewPager productImagePager = new ViewPager(holder.itemView.getContext());
                productImagePager.setAdapter(productListImagesPagerAdapter);
                productImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The pager adapter loads only page 0, so each newly selected page loads
                        // its image here, thickbox size for big products and large otherwise. A
                        // page not yet in the map is instantiated first.
                        ImageView imageView = (ImageView) productListImagesPagerAdapter.itemViewMap.get(position);
                        if (imageView == null) {
                            imageView = (ImageView) productListImagesPagerAdapter.instantiateItem(productImagePager, position);
                        }

                        Glide.with(holder.itemView.getContext())
                                .load(GeneralUtils.getImageUrl(product.getImages().get(position).getImageId(), product.isShowBig() ? "thickbox_default" : "large_default",product.getLinkRewrite()))
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .into(imageView);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                productImagePager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


                holder.productImagePagerContainer.addView(productImagePager);

                // Background colour cycles through the palette by product index, e.g. index 7 with
                // 5 colours takes colour 2.
                int[] colorArray = holder.itemView.getResources().getIntArray(R.array.product_list_grid_item_colors);
                holder.productImagePagerContainer.setBackgroundColor(colorArray[viewPosition % colorArray.length]);

            }


            // Tapping anywhere on the cell opens details, the same as tapping an image.
            holder.productView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(holder, product);
                }
            });
        }
    }

    /**
     * Rows are inflated without a parent, so product rows get their layout params here: full cell
     * width, wrapped height and a 1 px margin. Type 2 uses the big layout and every other
     * non-header type the normal grid layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == ITEM_TYPE_HEADER) {
            View headerView = LayoutInflater.from(appCompatActivity).inflate(R.layout.product_list_header, null);
            return new ProductListHeaderViewHolder(headerView);
        } else {
            View view = LayoutInflater.from(appCompatActivity).inflate(i == ITEM_TYPE_BIG_PRODUCT ? R.layout.grid_item_big_product_list : R.layout.grid_item_product_list, null);
            GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(1, 1, 1, 1);

            view.setLayoutParams(layoutParams);

            return new ProductViewHolder(view);
        }
    }

    /**
     * With no listener set, the load-more trigger in onBindViewHolder is skipped.
     */
    public void setOnViewHolderListener(OnViewHolderListener onViewHolderListener) {
        this.onViewHolderListener = onViewHolderListener;
    }

    public void setReturnsNotAllowed(boolean returnsNotAllowed) {
        this.returnsNotAllowed = returnsNotAllowed;
    }

    /**
     * Called when binding nears the end of the product list so the host can fetch more.
     */
    public interface OnViewHolderListener {
        void onRequestedLastItem();
    }

}
