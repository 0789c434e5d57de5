/*
 * Shows one store product: an image pager, price and discount, option pickers for each attribute
 * group, stock hints, a delivery estimate by pincode, features, a description, reviews and
 * cross-sell strips, plus buy, bag, wishlist, share and WhatsApp actions. buildViews first fills
 * the screen from the launching intent's extras, then requests the full product. On success it
 * renders the rest and starts the size chart, cross-sell and review requests. Option taps go
 * through selectOption, which rewrites each group's selection and enabled maps, sets
 * selectedCombination, and rebuilds both attribute panels and the quantity list from that shared
 * state. addProductToCart reads the same state to build the cart request, and each new intent
 * pushes the previous one onto intents so Back rebuilds earlier products inside this same
 * activity.
 */
package in.soldadex.cilory;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.appevents.AppEventsLogger;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import in.soldadex.cilory.adapters.ProductImagePagerAdapter;
import in.soldadex.cilory.adapters.RecentlyViewedProductsAdapter;
import in.soldadex.cilory.adapters.SimilarColorProductsAdapter;
import in.soldadex.cilory.model.json.Address;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CustomerAddresses;
import in.soldadex.cilory.model.json.ExpectedDeliveryDateResponse;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.model.json.ProductAttribute;
import in.soldadex.cilory.model.json.ProductColor;
import in.soldadex.cilory.model.json.ProductCombination;
import in.soldadex.cilory.model.json.ProductCrossSellDetails;
import in.soldadex.cilory.model.json.ProductDetailResponse;
import in.soldadex.cilory.model.json.ProductFeature;
import in.soldadex.cilory.model.json.ProductGroup;
import in.soldadex.cilory.model.json.ProductReview;
import in.soldadex.cilory.model.json.ProductReviews;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.model.json.SizeChart;
import in.soldadex.cilory.model.json.SizeChartMeasurement;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the observable scroll callbacks so that scrolling over the image pager fades in the
 * toolbar color; onScrollChanged is the only callback that does any work.
 */
