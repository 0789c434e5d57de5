/*
 * Shows recently viewed products as fixed-size image tiles with name and price, each opening the
 * product details screen when its image is tapped. The items list is replaced through setItems or
 * read through getItems, and neither notifies the adapter. Each bind builds the image URL once and
 * uses it both to load the tile with Glide and in the details intent.
 */
package in.soldadex.cilory.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.soldadex.cilory.ProductDetailsActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentlyViewedProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so the item count is 0 before setItems is called.
     */
    private List<Product> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Product> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ProductViewHolder productViewHolder = (ProductViewHolder) viewHolder;
        final Product product = items.get(position);

        final String imageUrl = GeneralUtils.getImageUrl(product.getImageId(), "large_default", product.getLinkRewrite());
        productViewHolder.productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(productViewHolder.itemView.getContext(), ProductDetailsActivity.class);
                intent.putExtra("PRODUCT_ID", product.getId());
                intent.putExtra("PRODUCT_NAME", product.getName());
                intent.putExtra("PRODUCT_PRICE", product.getPrice());
                // Sends a single image URL rather than the image list and link rewrite that the
                // product list sends.
                intent.putExtra("PRODUCT_IMAGE_URL", imageUrl);
                // The new screen scales up from the tapped image's bounds.
                Bundle bundle = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                view.getContext().startActivity(intent, bundle);
            }
        });

        Glide.with(productViewHolder.itemView.getContext())
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(productViewHolder.productImage);

        // Width and height are reset from dimension resources on every bind, overriding the size
        // the layout gave the image.
        productViewHolder.productImage.getLayoutParams().width = productViewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.recently_view_item_width);
        productViewHolder.productImage.getLayoutParams().height = productViewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.recently_view_item_height);
        productViewHolder.productName.setText(product.getName());
        productViewHolder.productPrice.setText("\u20B9" + product.getPrice());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recently_viewed_product_item, viewGroup, false);
        // Replaces the inflated params with wrap-content ones plus a 10 px left margin, spacing
        // each tile from the one before it.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 0, 0);
        view.setLayoutParams(lp);

        return new ProductViewHolder(view);
    }

    public void setItems(List<Product> items) {
        this.items = items;
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView productName;
        TextView productPrice;
        ImageView productImage;

        public ProductViewHolder(View view) {
            super(view);
            productName = view.findViewById(R.id.productName);
            productPrice = view.findViewById(R.id.productPrice);
            productImage = view.findViewById(R.id.productImage);
        }
    }
}
