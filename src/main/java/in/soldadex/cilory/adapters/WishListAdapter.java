/*
 * Shows wishlist products in a grid, binding each product's name, price, new badge and first image
 * into a reused row view. Each row's delete button asks for confirmation, then hands the product
 * id to the hosting WishListActivity. Tapping a row opens ProductDetailsActivity with the
 * product's details as extras. The activity given to the constructor serves as Glide's lifecycle
 * owner, the dialog context, the inflater context and the starter of the details screen.
 */
package in.soldadex.cilory.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.soldadex.cilory.ProductDetailsActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.WishListActivity;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.ProductViewHolder> {

    /**
     * Static holder that looks up each child view once, so binding does not search the row again.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        /**
         * Keeps the whole row so onBindViewHolder can attach the tap-to-open listener to it.
         */
        View view;
        ImageButton deleteBtn;
        TextView productNameTextView;
        TextView productPriceTextView;
        TextView productNewTextView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.productImage);
            deleteBtn = (ImageButton) itemView.findViewById(R.id.deleteBtn);
            productNameTextView = (TextView) itemView.findViewById(R.id.productName);
            productPriceTextView = (TextView) itemView.findViewById(R.id.productPrice);
            productNewTextView = (TextView) itemView.findViewById(R.id.productNew);
        }
    }

    private List<Product> products = new ArrayList<>();
    /**
     * Must be a WishListActivity at runtime, since the REMOVE button casts it to call
     * removeProductFromWishList.
     */
    private AppCompatActivity appCompatActivity;

    public WishListAdapter(AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Returns the held list itself, so changes made through it show up in the adapter on the next
     * bind.
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Replaces the list without notifying RecyclerView, so the caller must trigger a refresh for
     * the grid to change.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // Final so the listeners created below capture this row's product; each bind sets fresh
        // listeners, replacing those a recycled holder carried for an earlier product.
        final Product product = products.get(position);
        holder.productNameTextView.setText(product.getName());
        // The price text is the escaped currency character followed by String.valueOf of the
        // price.
        holder.productPriceTextView.setText("\u20B9" + String.valueOf(product.getPrice()));
        // Only an isNew value of exactly 1 shows the badge; any other value hides it, which also
        // clears a badge left over from the holder's previous product.
        if (product.getIsNew() == 1) {
            holder.productNewTextView.setVisibility(View.VISIBLE);
        } else {
            holder.productNewTextView.setVisibility(View.GONE);
        }

        if (holder.imageView != null) {
            // Takes the product's first image, so each product needs at least one image entry; the
            // same URL is rebuilt for the details screen below.
            String imageUrl = GeneralUtils.getImageUrl(product.getImages().get(0).getImageId(), "large_default", product.getLinkRewrite());
            // DiskCacheStrategy.DATA keeps the downloaded original on disk rather than resized
            // results.
            Glide.with(appCompatActivity)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.imageView);
        }

        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only REMOVE reaches the activity; CANCEL's empty listener leaves the product in
                // place while the dialog closes on its own.
                AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);
                builder.setMessage("Are you sure, you want to remove this product from your wishlist?")
                        .setTitle("Remove Product")
                        .setPositiveButton("REMOVE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((WishListActivity) appCompatActivity).removeProductFromWishList(product.getId());
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(appCompatActivity.getBaseContext(), ProductDetailsActivity.class);
                intent.putExtra("PRODUCT_ID", product.getId());
                intent.putExtra("PRODUCT_NAME", product.getName());
                intent.putExtra("PRODUCT_PRICE", product.getPrice());
                intent.putExtra("PRODUCT_IMAGE_URL", GeneralUtils.getImageUrl(product.getImages().get(0).getImageId(), "large_default", product.getLinkRewrite()));
                intent.putExtra("SEARCH_QUERY", "");
                // The launch is marked with a true WISHLIST_PRODUCT extra and an empty
                // SEARCH_QUERY, alongside the id, name, price and image URL.
                intent.putExtra("WISHLIST_PRODUCT", true);
                appCompatActivity.startActivity(intent);
            }
        });
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so grid params are set explicitly; the 1-pixel margins on
        // each side leave thin gaps between cells.
        View rowView = LayoutInflater.from(appCompatActivity).inflate(R.layout.grid_item_wish_list, null);
        GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(
                GridLayoutManager.LayoutParams.MATCH_PARENT, GridLayoutManager.LayoutParams.WRAP_CONTENT);
        params.setMargins(1, 1, 1, 1);
        rowView.setLayoutParams(params);
        return new ProductViewHolder(rowView);
    }
}
