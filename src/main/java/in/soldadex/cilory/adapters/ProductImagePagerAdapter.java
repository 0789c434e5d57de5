/*
 * Supplies ViewPager pages that each show one product Image loaded with Glide, in one of two modes
 * fixed by the constructor's detailView flag. With detailView set, every page loads the
 * thickbox_default image. Otherwise, each page with a non-zero image id shows a smaller image as a
 * Glide thumbnail while the thickbox_default image loads; page 0 uses the constructor's thumb URL
 * when one is given. Such pages also report completion through OnImageLoadListener and open
 * ProductImagesActivity at their index when tapped, and page 0 can play a zoom animation.
 * setItems, setLinkRewrite, setOnImageLoadListener and setShowAnimation are read when pages are
 * instantiated, so they affect only pages created after the call.
 */
package in.soldadex.cilory.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;

import in.soldadex.cilory.ProductImagesActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.util.GeneralUtils;

import java.io.Serializable;
import java.util.List;

public class ProductImagePagerAdapter extends PagerAdapter {

    /**
     * Null until setItems is called, and getCount reports 0 pages while it is null.
     */
    private List<Image> items;
    /**
     * Set once by the constructor. It selects both the page layout and the loading path in
     * instantiateItem.
     */
    private boolean detailView;
    /**
     * Used only for page 0 when detailView is false. If it is null there, the URL built from the
     * image id is used instead.
     */
    private String firstImageUrl;
    /**
     * Passed into every image URL and to ProductImagesActivity. It is null until setLinkRewrite is
     * called.
     */
    private String linkRewrite;
    /**
     * Must be set before a page with a non-zero image id finishes loading when detailView is
     * false, because onResourceReady calls it with no null check.
     */
    private OnImageLoadListener onImageLoadListener;
    /**
     * False by default, so page 0 only zooms after setShowAnimation(true).
     */
    private boolean showAnimation;

    public interface OnImageLoadListener {
        void onImageLoaded();
    }

    public ProductImagePagerAdapter(String thumbUrl) {
        this(thumbUrl, false);
    }

    public ProductImagePagerAdapter(String thumbUrl, boolean detailView) {
        this.firstImageUrl = thumbUrl;
        this.detailView = detailView;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged recreate every page instead of
        // keeping the existing ones.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returns the page view itself as the key object, so that object can be
        // removed from the container directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * parent must be the ViewPager, because it is cast to one. The view is inflated without
     * attaching, added to the pager explicitly, and returned as the page key that isViewFromObject
     * compares by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup parent, final int position) {
        final int layoutId;
        if (detailView) {
            layoutId = R.layout.product_images_viewpager_item;
        } else {
            layoutId = R.layout.product_detail_viewpager_item;
        }
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        itemView.setTag(position);
        ViewPager vp = (ViewPager) parent;
        vp.addView(itemView);
        ImageView productImageView = (ImageView) itemView.findViewById(R.id.productImageView);
        final Image image = items.get(position);
        if (detailView) {
            String url = GeneralUtils.getImageUrl(image.getImageId(), "thickbox_default", linkRewrite);
            Glide.with(parent.getContext())
                    .load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(productImageView);
        } else {
            // A thumb URL given to the constructor takes priority over one derived from the image
            // id on the first page, whose image it shows.
            String imageUrl = position == 0 ? firstImageUrl : null;
            if (imageUrl == null) {
                imageUrl = GeneralUtils.getImageUrl(image.getImageId(), "large_default", linkRewrite);
            }
            // A page whose image id is 0 gets only this single load, with no full-size request,
            // load callback, click handler or animation.
            if (image.getImageId() == 0) {
                Glide.with(parent.getContext())
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(productImageView);
            } else {
                // Loads the thickbox_default image while imageUrl is shown as its thumbnail. The
                // full-size result skips the memory cache, and both requests cache source data on
                // disk.
                Glide.with(parent.getContext())
                        .load(GeneralUtils.getImageUrl(image.getImageId(), "thickbox_default", linkRewrite))
                        .dontAnimate()
                        .dontTransform()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .thumbnail(Glide.with(parent.getContext()).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.DATA))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure as usual, and the
                                // load listener is not told.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // Notifies the listener, then returns false so Glide still sets
                                // the drawable on the view.
                                onImageLoadListener.onImageLoaded();
                                return false;
                            }
                        })
                        .into(productImageView);
                productImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("TAG", "This page was clicked: " + position);
                        Intent intent = new Intent(itemView.getContext(), ProductImagesActivity.class);
                        intent.putExtra("LINK_REWRITE", linkRewrite);
                        // The cast requires items to be a Serializable list implementation such as
                        // ArrayList. The receiving screen also gets the tapped index to open on.
                        intent.putExtra("PRODUCT_IMAGES", (Serializable) items);
                        intent.putExtra("PRODUCT_IMAGE_INDEX", position);
                        itemView.getContext().startActivity(intent);
                    }
                });
                // Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged
                // recreates page 0 and replays this zoom for as long as showAnimation stays true.
                if (position == 0 && showAnimation) {
                    // Trigger the startup animation
                    Animation zoomAnimation = AnimationUtils.loadAnimation(vp.getContext(),
                            R.anim.product_scale_zoom);
                    // Fill-after holds the view at the animation's final scale once it ends.
                    // Clearing first drops any animation still attached to the view.
                    zoomAnimation.setFillAfter(true);
                    productImageView.clearAnimation();
                    productImageView.startAnimation(zoomAnimation);
                }
            }
        }
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Only stores the reference. Pages already created keep their old images until the pager is
     * notified and rebuilds them.
     */
    public void setItems(List<Image> imageList) {
        this.items = imageList;
    }

    public void setLinkRewrite(String linkRewrite) {
        this.linkRewrite = linkRewrite;
    }

    public void setOnImageLoadListener(OnImageLoadListener onImageLoadListener) {
        this.onImageLoadListener = onImageLoadListener;
    }

    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }
}
