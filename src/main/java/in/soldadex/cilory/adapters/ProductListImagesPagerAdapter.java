/*
 * Pages through one product's images inside a list cell, inflating one ImageView per page and
 * returning that view as the page object. Only page 0 loads its image here; the host loads other
 * pages as they are selected, finding their views in itemViewMap. Image taps are forwarded to a
 * single listener.
 */
package in.soldadex.cilory.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListImagesPagerAdapter extends PagerAdapter {

    private List<Image> images = new ArrayList<>();
    private final String linkRewrite;
    /**
     * Views by page position, read by the host's page-change listener. Entries are written on each
     * instantiate and are not removed in destroyItem.
     */
    public Map<Integer, View> itemViewMap = new HashMap<>(3);
    private boolean showBig = false;


    public ProductListImagesPagerAdapter(List<Image> images, String linkRewrite, boolean showBig) {
        this.images = images;
        this.linkRewrite = linkRewrite;
        this.showBig = showBig;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView itemView = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.product_list_image_item, container, false);
        // Loads the thickbox size for big products and the large size otherwise.
        if (position == 0) {
            Glide.with(container.getContext())
                    .load(GeneralUtils.getImageUrl(images.get(position).getImageId(), showBig ? "thickbox_default" : "large_default", linkRewrite))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(itemView);
        }

        container.addView(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so it may be set after pages are created;
                // with none set a tap does nothing.
                if (productListImageClickListener != null) {
                    productListImageClickListener.onClick();
                }
            }
        });

        itemViewMap.put(position, itemView);

        return itemView;
    }

    public void setProductListImageClickListener(ProductListImageClickListener productListImageClickListener) {
        this.productListImageClickListener = productListImageClickListener;
    }

    private ProductListImageClickListener productListImageClickListener;

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check works because instantiateItem returns the view itself as the page
        // object.
        return view == object;
    }

    public interface ProductListImageClickListener {

        void onClick();

    }
}