public class ProductDetailsActivity extends BaseActivity
        implements com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks {

    /**
     * Stack of intents for products shown before the current one. onNewIntent pushes the intent
     * being left and onBackPressed pops the newest one and rebuilds the screen from it; the
     * activity itself closes only once this list is empty.
     */
    final ArrayList<Intent> intents = new ArrayList<Intent>();
    private String productName;
    /**
     * Full product from the latest accepted details response. It stays null until the first
     * response whose id matches productId arrives, and several handlers return early while it is
     * null.
     */
    private Product product;
    private ObservableScrollView productDetailScrollView;
    /**
     * Pager height in pixels, set by the pager's first global layout. onScrollChanged divides the
     * scroll offset by it to get the toolbar alpha.
     */
    private int mParallaxImageHeight;
    private View toolbarShadow;
    /**
     * Combination that matches the current option choices, set inside selectOption. buildViews and
     * a successful cart add reset it to null. It feeds the cart request's combination id, the
     * quantity cap, the discount text and the add_to_cart analytics price.
     */
    private ProductCombination selectedCombination;
    private int productId;
    /**
     * Option containers of the two attribute panels, kept so addProductToCart can shake them when
     * a group has no selection; both are replaced each time buildAttributesLayout runs.
     */
    private View productAttributesLayout1;
    private View productAttributesLayout2;
    private String searchQuery;
    private boolean wishListProduct;
    /**
     * Measurement text for the chosen size, built in selectOption as "name: value, " pieces. The
     * next panel build shows it minus the trailing separator, and buildAttributesLayout then
     * clears it once both panels have used it.
     */
    private String chartValue = "";
    /**
     * Size chart of the current product, or null while its request is pending, if it failed, or
     * after buildViews moved on to another product; selectOption reads it only when a group named
     * Size is chosen.
     */
    private SizeChart sizeChart;
    /**
     * Set when Buy Now starts a cart add and kept true until a successful add reads it. At that
     * point it opens the cart and is reset, so a later plain bag add just shows a toast.
     */
    private boolean cartRedirect = false;
    /**
     * Whether the page zoom animation runs on page change; copied from the details response.
     */
    private boolean showAnimation;
    /**
     * The intent behind the product now on screen; onNewIntent pushes it onto intents before
     * replacing it.
     */
    private Intent intentToStack;
    /**
     * Pager position of the image that belongs to the last selected combination.
     */
    private int currentImgIndex;
    /**
     * Page indicator views, one per pager page. They stay null until a product with more than one
     * image is rendered, which is why the page listener checks for null.
     */
    private TextView[] dots;
    private int dotsCount;
    /**
     * Id of the option preselected for a group with exactly one option, or 0.
     * buildAndBindAttributesLayout pairs it with each button's option to look up stock.
     */
    private int singleAttributeId;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_product_details;
    }

    /**
     * Fills the horizontal accessories strip. The adapter receives the list even when it is empty,
     * so items from a previously shown product are replaced, and the whole section is hidden in
     * that case.
     */
    private void addAccessoriesRecyclerView(List<Product> accessories) {
        RecyclerView accessoriesRecyclerView = (RecyclerView) findViewById(R.id.accessoriesRecyclerView);
        // improve performance
        accessoriesRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false);

        accessoriesRecyclerView.setLayoutManager(linearLayoutManager);

        RecentlyViewedProductsAdapter adapter = new RecentlyViewedProductsAdapter();
        adapter.setItems(accessories);
        accessoriesRecyclerView.setAdapter(adapter);

        if (accessories.isEmpty()) {
            findViewById(R.id.accessoriesLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.accessoriesLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the reviews section from one page of reviews. All three containers are emptied
     * first, so a second call for another product leaves no stale rows or stars.
     */
    private void addProductReviews(ProductReviews productReviews) {
        LinearLayout rl = (LinearLayout) findViewById(R.id.reviewsLayout);
        // The section is hidden while it is rebuilt and shown again at the end in both branches.
        rl.setVisibility(View.GONE);

        TextView reviewsLayoutTitle = (TextView) rl.findViewById(R.id.reviewsLayoutTitle);
        LinearLayout reviewsRatingLayout = (LinearLayout) rl.findViewById(R.id.reviewsRatingLayout);
        LinearLayout reviewsRatingLayoutMain = (LinearLayout) findViewById(R.id.reviewsRatingLayoutMain);

        // clean the container
        reviewsRatingLayout.removeAllViews();
        reviewsRatingLayoutMain.removeAllViews();

        View seeAllReviews = findViewById(R.id.seeAllReviewsButton);

        TextView writeReviewButton = (TextView) findViewById(R.id.writeReviewButtonText);

        LinearLayout reviewsContent = (LinearLayout) findViewById(R.id.reviewsContent);
        reviewsContent.removeAllViews();

        // With no reviews, the rating rows and the see-all button are hidden, and the write button
        // invites the first review.
        if (productReviews.getReviews().isEmpty()) {
            seeAllReviews.setVisibility(View.GONE);
            reviewsRatingLayout.setVisibility(View.GONE);
            reviewsRatingLayoutMain.setVisibility(View.GONE);

            reviewsLayoutTitle.setText("Customer Reviews");

            writeReviewButton.setText("Be the first to write a review");
        } else {
            reviewsLayoutTitle.setText(productReviews.getCount() + " Customer Reviews");
            writeReviewButton.setText("Write a review");

            // One inflated row per review, each holding the author, the text and its own five-star
            // row.
            for (ProductReview pr : productReviews.getReviews()) {
                LinearLayout productReviewLayout = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.row_product_review, null);

                TextView reviewAuthorTextView = (TextView) productReviewLayout.findViewById(R.id.reviewAuthor);
                reviewAuthorTextView.setText(pr.getAuthor());

                TextView reviewTextView = (TextView) productReviewLayout.findViewById(R.id.reviewText);
                // The title is put in bold before the body, and both go through Html.fromHtml, so
                // any markup in them is rendered rather than shown as text.
                reviewTextView.setText(Html.fromHtml("<b>" + pr.getTitle() + "</b> " + pr.getReview()));

                LinearLayout reviewRatingLayout = (LinearLayout) productReviewLayout
                        .findViewById(R.id.reviewRatingLayout);

                reviewRatingLayout.removeAllViews();

                // Any fractional part gives one half star, and the rest up to five are empty. A
                // rating of 3.5 gives 3 full, 1 half and 1 empty; 3.2 also gives 3, 1, 1; 4.0
                // gives 4, 0, 1.
                int fullStars = (int) pr.getRating();
                int halfStars = (pr.getRating() - Math.floor(fullStars) > 0) ? 1 : 0;
                int emptyStars = 5 - (fullStars + halfStars);

                for (int j = 0; j < fullStars; j++) {
                    ImageView imageView = new ImageView(this);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                    reviewRatingLayout.addView(imageView);
                }
                for (int j = 0; j < halfStars; j++) {
                    ImageView imageView = new ImageView(this);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half));
                    reviewRatingLayout.addView(imageView);
                }
                for (int j = 0; j < emptyStars; j++) {
                    ImageView imageView = new ImageView(this);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                    reviewRatingLayout.addView(imageView);
                }

                reviewsContent.addView(productReviewLayout);
            }

            seeAllReviews.setVisibility(View.VISIBLE);

            // Same star arithmetic for the overall rating, drawn twice: once into the section's
            // rating row and once into the main rating row elsewhere on the page. Each view needs
            // its own ImageView because a view can have only one parent.
            int fullStars = (int) productReviews.getOverallRating();
            int halfStars = (productReviews.getOverallRating() - Math.floor(fullStars) > 0) ? 1 : 0;
            int emptyStars = 5 - (fullStars + halfStars);

            for (int j = 0; j < fullStars; j++) {
                ImageView imageView = new ImageView(this);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                reviewsRatingLayout.addView(imageView);

                imageView = new ImageView(this);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                reviewsRatingLayoutMain.addView(imageView);
            }
            for (int j = 0; j < halfStars; j++) {
                ImageView imageView = new ImageView(this);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half));
                reviewsRatingLayout.addView(imageView);

                imageView = new ImageView(this);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half));
                reviewsRatingLayoutMain.addView(imageView);
            }
            for (int j = 0; j < emptyStars; j++) {
                ImageView imageView = new ImageView(this);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                reviewsRatingLayout.addView(imageView);

                imageView = new ImageView(this);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                reviewsRatingLayoutMain.addView(imageView);
            }
            // Label after the section's stars, for example 4.5 gives "4.5 out of 5 stars"; the
            // main row gets no label.
            TextView tv = new TextView(this);
            tv.setText(productReviews.getOverallRating() + " out of 5 stars");
            tv.setTextColor(getResources().getColor(R.color.textColorPrimary));
            tv.setPadding(16, 2, 0, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reviewsRatingLayout.addView(tv);
            reviewsRatingLayout.setVisibility(View.VISIBLE);
            reviewsRatingLayoutMain.setVisibility(View.VISIBLE);
        }
        rl.setVisibility(View.VISIBLE);

    }

    /**
     * Fills the recently viewed strip from the list kept by HttpService, hiding the section when
     * that list is empty. buildViews records the current product with addToRecentlyViewedProducts
     * before calling this.
     */
    private void addRecentlyViewedProductsRecyclerView() {
        RecyclerView recentlyViewedRecyclerView = (RecyclerView) findViewById(R.id.recentlyViewedRecyclerView);
        // improve performance
        recentlyViewedRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        recentlyViewedRecyclerView.setLayoutManager(linearLayoutManager);

        List<Product> products = HttpService.getInstance().getRecentlyViewedProducts();

        RecentlyViewedProductsAdapter adapter = new RecentlyViewedProductsAdapter();
        adapter.setItems(products);
        recentlyViewedRecyclerView.setAdapter(adapter);

        if (products.isEmpty()) {
            findViewById(R.id.recentlyViewedLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recentlyViewedLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern as the other strips, but the adapter is given productId, and the section is
     * hidden for an empty list.
     */
    private void addSimilarColorProductsRecyclerView(List<Product> similarColorProducts) {
        RecyclerView similarColorProductsRecyclerView = (RecyclerView) findViewById(R.id.similarColorProductsRecyclerView);
        // improve performance
        similarColorProductsRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        similarColorProductsRecyclerView.setLayoutManager(linearLayoutManager);

        SimilarColorProductsAdapter adapter = new SimilarColorProductsAdapter(productId);
        adapter.setItems(similarColorProducts);
        similarColorProductsRecyclerView.setAdapter(adapter);

        if (similarColorProducts.isEmpty()) {
            findViewById(R.id.similarColorLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.similarColorLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the similar products strip with the same adapter type as recently viewed, hiding the
     * section for an empty list.
     */
    private void addSimilarProductsRecyclerView(List<Product> similarProducts) {
        RecyclerView similarProductsRecyclerView = (RecyclerView) findViewById(R.id.similarProductsRecyclerView);
        // improve performance
        similarProductsRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        similarProductsRecyclerView.setLayoutManager(linearLayoutManager);

        RecentlyViewedProductsAdapter adapter = new RecentlyViewedProductsAdapter();
        adapter.setItems(similarProducts);
        similarProductsRecyclerView.setAdapter(adapter);

        if (similarProducts.isEmpty()) {
            findViewById(R.id.similarLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.similarLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one attribute panel inside the given inflated info layout from product's groups and
     * their selection and enabled maps. buildAttributesLayout calls it twice, once per panel, so
     * both panels show the same state.
     */
    private void buildAndBindAttributesLayout(LinearLayout productAttributesInfo) {
        LinearLayout productAttributesLayout = (LinearLayout) productAttributesInfo
                .findViewById(R.id.productAttributesLayout);
        productAttributesLayout.removeAllViews();

        // A product without groups has no options, so the whole panel is hidden.
        if (product.getGroups().isEmpty()) {
            productAttributesInfo.setVisibility(View.GONE);
            productAttributesLayout.setVisibility(View.GONE);
        } else {
            productAttributesInfo.setVisibility(View.VISIBLE);
            productAttributesLayout.setVisibility(View.VISIBLE);
        }

        View sizeChartLink = productAttributesInfo.findViewById(R.id.sizeChartLink);

        // The size chart link opens SizeChartActivity, passing the product id after a fragment
        // mark in the chart URL.
        if (product.isSizeChart()) {
            sizeChartLink.setVisibility(View.VISIBLE);

            sizeChartLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getApplicationContext(), SizeChartActivity.class);
                    intent.putExtra("TITLE", "");
                    intent.putExtra("CHILD", true);
                    intent.putExtra("URL",
                            "https://assets.store.example/extras/SizeChart.html#" + product.getId());
                    startActivity(intent);
                }
            });
        } else {
            sizeChartLink.setVisibility(View.GONE);
        }

        // Size details stay hidden unless selectOption has just filled chartValue.
        productAttributesInfo.findViewById(R.id.sizeDetails).setVisibility(View.GONE);

        if (chartValue.length() > 0) {
            // drop the trailing ", " separator
            String sizeDetailsText = chartValue.substring(0, chartValue.length() - 2);
            TextView sizeDetails = (TextView) productAttributesInfo.findViewById(R.id.sizeDetails);
            sizeDetails.setText(sizeDetailsText);
            sizeDetails.setVisibility(View.VISIBLE);
        }

        // One block per group: a heading, then one button per option in the group's attribute
        // order.
        for (final Entry<Integer, ProductGroup> group : product.getGroups().entrySet()) {
            LinearLayout attributeBlock = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.product_detail_attribute_layout, null);

            TextView attributeName = (TextView) attributeBlock.findViewById(R.id.attributeName);

            attributeName.setText(group.getValue().getName().toUpperCase());

            LinearLayout attributeList = (LinearLayout) attributeBlock.findViewById(R.id.attributeList);
            // Gives each group's option list a distinct id derived from the group key; group 3
            // gets 3000.
            attributeList.setId(group.getKey() * 1000);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 20, 0, 0);

            TextView selectedColorAttributeName = (TextView) attributeBlock
                    .findViewById(R.id.selectedColorAttributeName);
            TextView singleAttributeValue = (TextView) productAttributesInfo.findViewById(R.id.singleAttributeValue);

            final List<ProductAttribute> attributesForTheGroup = group.getValue().getAttributes();
            // A color group with one option shows no picker and only prints "Color: value" in the
            // single value line. A color group with several options shows the selected color name
            // line instead.
            if (attributesForTheGroup.size() == 1 && "color".equals(group.getValue().getType())) {
                attributeBlock.setVisibility(View.GONE);
                singleAttributeValue
                        .setText(Html.fromHtml("<b>Color: </b>" + attributesForTheGroup.get(0).getValue()));
                singleAttributeValue.setVisibility(View.VISIBLE);
            } else if (attributesForTheGroup.size() > 1 && "color".equals(group.getValue().getType())) {
                selectedColorAttributeName.setVisibility(View.VISIBLE);
            } else {
                selectedColorAttributeName.setVisibility(View.GONE);
            }

            for (final ProductAttribute productAttribute : attributesForTheGroup) {
                Log.d(getTagName(), "attribute name: " + productAttribute.getValue());

                LinearLayout.LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                optionLayoutParams.setMargins(0, 0, 20, 20);

                // Color options become image buttons, and every other type becomes a text button
                // with a stock hint.
                if ("color".equals(group.getValue().getType())) {
                    final ImageButton colorattributeImageButton = (ImageButton) getLayoutInflater()
                            .inflate(R.layout.product_detail_attribute_imagebutton, null);

                    // The button id is the option id, so views built for different options of one
                    // panel don't share an id.
                    colorattributeImageButton.setId(productAttribute.getId());

                    // With a known color value the swatch is drawn as a shape; otherwise the
                    // option's swatch image is loaded from the static store.
                    ProductColor productColor = product.getColors().get(productAttribute.getId());

                    if (productColor == null) {
                        // no color value known: load the swatch image and draw a border around it
                        RequestBuilder<Bitmap> customTarget = com.bumptech.glide.Glide.with(this).asBitmap()
                                .load(BuildConfig.STATIC_STORE_URL + "/img/co/" + productAttribute.getId() + ".jpg.webp");

                        // The loaded swatch is drawn onto a canvas 6 px larger in each direction
                        // at offset 3, which leaves a 3 px frame. A 60×40 swatch becomes 66×46.
                        customTarget.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource,
                                                        @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                Bitmap b = Bitmap.createBitmap(resource.getWidth() + 6, resource.getHeight() + 6, resource.getConfig());
                                Canvas canvas = new Canvas(b);

                                // A selected option gets a black frame and sets the color label to
                                // Multicolor, since an image swatch has no single color name.
                                if (group.getValue().getSelection().get(productAttribute.getId())) {
                                    canvas.drawColor(Color.BLACK);

                                    selectedColorAttributeName.setText(Html.fromHtml("<b>Color: </b>Multicolor"));
                                } else
                                    canvas.drawColor(androidx.core.content.ContextCompat.getColor(ProductDetailsActivity.this,
                                            R.color.product_option_border_color));

                                canvas.drawBitmap(resource, 3, 3, null);

                                // Unavailable options get the not-available image stretched over
                                // the whole framed bitmap.
                                if (!group.getValue().getEnabled().get(productAttribute.getId())) {
                                    Bitmap notAvailableBitmap = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.notavailable_icon);
                                    canvas.drawBitmap(Bitmap.createScaledBitmap(notAvailableBitmap, b.getWidth(),
                                            b.getHeight(), false), 0, 0, null);
                                }

                                colorattributeImageButton.setImageBitmap(b);
                            }
                        });

                        colorattributeImageButton.setScaleType(ScaleType.FIT_XY);
                    } else {
                        // A known color is filled from its value with a 2 px stroke: black when
                        // selected, the border color otherwise.
                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Color.parseColor(productColor.getValue()));

                        if (group.getValue().getSelection().get(productAttribute.getId())) {
                            shape.setStroke(2, Color.BLACK);

                            // The selected option's name goes into the color label.
                            selectedColorAttributeName
                                    .setText(Html.fromHtml("<b>Color: </b>" + productAttribute.getValue()));
                        } else
                            shape.setStroke(2, androidx.core.content.ContextCompat.getColor(this, R.color.product_option_border_color));

                        colorattributeImageButton.setBackgroundDrawable(shape);

                        // An unavailable color keeps its fill, and the not-available image is
                        // drawn on top of it.
                        if (!group.getValue().getEnabled().get(productAttribute.getId())) {
                            colorattributeImageButton.setImageResource(R.drawable.notavailable_icon);
                            colorattributeImageButton.setScaleType(ScaleType.FIT_XY);
                        }
                    }

                    // Color buttons are 35 dp high and 50 dp wide, converted to pixels; at density
                    // 3.0 that is 105 by 150 px.
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                            getResources().getDisplayMetrics());

                    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                            getResources().getDisplayMetrics());

                    optionLayoutParams.height = height;
                    optionLayoutParams.width = width;

                    colorattributeImageButton.setLayoutParams(optionLayoutParams);

                    // A tap goes through selectOption, which ignores options marked unavailable
                    // and rebuilds both panels.
                    colorattributeImageButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOption(group.getValue(), group.getKey(), productAttribute.getId());
                        }
                    });

                    attributeList.addView(colorattributeImageButton);
                } else {
                    // Non-color options use a text button inside an item layout that also holds
                    // the "left" hint.
                    LinearLayout attributeItem = (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.product_detail_attribute_button, null);

                    Button attributeButton = (Button) attributeItem.findViewById(R.id.attributeBtn);
                    TextView leftQty = (TextView) attributeItem.findViewById(R.id.leftQty);

                    attributeButton.setId(productAttribute.getId());
                    attributeButton.setText(productAttribute.getValue());

                    attributeItem.setLayoutParams(optionLayoutParams);

                    // The unavailable background is set first and the selected border second, so
                    // an option that is both shows the selected border.
                    if (!group.getValue().getEnabled().get(productAttribute.getId())) {
                        attributeButton.setBackgroundResource(R.drawable.notavailable_icon);
                    }

                    if (group.getValue().getSelection().get(productAttribute.getId())) {
                        attributeButton.setBackgroundResource(R.drawable.border_black);
                    }

                    // Stock is this option's own combination, paired with singleAttributeId (the
                    // attribute preselected when another group has only one option).
                    ProductCombination pc = getCombination(productAttribute.getId(), singleAttributeId);

                    // The hint shows only for an available option whose combination exists with
                    // fewer than 3 in stock; a quantity of 2 shows "2 left".
                    if (group.getValue().getEnabled().get(productAttribute.getId())
                            && pc != null && pc.getQuantity() < 3) {
                        leftQty.setText(pc.getQuantity() + " left");
                        leftQty.setVisibility(View.VISIBLE);
                    } else
                        leftQty.setVisibility(View.GONE);

                    attributeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOption(group.getValue(), group.getKey(), productAttribute.getId());
                        }
                    });

                    attributeList.addView(attributeItem);
                }
            }

            // The finished group block is added even when it was hidden for a single color option.
            productAttributesLayout.addView(attributeBlock);
        }
    }

    /**
     * Builds two identical attribute panels from the current state and puts one in each container.
     * chartValue is cleared only after both builds, so both show the same size details, and a
     * rebuild without a new size pick shows none.
     */
    private void buildAttributesLayout() {
        LinearLayout productAttributesInfo1 = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.layout_product_attributes_info, null);

        buildAndBindAttributesLayout(productAttributesInfo1);

        productAttributesLayout1 = productAttributesInfo1.findViewById(R.id.productAttributesLayout);

        FrameLayout productAttributesLayoutContainer1 = (FrameLayout) findViewById(R.id.productAttributesContainer1);
        productAttributesLayoutContainer1.removeAllViews();
        productAttributesLayoutContainer1.addView(productAttributesInfo1);

        LinearLayout productAttributesInfo2 = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.layout_product_attributes_info, null);

        buildAndBindAttributesLayout(productAttributesInfo2);

        productAttributesLayout2 = productAttributesInfo2.findViewById(R.id.productAttributesLayout);

        FrameLayout productAttributesLayoutContainer2 = (FrameLayout) findViewById(R.id.productAttributesContainer2);
        productAttributesLayoutContainer2.removeAllViews();
        productAttributesLayoutContainer2.addView(productAttributesInfo2);

        chartValue = "";
    }

    /**
     * Fills the quantity spinner with 1..max. Before product exists the list is just 1. Otherwise
     * the max is the product stock capped at 10, then the selected combination's stock capped at
     * 10, and 10 when out-of-stock orders are allowed; a negative max becomes 1. Stock 25 gives
     * 1..10, a combination with 2 gives 1..2.
     */
    private void buildQuantityDropDown() {
        Integer[] items = new Integer[]{1};

        if (product != null) {
            int maxQty = Math.min(product.getQuantity(), 10);

            if (selectedCombination != null) {
                maxQty = Math.min(selectedCombination.getQuantity(), 10);
            }

            if (product.getAllowOosp() == 1) {
                maxQty = 10;
            }

            if (maxQty < 0) {
                maxQty = 1;
            }

            items = new Integer[maxQty];
            for (int i = 0; i < items.length; i++) {
                items[i] = i + 1;
            }
        }

        AppCompatSpinner quantityDropDown = (AppCompatSpinner) findViewById(R.id.quantityDropDown);
        final ArrayAdapter<Integer> itemsAdapter = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_spinner_item, items);
        quantityDropDown.setAdapter(itemsAdapter);

        // The drop-down row layout is set after the adapter is attached; it still applies because
        // the spinner reads it when it opens.
        itemsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    /**
     * Resets and renders the whole screen for one intent, first from its extras and then from the
     * product details response. onCreate, onNewIntent and onBackPressed all call it, so every
     * listener and view state it sets has to work when it runs again on the same views.
     */
    private void buildViews(Intent intent) {
        // Without a PRODUCT_ID extra, the id defaults to 1. A VIEW intent's id_product query
        // parameter replaces it; one that is missing or not numeric only logs the exception.
        productId = intent.getIntExtra("PRODUCT_ID", 1);

        // reset
        selectedCombination = null;

        // A deep link carries the product id as a query parameter; a valid number replaces the
        // extra.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            Log.d(getTagName(), "INTENT ACTION VIEW " + uri);

            try {
                productId = Integer.parseInt(uri.getQueryParameter("id_product"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        productName = intent.getStringExtra("PRODUCT_NAME");
        // -1 marks a missing price extra and leaves the price text empty until the response
        // arrives.
        int price = intent.getIntExtra("PRODUCT_PRICE", -1);

        Log.d(getTagName(), "productId: " + productId);

        searchQuery = intent.getStringExtra("SEARCH_QUERY");
        wishListProduct = intent.getBooleanExtra("WISHLIST_PRODUCT", false);

        String linkRewrite = intent.getStringExtra("LINK_REWRITE");

        final String productImageUrl = intent.getStringExtra("PRODUCT_IMAGE_URL");
        int productImagePosition = intent.getIntExtra("PRODUCTIMAGE_POSITION", 0);
        @SuppressWarnings("unchecked")
        final List<Image> productImages = (List<Image>) intent.getSerializableExtra("PRODUCT_IMAGES");

        final ImageView placeHolderImageView = (ImageView) findViewById(R.id.placeHolderImageView);

        // The placeholder shows the tapped image from the previous screen while the pager loads;
        // with neither a URL nor an image list there is nothing to show, so it is hidden.
        if (productImageUrl == null && (productImages == null || productImages.isEmpty())) {
            placeHolderImageView.setVisibility(View.GONE);
        } else {
            final RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int screenWidth = getScreenWidth();

            imageLayoutParams.width = screenWidth;
            // The placeholder is screen-wide with a 4:3 height. A 1080 px wide screen gives 1080 ×
            // 1.3333 = 1439.96, truncated to 1439.
            imageLayoutParams.height = (int) (float) (screenWidth * 1.3333);

            placeHolderImageView.setLayoutParams(imageLayoutParams);

            // A direct image URL wins; otherwise the large image of the image list entry at the
            // tapped position is used.
            String imageUrl = (productImageUrl != null) ? productImageUrl
                    : GeneralUtils.getImageUrl(productImages.get(productImagePosition).getImageId(), "large_default",
                    linkRewrite);

            // Loaded without animation or transformation, skipping the memory cache and caching
            // only the source data on disk.
            com.bumptech.glide.Glide.with(this).load(imageUrl)
                    .dontAnimate()
                    .dontTransform()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(placeHolderImageView);

            placeHolderImageView.setVisibility(View.VISIBLE);
        }

        // The pager adapter starts with the intent's images, or one empty Image so the pager has a
        // page; the response later swaps in the real image list.
        final ProductImagePagerAdapter productImagePagerAdapter = new ProductImagePagerAdapter(productImageUrl, false);

        if (productImages != null && !productImages.isEmpty()) {
            productImagePagerAdapter.setItems(productImages);
        } else {
            final List<Image> blankImages = new ArrayList<>();
            blankImages.add(new Image());
            productImagePagerAdapter.setItems(blankImages);
        }

        productImagePagerAdapter.setLinkRewrite(linkRewrite);

        final TextView productNameTextView = (TextView) findViewById(R.id.productName);
        productNameTextView.setText(productName);

        final TextView productPriceTextView = (TextView) findViewById(R.id.productPrice);
        // The rupee sign is prefixed to the price.
        if (price == -1) {
            productPriceTextView.setText("");
        } else {
            productPriceTextView.setText("\u20B9" + String.valueOf(price));
        }

        final ViewPager viewPager = (ViewPager) findViewById(R.id.productDetailsViewPager);

        viewPager.setAdapter(productImagePagerAdapter);
        viewPager.setCurrentItem(productImagePosition);

        // Once an image loads while the pager is still on the tapped position, the placeholder is
        // hidden so the pager shows through.
        productImagePagerAdapter.setOnImageLoadListener(new ProductImagePagerAdapter.OnImageLoadListener() {
            @Override
            public void onImageLoaded() {
                if (productImagePosition == viewPager.getCurrentItem()) {
                    if (placeHolderImageView.getVisibility() == View.VISIBLE) {
                        placeHolderImageView.setVisibility(View.GONE);
                    }
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Finds the page view tagged with its position and replays the zoom animation on its
            // image; fillAfter keeps the final scale. If no view carries that tag, nothing
            // animates.
            @Override
            public void onPageSelected(int position) {
                View itemView = viewPager.findViewWithTag(position);
                if (itemView != null) {
                    View view = itemView.findViewById(R.id.productImageView);
                    if (view != null) {
                        if (showAnimation) {
                            Animation scaleAnim = AnimationUtils.loadAnimation(viewPager.getContext(),
                                    R.anim.product_scale_zoom);
                            scaleAnim.setFillAfter(true);
                            view.clearAnimation();
                            view.startAnimation(scaleAnim);
                        }
                    }
                }
            }
        });

        // The arrows stay hidden until the response shows that the product has more than one
        // image.
        final View leftBtn = findViewById(R.id.leftImageButton);
        final View rightBtn = findViewById(R.id.rightImageButton);
        leftBtn.setVisibility(View.GONE);
        rightBtn.setVisibility(View.GONE);

        // Runs once after layout. It gives the pager the same 4:3 height, saves that height for
        // the toolbar fade, and makes both 100 px arrow strips as tall as the pager, with the
        // right one aligned to the right edge.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                int width = viewPager.getWidth();

                imageLayoutParams.width = width;

                int height = (int) (float) (width * 1.3333);

                imageLayoutParams.height = height;

                viewPager.setLayoutParams(imageLayoutParams);

                mParallaxImageHeight = height;

                RelativeLayout.LayoutParams leftBtnLayoutParams = new RelativeLayout.LayoutParams(100,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout.LayoutParams rightBtnLayoutParams = new RelativeLayout.LayoutParams(100,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                leftBtnLayoutParams.height = height;
                rightBtnLayoutParams.height = height;

                rightBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                leftBtn.setLayoutParams(leftBtnLayoutParams);
                rightBtn.setLayoutParams(rightBtnLayoutParams);

                // The listener removes itself so the size is set once per buildViews call.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Recolors the page indicator: every dot gray, then the selected page's dot active.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // change the color of the corresponding page symbol according to selection

                if (dots != null) {
                    // set the existing dots to gray
                    for (int i = 0; i < dotsCount; i++) {
                        dots[i].setTextColor(getResources().getColor(R.color.gray_light));
                    }

                    // set the new dot to a different color to indicate properly
                    dots[page].setTextColor(getResources().getColor(R.color.pager_active));
                }

            }
        });

        final View buyNowBtnWrapper = findViewById(R.id.buyNowBtnWrapper);

        final View contentView = findViewById(R.id.contentView);

        // Strike price and discount stay hidden until the response shows a reduction.
        final TextView productPriceWithoutReduction = (TextView) findViewById(R.id.productPriceWithoutReduction);
        productPriceWithoutReduction.setVisibility(View.GONE);

        final TextView discPercent = (TextView) findViewById(R.id.discPercent);
        discPercent.setVisibility(View.GONE);

        final View productInfo = findViewById(R.id.productInfo);

        final LinearLayout featuresLayout = (LinearLayout) findViewById(R.id.featuresLayout);

        final View buyNowBtn = findViewById(R.id.buyNowBtn);
        // All buy and bag buttons start disabled, so nothing can be added before the stock check
        // in the response.
        buyNowBtn.setEnabled(false);

        final AppCompatButton buyNowButton = (AppCompatButton) findViewById(R.id.buyNowButton);
        buyNowButton.setEnabled(false);

        final AppCompatButton addToBagButton = (AppCompatButton) findViewById(R.id.addToBagButton);
        addToBagButton.setEnabled(false);

        // Scrolls to the top because this view may still hold the scroll position of a previously
        // shown product.
        productDetailScrollView = (ObservableScrollView) findViewById(R.id.productDetailScrollView);
        productDetailScrollView.smoothScrollTo(0, 0);
        productDetailScrollView.setScrollViewCallbacks(this);

        final WebView productDescWebView = (WebView) findViewById(R.id.descWebView);
        productDescWebView.getSettings().setJavaScriptEnabled(true);
        productDescWebView.setVisibility(View.GONE);

        // Requests the full product; everything below the guard fills the screen from it and
        // starts the dependent requests.
        HttpService.getInstance().getProductDetails(productId, new Callback<ProductDetailResponse>() {
            @Override
            public void success(ProductDetailResponse obj, Response response) {
                stopAllProgressBars();

                contentView.setVisibility(View.VISIBLE);

                // The response may belong to an earlier request if another product was opened
                // meanwhile; only the response whose id equals the current productId is kept and
                // rendered.
                if (obj.getProduct().getId() != productId)
                    return;

                // Only after the id check is product replaced, so a stale response leaves the
                // current state untouched.
                product = obj.getProduct();

                // Logs the view_item analytics event for the product or its combinations.
                trackProductImpressionAndAction(false);

                productName = product.getName();

                productNameTextView.setText(product.getName());
                productPriceTextView.setText("\u20B9" + product.getPrice());

                // The original price is struck through only when the product has a reduction.
                if (product.getReduction() > 0) {
                    productPriceWithoutReduction.setText("\u20B9" + product.getPriceWithoutReduction());
                    productPriceWithoutReduction.setPaintFlags(
                            productPriceWithoutReduction.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    productPriceWithoutReduction.setVisibility(View.VISIBLE);
                }

                // The discount label is set only when getDiscountStr gives a non-empty text.
                String discStr = getDiscountStr();
                if (!TextUtils.isEmpty(discStr)) {
                    discPercent.setText(discStr);
                    discPercent.setVisibility(View.VISIBLE);
                }

                Log.d(getTagName(), "getAllowOosp: " + product.getAllowOosp());
                Log.d(getTagName(), "getQuantity: " + product.getQuantity());

                // A product is out of stock when out-of-stock orders are not allowed and its
                // quantity is below 1. Buy Now then reads Out of Stock and stays disabled, and the
                // bag button and quantity row are hidden.
                if (product.getAllowOosp() != 1 && product.getQuantity() < 1) {
                    buyNowBtn.setEnabled(false);
                    buyNowButton.setEnabled(false);
                    buyNowButton.setText("Out of Stock");

                    addToBagButton.setEnabled(false);
                    addToBagButton.setVisibility(View.GONE);

                    findViewById(R.id.qtyLayout).setVisibility(View.GONE);
                } else {
                    buyNowBtn.setEnabled(true);
                    buyNowButton.setEnabled(true);
                    buyNowButton.setText("Buy Now");

                    addToBagButton.setEnabled(true);
                    addToBagButton.setVisibility(View.VISIBLE);

                    findViewById(R.id.qtyLayout).setVisibility(View.VISIBLE);
                }

                // The WhatsApp order button shows only when the WHATSAPP_CHAT setting parses to 1.
                String whatsapp_chat = HttpService.getInstance().getConfiguration("WHATSAPP_CHAT");

                if (!TextUtils.isEmpty(whatsapp_chat) && Integer.parseInt(whatsapp_chat) == 1) {
                    findViewById(R.id.whatsappOrderBtn).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.whatsappOrderBtn).setVisibility(View.GONE);
                }

                // A positive bestseller rank shows the bestseller badge.
                if (product.getBestsellerRank() > 0) {
                    findViewById(R.id.bestSeller).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.bestSeller).setVisibility(View.GONE);
                }

                final TextView leftQty = (TextView) findViewById(R.id.leftQty);

                // The page-level stock hint is for products without option groups that can be
                // ordered and have fewer than 3 left; quantity 2 shows "2 left". Products with
                // groups get their hints on the option buttons instead.
                if (product.getGroups().isEmpty()
                        && (product.getAllowOosp() == 1 || product.getQuantity() >= 1)
                        && product.getQuantity() < 3) {

                    leftQty.setText(product.getQuantity() + " left");
                    leftQty.setVisibility(View.VISIBLE);

                } else {
                    leftQty.setVisibility(View.GONE);
                }

                buildQuantityDropDown();

                List<ProductFeature> productFeatures = product.getFeatures();

                // The product code row comes first, then one row per feature; a Manufacturer
                // feature shows a link that opens its text in a dialog.
                if (!productFeatures.isEmpty()) {
                    productInfo.setVisibility(View.VISIBLE);

                    featuresLayout.removeAllViews();
                    featuresLayout.setVisibility(View.VISIBLE);
                    LinearLayout productFeature = (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.row_product_feature, null);

                    TextView featureNameTextView = (TextView) productFeature.findViewById(R.id.featureName);
                    featureNameTextView.setText("Product code");
                    TextView featureValueTextView = (TextView) productFeature.findViewById(R.id.featureValue);
                    featureValueTextView.setText(product.getId() + "");
                    featuresLayout.addView(productFeature);

                    for (final ProductFeature productFeature1 : productFeatures) {
                        productFeature = (LinearLayout) getLayoutInflater()
                                .inflate(R.layout.row_product_feature, null);

                        featureNameTextView = (TextView) productFeature.findViewById(R.id.featureName);
                        featureNameTextView.setText(productFeature1.getName());

                        featureValueTextView = (TextView) productFeature.findViewById(R.id.featureValue);
                        if ("Manufacturer".equals(productFeature1.getName())) {
                            featureValueTextView.setText("Show details");
                            featureValueTextView.setTextColor(getResources().getColor(R.color.button_blue1));
                            productFeature.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showManufacturerDetails(productFeature1.getValue());
                                }
                            });
                        } else {
                            featureValueTextView.setText(productFeature1.getValue());
                            featureValueTextView.setTextColor(getResources().getColor(R.color.featureValue));
                        }

                        featuresLayout.addView(productFeature);
                    }
                }

                // A trimmed copy holding name, id, slug, price and first image id is stored as
                // recently viewed before the strip below is filled.
                Product p1 = new Product();
                p1.setName(product.getName());
                p1.setId(product.getId());
                p1.setLinkRewrite(product.getLinkRewrite());
                p1.setPrice(product.getPrice());
                p1.setImageId(product.getImages().get(0).getImageId());

                HttpService.getInstance().addToRecentlyViewedProducts(p1);

                // The description HTML is shown in the web view, which is hidden when there is
                // none.
                if (product.getDescription() != null && !product.getDescription().isEmpty()) {
                    productDescWebView.loadData(product.getDescription(), "text/html", "UTF-8");
                    productDescWebView.setVisibility(View.VISIBLE);
                } else {
                    productDescWebView.setVisibility(View.GONE);
                }

                // Cleared before the size chart request so no measurements from a previously shown
                // product leak into the new layout, also while this product's chart is pending or
                // when it fails; a late chart of a product shown before is dropped.
                chartValue = "";
                sizeChart = null;

                final int sizeChartProductId = product.getId();
                // The chart is stored only while the same product is on screen; selectOption uses
                // it on the next size tap after it arrives.
                HttpService.getInstance().getSizeChart(sizeChartProductId, new Callback<SizeChart>() {

                    @Override
                    public void success(SizeChart obj, Response arg1) {
                        if (sizeChartProductId == productId)
                            sizeChart = obj;
                    }

                    @Override
                    public void failure(RetrofitError arg0) {
                    }
                });

                // Panels are built once, then any single-option group is preselected, which
                // rebuilds them through selectOption.
                buildAttributesLayout();
                selectAttributeIfRequired();

                // The pager switches to the product's real images, animation flag and slug, and
                // returns to the tapped position.
                productImagePagerAdapter.setItems(product.getImages());
                productImagePagerAdapter.setShowAnimation(obj.isShowAnimation());
                showAnimation = obj.isShowAnimation();
                productImagePagerAdapter.setLinkRewrite(product.getLinkRewrite());
                productImagePagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(productImagePosition);

                // Arrows and the page indicator only make sense with two or more images.
                if (product.getImages().isEmpty() || product.getImages().size() == 1) {
                    leftBtn.setVisibility(View.GONE);
                    rightBtn.setVisibility(View.GONE);
                } else {
                    leftBtn.setVisibility(View.VISIBLE);
                    rightBtn.setVisibility(View.VISIBLE);

                    leftBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Arrows wrap around; with 4 images, left on page 0 goes to page 3 and
                            // right on page 3 goes to page 0.
                            int current_item = viewPager.getCurrentItem();
                            if (current_item == 0) {
                                viewPager.setCurrentItem(product.getImages().size() - 1);
                            } else {
                                viewPager.setCurrentItem(current_item - 1);
                            }
                        }
                    });

                    rightBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            int current_item = viewPager.getCurrentItem();
                            if (current_item == product.getImages().size() - 1) {
                                viewPager.setCurrentItem(0);
                            } else {
                                viewPager.setCurrentItem(current_item + 1);
                            }
                        }
                    });

                    Log.d(getTagName(), "pagerAdapter.getCount(): " + productImagePagerAdapter.getCount());

                    // One dash per page, with the first active. The negative top margin pulls the
                    // indicator row up over the bottom of the pager.
                    if (productImagePagerAdapter.getCount() > 1) {
                        findViewById(R.id.productDetailsViewPagerIndicator).setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, -50, 0, 0);
                        findViewById(R.id.linearLayout2).setLayoutParams(layoutParams);
                        LinearLayout pagerCountDots = (LinearLayout) findViewById(
                                R.id.productDetailsViewPagerCountDots);
                        pagerCountDots.removeAllViews();
                        dotsCount = productImagePagerAdapter.getCount();
                        dots = new TextView[dotsCount];

                        for (int i = 0; i < dotsCount; i++) {
                            dots[i] = new TextView(getBaseContext());
                            dots[i].setText(Html.fromHtml("&#8211;"));
                            dots[i].setTextSize(30);
                            dots[i].setPadding(0, 0, 8, 0);
                            dots[i].setTextColor(getResources().getColor(R.color.gray_light));

                            pagerCountDots.addView(dots[i]);
                        }

                        dots[0].setTextColor(getResources().getColor(R.color.pager_active));
                    }
                }

                // Refreshes the delivery estimate for the saved pincode now that the product's
                // stock is known.
                checkAndSetPincodeDetails();

                ImageView returnableIcon = (ImageView) findViewById(R.id.returnableIcon);
                TextView returnableText = (TextView) findViewById(R.id.returnableText);

                // The returns line shows the configured number of return days for money-back
                // products and Not Returnable otherwise.
                if (product.isMoneyBack()) {
                    returnableIcon.setImageResource(R.drawable.returnable);
                    returnableText.setText(HttpService.getInstance()
                            .getConfiguration("PS_ORDER_RETURN_NB_DAYS") + " Days Returns");
                    returnableText.setTextColor(getResources().getColor(R.color.textColorPrimary));
                } else {
                    returnableIcon.setImageResource(R.drawable.notreturnable);
                    returnableText.setText("Not Returnable");
                    returnableText.setTextColor(getResources().getColor(R.color.gray_light));
                }

                addRecentlyViewedProductsRecyclerView();

                // Cross-sell strips and the first page of reviews load independently; a failed
                // request leaves its section as it was.
                HttpService.getInstance().getSimilarColorProducts(productId,
                        new Callback<ProductCrossSellDetails>() {
                            @Override
                            public void success(ProductCrossSellDetails crossSellDetails,
                                                Response httpResponse) {
                                addSimilarColorProductsRecyclerView(
                                        crossSellDetails.getSimilarColorProducts());
                            }

                            @Override
                            public void failure(RetrofitError arg0) {

                            }
                        });

                HttpService.getInstance().getSimilarProducts(productId,
                        new Callback<ProductCrossSellDetails>() {
                            @Override
                            public void success(ProductCrossSellDetails crossSellDetails,
                                                Response httpResponse) {
                                addSimilarProductsRecyclerView(crossSellDetails.getSimilarProducts());
                            }

                            @Override
                            public void failure(RetrofitError arg0) {

                            }
                        });

                HttpService.getInstance().getAccessories(productId, new Callback<ProductCrossSellDetails>() {
                    @Override
                    public void success(ProductCrossSellDetails crossSellDetails, Response httpResponse) {
                        addAccessoriesRecyclerView(crossSellDetails.getAccessories());
                    }

                    @Override
                    public void failure(RetrofitError arg0) {

                    }
                });

                HttpService.getInstance().getProductReviews(productId, 1,
                        new Callback<ProductReviews>() {
                            @Override
                            public void success(ProductReviews productReviews, Response httpResponse) {
                                addProductReviews(productReviews);
                            }

                            @Override
                            public void failure(RetrofitError arg0) {

                            }
                        });

                productDetailScrollView.smoothScrollTo(0, 0);

                // Facebook content view event with the product price in INR.
                Bundle firebaseParams = new Bundle();
                firebaseParams.putString("fb_content_type", "product");
                firebaseParams.putInt("fb_content_id", product.getId());
                firebaseParams.putString("fb_currency", "INR");
                AppEventsLogger logger = AppEventsLogger.newLogger(ProductDetailsActivity.this);
                logger.logEvent("fb_mobile_content_view", product.getPrice(), firebaseParams);

                findViewById(R.id.callToBuyButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callUs();
                    }
                });

                final TextView freeDeliveryText = (TextView) findViewById(R.id.freeDeliveryText);

                View freeShipTextWrapper = findViewById(R.id.freeShipTextWrapper);

                // Free shipping text appears only when a free shipping threshold is set and there
                // is no extra shipping cost. For a price of 499 and a threshold of 999 it reads
                // "FREE delivery above ₹999"; for a price of 1200 the threshold part is left out.
                if (product.getFreeShipPrice() > 0 && product.getAdditionalShippingCost() == 0) {
                    String priceTxt = "";

                    if (product.getFreeShipPrice() > product.getPrice()) {
                        priceTxt = "<span style='color:#000'>above \u20B9" + product.getFreeShipPrice() + "</span>";
                    }

                    freeDeliveryText
                            .setText(Html.fromHtml("<span style='color:#e65100'>FREE delivery</span> " + priceTxt));
                    freeDeliveryText.setVisibility(View.VISIBLE);

                    priceTxt = "";
                    if (product.getFreeShipPrice() > product.getPrice()) {
                        priceTxt = "above \u20B9" + product.getFreeShipPrice();
                    }

                    ((TextView) findViewById(R.id.freeShipText)).setText("Free shipping " + priceTxt);

                    freeShipTextWrapper.setVisibility(View.VISIBLE);
                } else {
                    freeDeliveryText.setVisibility(View.GONE);
                    freeShipTextWrapper.setVisibility(View.GONE);
                }

                final TextView moneyBackText = (TextView) findViewById(R.id.moneyBackText);
                final ImageView moneyBackImage = (ImageView) findViewById(R.id.moneyBackImage);

                // The money-back line and its icon follow the same flag as the returns line above.
                if (product.isMoneyBack()) {
                    moneyBackText.setText("100% Money back guarantee");
                    moneyBackText.setTextColor(getResources().getColor(android.R.color.black));

                    moneyBackImage.setImageResource(R.drawable.ic_redeem);
                } else {
                    moneyBackText.setText("This product is not returnable");
                    moneyBackText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

                    moneyBackImage.setImageResource(R.drawable.ic_not_returnable);
                }
            }

            // On failure the content stays hidden, and the base error handler deals with the
            // error.
            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }

    /**
     * Shows the delivery estimate for the pincode saved in preferences. A valid pincode triggers a
     * server lookup; otherwise a default window of two to four days from today is shown with a
     * prompt to pick a location.
     */
    private void checkAndSetPincodeDetails() {
        String pincode = HttpService.getInstance().getSharedPreferences().getString("PREFERENCE_PINCODE", "");

        final TextView deliverByText = (TextView) findViewById(R.id.deliverByText);
        final TextView deliverWithinText = (TextView) findViewById(R.id.deliverWithinText);
        final TextView deliverToText = (TextView) findViewById(R.id.deliverToText);

        // A valid pincode has exactly six digits and is not all zeros.
        if (!TextUtils.isEmpty(pincode) && pincode.length() == 6 && pincode.matches("[0-9]{6}")
                && Integer.parseInt(pincode) != 0) {

            startSmoothProgressBar();

            // The second argument is true while product is unknown or has stock above 0.
            HttpService.getInstance().getExpectedDeliveryDateByPincode(pincode,
                    product == null || product.getQuantity() > 0,
                    new Callback<ExpectedDeliveryDateResponse>() {

                        @Override
                        public void success(ExpectedDeliveryDateResponse obj, Response response) {
                            stopAllProgressBars();

                            deliverByText
                                    .setText(Html.fromHtml("<b>Delivery by: </b>" + obj.getExpectedDeliveryDate()));
                            // The cutoff countdown is appended, for example "If you order within 5
                            // hrs 45 mins".
                            deliverWithinText.setText("If you order within " + getRemainingTimeStr());
                            deliverWithinText.setVisibility(View.VISIBLE);

                            String city = "";
                            if (obj.getDetails() != null && !TextUtils.isEmpty(obj.getDetails().getCity())) {
                                city = obj.getDetails().getCity();
                            }

                            // The city is shown only when the response has details with a
                            // non-empty city.
                            deliverToText.setText("Deliver to " + city + " " + pincode);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            stopAllProgressBars();
                            handleRetrofitError(error);
                        }
                    });
        } else {
            deliverByText.setText(Html.fromHtml("<b>Delivery by: </b>" + getDefaultDeliveryDateString()));
            deliverWithinText.setVisibility(View.GONE);
            deliverToText.setText("Select a location to check delivery date");
        }
    }

    /**
     * Adds the current choice to the cart, from Buy Now or the bag button. If any group lacks a
     * selection, it prompts for that group and returns. Otherwise it sends the selected
     * combination, or combination 0 for products without groups. When groups are all selected but
     * no combination is set, no request is made.
     */
    public void addProductToCart(View view) {
        if (product == null)
            return;

        // The OR keeps an earlier Buy Now request pending until a successful add resets it.
        cartRedirect = (view.getId() == R.id.buyNowButton) || cartRedirect;

        // Stops at the first group that has no selected option. It opens the attribute sheet with
        // that group's name and shakes both option layouts. No cart request is made then.
        for (final Entry<Integer, ProductGroup> group : product.getGroups().entrySet()) {
            boolean showDialog = true;

            // A group counts as chosen if any of its options is marked selected.
            for (final ProductAttribute productAttribute : getAllAttributesOfGroup(group.getKey())) {
                if (group.getValue().getSelection().get(productAttribute.getId())) {
                    showDialog = false;
                }
            }

            if (showDialog) {
                TextView productAttributesSheetTitle = (TextView) findViewById(R.id.productAttributesSheetTitle);
                productAttributesSheetTitle.setText("Select " + group.getValue().getName().toLowerCase());

                // The sheet title names the missing group in lower case, for example "Select
                // size".
                showProductAttributesSheet();

                // shake the attribute options to draw attention to the missing selection
                if (productAttributesLayout1 != null) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(productAttributesLayout1, "translationX", 0, 25, -25,
                            25, -25, 15, -15, 6, -6, 0).setDuration(1000);
                    animation.start();
                }

                if (productAttributesLayout2 != null) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(productAttributesLayout2, "translationX", 0, 25, -25,
                            25, -25, 15, -15, 6, -6, 0).setDuration(1000);
                    animation.start();
                }

                return;
            }
        }

        AppCompatSpinner quantityDropDown = (AppCompatSpinner) findViewById(R.id.quantityDropDown);

        if (selectedCombination != null) {
            hideProductAttributesSheet(null);
            RequestCartUpdate cartUpdateRequestObj = new RequestCartUpdate();
            cartUpdateRequestObj.setAdd(1);
            // Spinner items are 1..n, so position 0 means quantity 1.
            cartUpdateRequestObj.setQuantity(quantityDropDown.getSelectedItemPosition() + 1);

            cartUpdateRequestObj.setProductId(product.getId());
            cartUpdateRequestObj.setCombinationId(selectedCombination.getId());

            showProgressHUD(false);

            HttpService.getInstance().updateCart(cartUpdateRequestObj, addProductToCartCallback);
        } else if (selectedCombination == null && product.getGroups().isEmpty()) {
            hideProductAttributesSheet(null);
            RequestCartUpdate cartUpdateRequestObj = new RequestCartUpdate();
            cartUpdateRequestObj.setAdd(1);
            cartUpdateRequestObj.setQuantity(quantityDropDown.getSelectedItemPosition() + 1);

            cartUpdateRequestObj.setProductId(product.getId());
            cartUpdateRequestObj.setCombinationId(0);

            showProgressHUD(false);

            HttpService.getInstance().updateCart(cartUpdateRequestObj, addProductToCartCallback);
        }
    }

    /**
     * Adds productId to the wishlist for logged-in customers; guests get a toast and no request.
     */
    public void addProductToWishlist(View view) {
        if (!GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
            Toast.makeText(this, "Please login to add to wishlist", Toast.LENGTH_SHORT).show();
        } else {
            startSmoothProgressBar();
            HttpService.getInstance().addRemoveFromWishList(productId, 0, new Callback<GenericResponse>() {
                @Override
                public void success(GenericResponse arg0, Response arg1) {
                    stopAllProgressBars();
                    Toast.makeText(getApplicationContext(), "Product has been added to your wishlist",
                            Toast.LENGTH_SHORT).show();

                    // The analytics events need the price and name, so they are skipped while
                    // product is still null.
                    if (product != null) {
                        Bundle firebaseParams = new Bundle();
                        firebaseParams.putInt("fb_content_id", productId);
                        firebaseParams.putString("fb_content_type", "product");
                        firebaseParams.putString("fb_currency", "INR");

                        AppEventsLogger logger = AppEventsLogger.newLogger(ProductDetailsActivity.this);

                        logger.logEvent("fb_mobile_add_to_wishlist", product.getPrice(),
                                firebaseParams);

                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "" + product.getId());
                        bundle.putString("item_name", product.getName());
                        bundle.putString("item_category", product.getCategory());
                        bundle.putDouble("price", product.getPrice());
                        bundle.putString("currency", "INR");
                        getFirebaseAnalytics().logEvent("add_to_wishlist", bundle);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    stopAllProgressBars();
                }
            });
        }
    }

    /**
     * Validates the typed pincode the same way as checkAndSetPincodeDetails, saves it to shared
     * preferences, refreshes the estimate and closes the sheet; an invalid entry only shows a
     * toast.
     */
    public void checkPincode(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        EditText pincodeEditText = (EditText) findViewById(R.id.pincode);

        String pincode = pincodeEditText.getText().toString();

        if (!TextUtils.isEmpty(pincode) && pincode.length() == 6 && pincode.matches("[0-9]{6}")
                && Integer.parseInt(pincode) != 0) {
            SharedPreferences.Editor editor = HttpService.getInstance().getSharedPreferences().edit();
            editor.putString("PREFERENCE_PINCODE", pincode);
            editor.apply();

            checkAndSetPincodeDetails();
            hidePincodeSheet(view);
        } else {
            Toast.makeText(this, "Please enter valid pincode", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Writes the bitmap to a timestamped PNG in the app's external pictures folder and returns a
     * FileProvider content URI for it. The URI can be shared without storage permissions, and any
     * failure returns null.
     */
    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            // Use methods on Context to access package-specific directories on external storage.
            // This way, you don't need to request external read/write permission.
            File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            // The authority string has to match the FileProvider declared for the app, or
            // getUriForFile throws and the method returns null.
            bmpUri = FileProvider.getUriForFile(this, "com.cilory.app.fileprovider", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    @Override
    protected int getProductId() {
        return productId;
    }

    @Override
    protected String getSubject() {
        // Empty instead of null before any name is known.
        return productName == null ? "" : productName;
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getText() {
        // Share text is the subject, a newline, and the product page address built from the id and
        // slug with share tracking parameters; a missing slug becomes xyz.
        String linkRewrite = product != null && !TextUtils.isEmpty(product.getLinkRewrite())
                ? product.getLinkRewrite() : "xyz";

        return getSubject() + "\n" + "https://www.store.example" + "/" + getProductId() + "-" + linkRewrite
                + ".html?utm_source=PDP-APP&utm_medium=share";
    }

    /**
     * The three sheet hiders and showers share one overlay; hiding any sheet also hides the
     * overlay.
     */
    public void hidePincodeSheet(View view) {
        findViewById(R.id.overlay).setVisibility(View.GONE);
        findViewById(R.id.pincodeSheet).setVisibility(View.GONE);
    }

    public void hideProductAttributesSheet(View view) {
        findViewById(R.id.overlay).setVisibility(View.GONE);
        findViewById(R.id.productAttributesSheet).setVisibility(View.GONE);
    }

    public void hideSecureTransactionSheet(View view) {
        findViewById(R.id.overlay).setVisibility(View.GONE);
        findViewById(R.id.secureTransactionSheet).setVisibility(View.GONE);
    }

    public boolean isWishListProduct() {
        return wishListProduct;
    }

    /**
     * Closes the pincode sheet before opening phone login without a transition.
     */
    public void login(View view) {
        hidePincodeSheet(view);

        Intent intent = new Intent(this, PhoneLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Back first closes an open pincode or secure transaction sheet. Next it returns to the
     * previous product held in intents, and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.pincodeSheet).getVisibility() == View.VISIBLE) {
            hidePincodeSheet(null);
        } else if (findViewById(R.id.secureTransactionSheet).getVisibility() == View.VISIBLE) {
            hideSecureTransactionSheet(null);
        } else {
            if (intents.isEmpty()) {
                super.onBackPressed();
            } else {
                // The popped intent becomes the current one, so a later new intent pushes it back
                // onto the stack.
                final Intent currentIntent = intents.remove(intents.size() - 1);
                intentToStack = currentIntent;
                startSmoothProgressBar();

                buildViews(currentIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // creation.
        setupAsChild = true;
        super.onCreate(savedInstanceState);

        stopCircularProgressBar();

        setTitle("");

        ((TextView) findViewById(R.id.callToBuyButtonText))
                .setText("Call to buy \u2014 " + HttpService.getInstance().getConfiguration("PS_SHOP_PHONE"));

        final View checkDeliveryDateLayout = findViewById(R.id.checkDeliveryDateLayout);

        // Change reopens the pincode input and hides the last result and itself; a successful
        // check reverses this.
        final Button changePincodeBtn = (Button) findViewById(R.id.changePincodeBtn);
        changePincodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.checkDeliveryLayout).setVisibility(View.VISIBLE);
                checkDeliveryDateLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.deliveryDateText).setVisibility(View.GONE);
                changePincodeBtn.setVisibility(View.GONE);
                findViewById(R.id.deliveryPincode).requestFocus();
            }
        });

        final EditText deliveryPincode = (EditText) findViewById(R.id.deliveryPincode);

        // The heading toggles the delivery date input open and closed.
        findViewById(R.id.checkDeliveryDateHeading).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDeliveryDateLayout.getVisibility() == View.GONE) {
                    checkDeliveryDateLayout.setVisibility(View.VISIBLE);
                } else {
                    checkDeliveryDateLayout.setVisibility(View.GONE);
                }
            }
        });

        ((Button) findViewById(R.id.checkDeliveryDateBtn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inline checker validates like checkPincode but does not save the pincode; it
                // only shows the estimate and collapses the input.
                final String pincode = deliveryPincode.getText().toString();

                if (!TextUtils.isEmpty(pincode) && pincode.length() == 6 && pincode.matches("[0-9]{6}")
                        && Integer.parseInt(pincode) != 0) {
                    startSmoothProgressBar();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    HttpService.getInstance().getExpectedDeliveryDateByPincode(pincode,
                            product == null || product.getQuantity() > 0,
                            new Callback<ExpectedDeliveryDateResponse>() {
                                @Override
                                public void success(ExpectedDeliveryDateResponse obj, Response response) {
                                    stopAllProgressBars();

                                    TextView deliveryDateText = (TextView) findViewById(R.id.deliveryDateText);
                                    deliveryDateText.setText(Html.fromHtml("Estimated delivery to <b>" + pincode
                                            + "</b> is <b>" + obj.getExpectedDeliveryDate() + "</b>"));
                                    deliveryDateText.setVisibility(View.VISIBLE);

                                    changePincodeBtn.setVisibility(View.VISIBLE);
                                    findViewById(R.id.checkDeliveryLayout).setVisibility(View.GONE);
                                    checkDeliveryDateLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    stopAllProgressBars();
                                    handleRetrofitError(error);
                                }
                            });
                } else {
                    deliveryPincode.setError("Please enter valid pincode");
                    deliveryPincode.requestFocus();
                }
            }
        });

        final View chatWithUsButton = findViewById(R.id.chatWithUsButton);

        // The chat button shows only when its config value parses to 1.
        String zopimChatConfig = HttpService.getInstance().getConfiguration("ZOPIM_CHAT_CONFIG");

        if (!TextUtils.isEmpty(zopimChatConfig) && Integer.parseInt(zopimChatConfig) == 1) {
            chatWithUsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    chatWithUs();
                }
            });
            chatWithUsButton.setVisibility(View.VISIBLE);
        } else {
            chatWithUsButton.setVisibility(View.GONE);
        }

        // The launch intent becomes the first current intent; intents stays empty until another
        // product is opened.
        Intent intent = getIntent();
        buildViews(intent);
        intentToStack = intent;
    }

    /**
     * Opening another product while this activity is on top reuses it. The current intent is
     * stacked for Back, and the screen is rebuilt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // remember the currently shown product so back navigation can return to it
        intents.add(intentToStack);
        intentToStack = intent;

        startSmoothProgressBar();
        buildViews(intent);
    }

    /**
     * Shares the product text, plus the placeholder image when the product has images. Any
     * exception, including a product that is still null or a drawable that is not a
     * BitmapDrawable, only prints a stack trace.
     */
    public void openShare(View view) {
        try {
            String subject = getSubject();
            String text = getText();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            if (product.getImages() != null && !product.getImages().isEmpty()) {
                ImageView ivImage = (ImageView) findViewById(R.id.placeHolderImageView);

                Uri bmpUri = getLocalBitmapUri(((BitmapDrawable) ivImage.getDrawable()).getBitmap());
                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
            }

            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(share, "Share using"));

            // The share event is logged after the chooser is started, whichever app the user then
            // picks.
            Bundle bundle = new Bundle();
            bundle.putString("item_id", getProductId() + "");
            bundle.putString("content_type", "product");
            getFirebaseAnalytics().logEvent("share", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a WhatsApp chat to the configured phone, prefilled with the product page address and a
     * message. It does nothing unless the feature flag is 1 and product is loaded.
     */
    public void openWhatsapp(View view) {
        String whatsapp_chat = HttpService.getInstance().getConfiguration("WHATSAPP_CHAT");

        if (!TextUtils.isEmpty(whatsapp_chat) && Integer.parseInt(whatsapp_chat) == 1 && product != null) {
            try {
                String whatsappPhone = HttpService.getInstance().getConfiguration("WHATSAPP_PHONE");

                String text = "https://www.store.example/" + product.getCategory() + "/" + product
                        .getId() + "-" + product.getLinkRewrite() + ".html\r\nI am interested in this.";

                Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                whatsappIntent.setData(
                        Uri.parse("https://wa.me/" + whatsappPhone + "?text=" + URLEncoder.encode(text, "UTF-8")));
                startActivity(whatsappIntent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the pincode sheet from the address picker to manual entry and shows a back button.
     */
    public void showEnterPincodeView(View view) {
        findViewById(R.id.backBtn).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.pincodeSheetTitle)).setText("Enter a pincode");
        findViewById(R.id.addressesLayout).setVisibility(View.GONE);
        findViewById(R.id.loginBtn).setVisibility(View.GONE);
        findViewById(R.id.enterPincodeBtn).setVisibility(View.GONE);
        findViewById(R.id.enterPincodeLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Opens the pincode sheet in its address picker state. Logged-in customers get their saved
     * addresses loaded, and guests get a login button instead.
     */
    public void showPincodeSheet(View view) {
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        findViewById(R.id.pincodeSheet).setVisibility(View.VISIBLE);

        findViewById(R.id.backBtn).setVisibility(View.GONE);
        findViewById(R.id.enterPincodeBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.enterPincodeLayout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.pincodeSheetTitle)).setText("Choose your location");

        final LinearLayout addressesLayout = (LinearLayout) findViewById(R.id.addressesLayout);

        final View loginBtn = findViewById(R.id.loginBtn);

        if (GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
            loginBtn.setVisibility(View.GONE);

            HttpService.getInstance().getAllAddressesOfCustomer(0, new Callback<CustomerAddresses>() {
                @Override
                public void failure(RetrofitError arg0) {
                }

                @Override
                public void success(CustomerAddresses obj, Response arg1) {
                    // The list is cleared on each response, so reopening the sheet does not
                    // duplicate address cards.
                    addressesLayout.removeAllViews();

                    if (obj != null && obj.getAddresses() != null && !obj.getAddresses().isEmpty()) {
                        for (final Address address : obj.getAddresses()) {
                            LinearLayout productAddressLayout = (LinearLayout) LayoutInflater
                                    .from(addressesLayout.getContext())
                                    .inflate(R.layout.layout_address_product_details, null);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, 10, 16, 0);
                            // Each address card is fixed at 400 px wide.
                            layoutParams.width = 400;

                            productAddressLayout.setLayoutParams(layoutParams);

                            ((TextView) productAddressLayout.findViewById(R.id.addressName))
                                    .setText(address.getFullname());

                            TextView addressLine1 = (TextView) productAddressLayout.findViewById(R.id.addressLine);
                            String addressLine = address.getAddress1();

                            if (!TextUtils.isEmpty(address.getAddress2())) {
                                addressLine += ", " + address.getAddress2();
                            }

                            addressLine1.setText(addressLine);

                            String addressCityStatePincode = address.getCity() +
                                    ", " + address.getState() + " - " + address.getPostcode();

                            ((TextView) productAddressLayout.findViewById(R.id.addressState))
                                    .setText(addressCityStatePincode);

                            // Tapping an address saves its postcode as the pincode, refreshes the
                            // estimate and closes the sheet.
                            productAddressLayout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SharedPreferences.Editor editor = HttpService.getInstance()
                                            .getSharedPreferences().edit();
                                    editor.putString("PREFERENCE_PINCODE", address.getPostcode());
                                    editor.apply();

                                    checkAndSetPincodeDetails();
                                    hidePincodeSheet(view);
                                }
                            });

                            addressesLayout.addView(productAddressLayout);
                        }

                        addressesLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.noAddresses).setVisibility(View.GONE);
                    } else {
                        addressesLayout.setVisibility(View.GONE);
                        findViewById(R.id.noAddresses).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            loginBtn.setVisibility(View.VISIBLE);
            addressesLayout.setVisibility(View.GONE);
        }
    }

    public void showProductAttributesSheet() {
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        findViewById(R.id.productAttributesSheet).setVisibility(View.VISIBLE);
    }

    public void showSecureTransactionSheet(View view) {
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        findViewById(R.id.secureTransactionSheet).setVisibility(View.VISIBLE);
    }

    /**
     * Opens all reviews with the product's id, images and slug; product is read directly, so this
     * needs a loaded product.
     */
    public void viewAllReviews(View view) {
        Intent intent = new Intent(getApplicationContext(), ReviewsActivity.class);
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("PRODUCT_IMAGES", (Serializable) product.getImages());
        intent.putExtra("LINK_REWRITE", product.getLinkRewrite());

        startActivity(intent);
    }

    /**
     * Guests get a toast; logged-in customers open the review form with the product's id, images,
     * slug and name.
     */
    public void writeReview(View view) {
        if (!GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())) {
            Toast.makeText(this, "Please login to post a review", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), WriteReviewActivity.class);
            intent.putExtra("PRODUCT_ID", productId);
            intent.putExtra("PRODUCT_IMAGES", (Serializable) product.getImages());
            intent.putExtra("LINK_REWRITE", product.getLinkRewrite());
            intent.putExtra("PRODUCT_NAME", product.getName());

            startActivity(intent);
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(com.github.ksoichiro.android.observablescrollview.ScrollState scrollState) {

    }

    /**
     * Toolbar alpha grows from 0 to 1 as the page scrolls over the image, then stays at 1. With a
     * pager height of 1439 px, a scroll of 720 gives about 0.5.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        float flexibleRange = mParallaxImageHeight;

        float alpha = (float) scrollY / flexibleRange;

        alpha = Math.min(1, alpha);

        toolbar.setBackgroundColor(com.github.ksoichiro.android.observablescrollview.ScrollUtils.getColorWithAlpha(alpha, getResources().getColor(R.color.colorPrimary)));
    }

    /**
     * With action true it logs add-to-cart events for the current choice. With false it logs
     * view_item, with a single item for a product without combinations or an items array with one
     * entry per combination.
     */
    private void trackProductImpressionAndAction(boolean action) {
        if (action) {
            Bundle firebaseParams = new Bundle();
            firebaseParams.putInt("fb_content_id", productId);
            firebaseParams.putString("fb_content_type", "product");
            firebaseParams.putString("fb_currency", "INR");
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("fb_mobile_add_to_cart", product.getPrice(), firebaseParams);

            Bundle bundle = new Bundle();
            // Item ids follow CIL-productId-combinationId, with 0 when there is no combination,
            // for example CIL-123-0.
            bundle.putString("item_id", "CIL-" + product.getId() + "-" + (selectedCombination != null ? selectedCombination.getId() : 0));
            bundle.putString("item_name", product.getName());
            bundle.putString("item_category", product.getCategory());
            bundle.putDouble("price", selectedCombination != null ? selectedCombination.getProductPrice() : product.getPrice());
            bundle.putString("currency", "INR");
            getFirebaseAnalytics().logEvent("add_to_cart", bundle);
        } else {
            if (product.getCombinations().isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "CIL-" + product.getId() + "-0");
                bundle.putString("item_name", product.getName());
                bundle.putString("item_category", product.getCategory());
                bundle.putDouble("price", product.getPrice());
                bundle.putString("currency", "INR");
                getFirebaseAnalytics().logEvent("view_item", bundle);
            } else {
                Bundle bundle = new Bundle();
                // Each combination's map key is its id, and its own product price is used.
                Bundle[] bundles = new Bundle[product.getCombinations().size()];

                int i = 0;
                for (final Entry<Integer, ProductCombination> combination : product.getCombinations().entrySet()) {
                    Bundle itemBundle = new Bundle();
                    itemBundle.putString("item_id", "CIL-" + product.getId() + "-" + combination.getKey());
                    itemBundle.putString("item_name", product.getName());
                    itemBundle.putString("item_category", product.getCategory());
                    itemBundle.putDouble("price", combination.getValue().getProductPrice());
                    itemBundle.putString("currency", "INR");
                    bundles[i++] = itemBundle;
                }
                bundle.putParcelableArray("items", bundles);
                getFirebaseAnalytics().logEvent("view_item", bundle);
            }
        }
    }

    /**
     * Finds the combination for an option, alone or paired with another option. One-option
     * combinations match on attributeId alone; two-option combinations match the pair in either
     * order. Every combination is checked and the last match wins. The match gets its map key
     * written in as its id, which is where selectedCombination's id comes from.
     */
    private ProductCombination getCombination(int attributeId, int otherAttributeId) {
        ProductCombination result = null;

        for (final Entry<Integer, ProductCombination> combination : product.getCombinations().entrySet()) {
            if (combination.getValue().getAttributes().size() == 1) {
                if (combination.getValue().getAttributes().get(0) == attributeId) {
                    result = combination.getValue();
                    result.setId(combination.getKey());
                }
            }

            if (combination.getValue().getAttributes().size() == 2) {
                if ((combination.getValue().getAttributes().get(0) == attributeId
                        && combination.getValue().getAttributes().get(1) == otherAttributeId)
                        || (combination.getValue().getAttributes().get(1) == attributeId
                        && combination.getValue().getAttributes().get(0) == otherAttributeId)) {
                    result = combination.getValue();
                    result.setId(combination.getKey());
                }
            }
        }

        return result;
    }

    /**
     * Returns the group's own attribute list, not a copy, or a new empty list when the id is
     * unknown.
     */
    private List<ProductAttribute> getAllAttributesOfGroup(int groupId) {
        List<ProductAttribute> result = new ArrayList<ProductAttribute>();

        for (final Entry<Integer, ProductGroup> group : product.getGroups().entrySet()) {
            if (group.getKey() == groupId)
                return group.getValue().getAttributes();
        }

        return result;
    }

    /**
     * Default delivery window: two days and four days from today, formatted as month and day in
     * the device locale.
     */
    private String getDefaultDeliveryDateString() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);

        Date d1 = c.getTime();

        c.add(Calendar.DAY_OF_MONTH, 2);

        Date d2 = c.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.getDefault());

        return sdf.format(d1) + " - " + sdf.format(d2);
    }

    /**
     * Discount as a fraction of the original price, from the selected combination when its prices
     * differ and from the product otherwise. Original 1000 and price 750 give 0.25, shown as "(25%
     * OFF)"; no discount gives an empty text.
     */
    private String getDiscountStr() {
        float discPerc = 0;

        if (selectedCombination != null
                && selectedCombination.getProductPrice() != selectedCombination.getProductPriceWithoutReduction()) {
            discPerc = (float) (selectedCombination.getProductPriceWithoutReduction()
                    - selectedCombination.getProductPrice()) / selectedCombination.getProductPriceWithoutReduction();
        } else {
            if (product.getPrice() == product.getPriceWithoutReduction()) {
                discPerc = 0;
            } else {
                discPerc = (float) (product.getPriceWithoutReduction() - product.getPrice())
                        / product.getPriceWithoutReduction();
            }
        }

        if (discPerc > 0) {
            return "(" + Math.round(discPerc * 100) + "% OFF)";
        } else {
            return "";
        }
    }

    /**
     * Countdown text to the next order cutoff. Before 16:00 it counts to 16:00 today; from 16:00
     * on it counts to 23:59:59 plus 360 minutes. At 10:15 this gives "5 hrs 45 mins"; at 18:30 it
     * gives "11 hrs 29 mins".
     */
    private String getRemainingTimeStr() {
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();

        int hours = c.get(Calendar.HOUR_OF_DAY);

        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date sameDay4PM = c.getTime();

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        Date endOfDay = c.getTime();

        long remainingTime;
        if (hours < 16) {
            remainingTime = sameDay4PM.getTime() - currentDate.getTime();
        } else {
            remainingTime = endOfDay.getTime() + 360 * 60 * 1000 - currentDate.getTime();
        }

        // Whole hours modulo 24 and whole minutes modulo 60 of the remaining milliseconds.
        int hrs = (int) Math.floor((double) remainingTime / 3600000 % 24);
        int mins = (int) Math.floor((double) remainingTime / 60000 % 60);

        return hrs + " hrs " + mins + " mins";
    }

    /**
     * Preselects the only option of each single-option group through selectOption. Each group
     * writes singleAttributeId, so after the loop it holds the value from the last group visited:
     * that group's single option id, or 0 if it has several options.
     */
    private void selectAttributeIfRequired() {
        Log.d(getTagName(), "selectAttributeIfRequired called");

        for (final Entry<Integer, ProductGroup> group : product.getGroups().entrySet()) {
            List<ProductAttribute> attributes = group.getValue().getAttributes();
            if (attributes != null && attributes.size() == 1) {

                Log.d(getTagName(), "selecting option by default .. on load");

                singleAttributeId = group.getValue().getAttributes().get(0).getId();
                selectOption(group.getValue(), group.getKey(), singleAttributeId);
            } else {
                singleAttributeId = 0;
            }
        }
    }

    /**
     * Applies an option choice. It marks the choice in the group's selection map, fills the size
     * measurements if it is a size, recomputes which options stay available from combination
     * stock, sets selectedCombination and the price, moves the pager to the combination's image,
     * and rebuilds both panels and the quantity list. Options marked unavailable are ignored.
     */
    private void selectOption(ProductGroup productGroup, int productGroupId, int productAttrId) {
        if (!productGroup.getEnabled().get(productAttrId)) {
            Log.d(getTagName(),
                    "attribute not enabled: group: " + productGroupId + ", attribute: " + productAttrId);
            return;
        }

        // Selection within a group is exclusive: every entry is cleared before the chosen one is
        // set.
        for (final Entry<Integer, Boolean> selection : productGroup.getSelection().entrySet()) {
            selection.setValue(false);
        }
        productGroup.getSelection().put(productAttrId, true);

        // For a group named Size, it builds chartValue from the chart row whose size_name equals
        // the option's value, one piece per measurement column. Without a loaded chart the
        // previous text is left as is.
        if ("Size".equalsIgnoreCase(productGroup.getName()) && sizeChart != null) {
            chartValue = "";

            for (ProductAttribute pa : productGroup.getAttributes()) {
                if (pa.getId() == productAttrId) {
                    for (Map<String, String> cv : sizeChart.getSizeChartDataAll().getChartValues()) {

                        if (cv.get("size_name").equals(pa.getValue())) {
                            for (SizeChartMeasurement measurement : sizeChart.getSizeChartDataAll()
                                    .getMeasurements()) {
                                if (chartValue.length() > 0) {
                                    chartValue += " ";
                                }

                                chartValue += measurement.getMeasurementName() + ": " + cv
                                        .get(measurement.getValueColName()) + ", ";
                            }
                        }
                    }
                }
            }
        }

        // With one group, each option of that group is looked up as a combination of its own and
        // kept available only if stock is above 0. The chosen option's combination becomes
        // selectedCombination and sets the price.
        if (product.getGroups().size() == 1) {
            for (final ProductAttribute productAttribute : productGroup.getAttributes()) {
                ProductCombination pc = getCombination(productAttribute.getId(), productAttrId);

                if (pc != null) {
                    if (productGroup.getSelection().get(productAttribute.getId())) {
                        ((TextView) findViewById(R.id.productPrice))
                                .setText("\u20B9" + pc.getProductPrice());
                    }

                    // An option without stock or without a combination is disabled and unselected,
                    // even if it was just chosen.
                    if (pc.getQuantity() <= 0) {
                        productGroup.getEnabled().put(productAttribute.getId(), false);

                        if (productGroup.getSelection().get(productAttribute.getId())) {
                            productGroup.getSelection().put(productAttribute.getId(), false);
                        }
                    } else
                        productGroup.getEnabled().put(productAttribute.getId(), true);

                } else {
                    productGroup.getEnabled().put(productAttribute.getId(), false);

                    if (productGroup.getSelection().get(productAttribute.getId())) {
                        productGroup.getSelection().put(productAttribute.getId(), false);
                    }
                }

                if (productGroup.getSelection().get(productAttribute.getId())) {
                    selectedCombination = pc;

                    int imageIndex = 0;
                    // Jumps the pager to the first image whose id matches the combination's image
                    // id.
                    for (final Image image : product.getImages()) {
                        if (image.getImageId() == pc.getImageId()) {
                            currentImgIndex = imageIndex;
                            ((ViewPager) findViewById(R.id.productDetailsViewPager))
                                    .setCurrentItem(currentImgIndex);

                            break;
                        }

                        ++imageIndex;
                    }
                }
            }

            buildAttributesLayout();
            buildQuantityDropDown();
        } else {
            // With several groups, options in every other group are checked against the chosen
            // option. Pairs without a combination or stock are disabled and unselected there, and
            // an option already selected in another group fixes selectedCombination and the price.
            for (final Entry<Integer, ProductGroup> group : product.getGroups().entrySet()) {
                if (group.getKey() == productGroupId)
                    continue;

                for (final ProductAttribute productAttribute : getAllAttributesOfGroup(group.getKey())) {
                    // The chosen option comes first and the other group's option second;
                    // getCombination accepts the pair in either order.
                    ProductCombination pc = getCombination(productAttrId, productAttribute.getId());

                    if (pc != null) {
                        if (product.getGroups().get(group.getKey()).getSelection().get(productAttribute.getId())) {
                            ((TextView) findViewById(R.id.productPrice))
                                    .setText("\u20B9" + pc.getProductPrice());
                        }

                        if (pc.getQuantity() <= 0) {
                            product.getGroups().get(group.getKey()).getEnabled().put(productAttribute.getId(),
                                    false);

                            if (product.getGroups().get(group.getKey()).getSelection()
                                    .get(productAttribute.getId())) {
                                product.getGroups().get(group.getKey()).getSelection().put(productAttribute.getId(),
                                        false);
                            }
                        } else {
                            product.getGroups().get(group.getKey()).getEnabled().put(productAttribute.getId(),
                                    true);
                        }
                    } else {
                        product.getGroups().get(group.getKey()).getEnabled().put(productAttribute.getId(), false);

                        if (product.getGroups().get(group.getKey()).getSelection().get(productAttribute.getId())) {
                            product.getGroups().get(group.getKey()).getSelection().put(productAttribute.getId(),
                                    false);
                        }
                    }

                    if (group.getValue().getSelection().get(productAttribute.getId())) {
                        selectedCombination = pc;

                        int imageIndex = 0;
                        for (final Image image : product.getImages()) {
                            if (image.getImageId() == pc.getImageId()) {
                                currentImgIndex = imageIndex;
                                ((ViewPager) findViewById(R.id.productDetailsViewPager))
                                        .setCurrentItem(currentImgIndex);

                                break;
                            }

                            ++imageIndex;
                        }
                    }
                }
            }

            // Both panels and the quantity list are rebuilt so they reflect the new selection and
            // availability.
            buildAttributesLayout();
            buildQuantityDropDown();
        }
    }

    /**
     * Shows the manufacturer text in a dialog with a single OK button that just closes it.
     */
    private void showManufacturerDetails(String manufacturer) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(manufacturer).setTitle("Manufacturer Details").setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Handles the cart update started by addProductToCart. The progress HUD is hidden in every
     * outcome, and the first error from the server is shown as a toast.
     */
    private Callback<CartDetails> addProductToCartCallback = new Callback<CartDetails>() {

        @Override
        public void success(final CartDetails response,
                            final Response r) {
            hideProgressHUD();

            if (response.getErrors().isEmpty()) {
                trackProductImpressionAndAction(true);

                // After a successful add every selection is cleared and single-option groups are
                // reselected, so the next add starts from a fresh choice.
                selectedCombination = null;
                for (Entry<Integer, ProductGroup> group : product.getGroups().entrySet()) {
                    for (Entry<Integer, Boolean> ent : group.getValue().getSelection().entrySet()) {
                        ent.setValue(false);
                    }
                }

                selectAttributeIfRequired();

                // A Buy Now add brings the cart screen to the front and resets the flag; a plain
                // bag add shows a toast and refreshes the cart badge.
                if (cartRedirect) {
                    Intent intent = new Intent(getApplicationContext(), CartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    cartRedirect = false;
                } else {
                    Toast.makeText(ProductDetailsActivity.this, "Product added to bag", Toast.LENGTH_SHORT).show();

                    ProductDetailsActivity.this.updateCartBadge();
                }
            } else {
                Toast.makeText(ProductDetailsActivity.this, response.getErrors().get(0), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // A transport failure is only logged and the HUD hidden; the user sees no message.
            Log.e(getTagName(), "failure", retrofitError);
            hideProgressHUD();
        }
    };

}
