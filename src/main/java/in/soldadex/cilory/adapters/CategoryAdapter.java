/*
 * Shows a list of Category objects as single-line rows, reusing each row's TextView through a
 * holder kept in the view's tag. A row whose category id is 0 is drawn as a bold upper-case
 * heading, and every other row is title-cased in normal weight.
 */
package in.soldadex.cilory.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.soldadex.cilory.model.xml.Category;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<Category> categories;

    public CategoryAdapter(LayoutInflater layoutInflater, List<Category> categories) {
        this.layoutInflater = layoutInflater;
        this.categories = categories;
    }

    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        // Only a fresh row is inflated and looked up; a recycled row already carries its holder in
        // the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new CategoryViewHolder();
            holder.nameTextView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        Category category = categories.get(position);
        // Colour and typeface are set on every bind because a recycled row keeps whatever style
        // its previous category had.
        holder.nameTextView.setTextColor(Color.BLACK);
        if (category.getId() == 0) {
            holder.nameTextView.setText(category.getName().toUpperCase());
            holder.nameTextView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.nameTextView.setText(GeneralUtils.toTitleCase(category.getName()));
            holder.nameTextView.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }

    static class CategoryViewHolder {
        TextView nameTextView;
    }
}
