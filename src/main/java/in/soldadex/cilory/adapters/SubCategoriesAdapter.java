/*
 * Shows one name per category and, on tap, opens ProductListActivity with that category's id and
 * name as the title. The list comes from setItems, and a new listener is set on every bind so that
 * a recycled row opens the category it currently shows.
 */
package in.soldadex.cilory.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.ProductListActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of sub-categories in the product list header; tapping one opens its product
 * list.
 */
public class SubCategoriesAdapter extends RecyclerView.Adapter<SubCategoriesAdapter.SubCategoryViewHolder> {

    private List<Category> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the caller's list by reference and does not notify; set it before the adapter is
     * attached.
     */
    public void setItems(List<Category> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(SubCategoryViewHolder holder, int position) {
        final Category category = items.get(position);
        holder.subCategoryName.setText(category.getName());
        // Replaced on each bind, so the listener always captures this position's category and not
        // the one the holder showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ProductListActivity.class);
                // ProductListActivity gets the category id, and the name is sent as its "TITLE"
                // extra.
                intent.putExtra("CATEGORY_ID", category.getId());
                intent.putExtra("TITLE", category.getName());
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public SubCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_category, parent, false);
        return new SubCategoryViewHolder(view);
    }

    public static class SubCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView subCategoryName;

        public SubCategoryViewHolder(View itemView) {
            super(itemView);
            subCategoryName = (TextView) itemView.findViewById(R.id.subCategoryName);
        }
    }
}
