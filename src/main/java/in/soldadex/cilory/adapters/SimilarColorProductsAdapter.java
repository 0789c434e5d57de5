/*
 * Shows one image for each product in the list. Each product's id is compared with the current
 * product's id to choose its frame colour and whether it can be tapped. A tap opens
 * ProductDetailsActivity with the product's id, name and price, plus the same image URL this row
 * loaded.
 */
package in.soldadex.cilory.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.soldadex.cilory.ProductDetailsActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of the same product in other colours. The product already shown is framed and
 * not clickable; tapping any other opens its details screen.
 */
public class SimilarColorProductsAdapter extends RecyclerView.Adapter<SimilarColorProductsAdapter.ProductViewHolder> {

    /**
     * Compared with each product's id to mark the one already on screen.
     */
    private final int currentProductId;
    private List<Product> items = new ArrayList<>();

    public SimilarColorProductsAdapter(int currentProductId) {
        this.currentProductId = currentProductId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the caller's list by reference and does not notify; set it before the adapter is
     * attached.
     */
    public void setItems(List<Product> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, int position) {
        final Product product = items.get(position);
        // Built once and used both for this image and as the "PRODUCT_IMAGE_URL" extra.
        final String imageUrl = GeneralUtils.getImageUrl(product.getImageId(), "large_default", product.getLinkRewrite());

        Glide.with(holder.itemView.getContext())
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(holder.productImage);

        // Both branches set the background and the click state, because a recycled holder keeps
        // whatever the last product bound to it had set.
        if (product.getId() == currentProductId) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.pager_active));
            // The old listener is cleared, since this holder may have belonged to another product
            // before.
            holder.productImage.setOnClickListener(null);
            holder.productImage.setClickable(false);
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.product_option_border_color));
            // Setting a listener also makes the image clickable again, undoing the other branch on
            // a recycled holder.
            holder.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), ProductDetailsActivity.class);
                    intent.putExtra("PRODUCT_ID", product.getId());
                    intent.putExtra("PRODUCT_NAME", product.getName());
                    intent.putExtra("PRODUCT_PRICE", product.getPrice());
                    intent.putExtra("PRODUCT_IMAGE_URL", imageUrl);
                    // The transition scales up from the tapped image's bounds.
                    Bundle bundle = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                    // Started from the tapped view's context, with the scale-up options bundle.
                    view.getContext().startActivity(intent, bundle);
                }
            });
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_similar_color_product, parent, false);
        return new ProductViewHolder(view);
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;

        public ProductViewHolder(View view) {
            super(view);
            productImage = (ImageView) view.findViewById(R.id.productImage);
        }
    }
}
