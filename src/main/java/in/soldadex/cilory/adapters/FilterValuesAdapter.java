/*
 * Lists the values of one Filter as checkable RecyclerView rows, adding a colour swatch when the
 * filter is a colour group. The adapter keeps its own copy of the filter's values. animateTo
 * reshapes that copy in place to match a new list, sending separate insert, remove and move
 * notifications. A click toggles the FilterValue's selected flag and notifies an optional
 * listener. Each swatch is either a solid GradientDrawable built from the value's colour string or
 * a bitmap fetched by Glide and framed with a border.
 */
package in.soldadex.cilory.adapters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import in.soldadex.cilory.model.json.Filter;
import in.soldadex.cilory.model.json.FilterValue;

import java.util.ArrayList;
import java.util.List;

public class FilterValuesAdapter extends RecyclerView.Adapter<FilterValuesAdapter.FilterValueViewHolder> {

    /**
     * A working copy, so removing or reordering rows here leaves filter.getValues() unchanged.
     */
    private final List<FilterValue> filterValues;
    private final Filter filter;
    private OnFilterValueClickListener onFilterValueClickListener;

    public FilterValuesAdapter(Filter filter) {
        this.filter = filter;
        filterValues = new ArrayList<>(filter.getValues());
    }

    /**
     * Runs after removals, so every model still present is also in newModels; each missing model
     * is inserted at its newModels index in ascending order, e.g. current [A] and new [B, A]
     * inserts B at 0, giving [B, A].
     */
    private void applyAndAnimateAdditions(List<FilterValue> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final FilterValue model = newModels.get(i);
            if (!filterValues.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<FilterValue> newModels) {
        // Walks newModels from the end and moves each model found at a different index to its
        // target; e.g. [A, C] toward [C, A] moves A from 0 to 1, after which C is already at 0.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final FilterValue model = newModels.get(toPosition);
            final int fromPosition = filterValues.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    private void applyAndAnimateRemovals(List<FilterValue> newModels) {
        // Iterates backwards so that removing index i does not shift the indices still to be
        // visited.
        for (int i = filterValues.size() - 1; i >= 0; i--) {
            final FilterValue model = filterValues.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    public void addItem(int position, FilterValue model) {
        filterValues.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * The order matters: removals first leave only shared models, additions then fill in new ones,
     * and moves last fix the order. E.g. [A, B, C] to [C, A]: B is removed giving [A, C], nothing
     * is added, and A moves to 1 giving [C, A]. Membership is decided by FilterValue's equals.
     */
    public void animateTo(List<FilterValue> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    @Override
    public int getItemCount() {
        return filterValues.size();
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Removes and then re-inserts the model; notifyItemMoved takes the same pair of indices.
        final FilterValue model = filterValues.remove(fromPosition);
        filterValues.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public FilterValue removeItem(int position) {
        final FilterValue model = filterValues.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void setOnFilterClickListener(OnFilterValueClickListener onFilterClickListener) {
        this.onFilterValueClickListener = onFilterClickListener;
    }

    @Override
    public void onBindViewHolder(final FilterValueViewHolder viewHolder, final int position) {
        final FilterValue filterValue = filterValues.get(position);
        viewHolder.filterValueName.setText(filterValue.getName());
        // The listener reports the value's index in the filter's own list, not the adapter
        // position: after a search this adapter's copy is narrowed and reordered.
        viewHolder.filterValueName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's current checked state decides the toggle; the model flag and the view
                // change together, so a rebind shows the same state.
                if (viewHolder.filterValueName.isChecked()) {
                    viewHolder.filterValueName.setChecked(false);
                    filterValue.setSelected(false);
                    if (onFilterValueClickListener != null)
                        onFilterValueClickListener.onFilterValueClick(filter.getValues().indexOf(filterValue), false);
                } else {
                    viewHolder.filterValueName.setChecked(true);
                    filterValue.setSelected(true);
                    if (onFilterValueClickListener != null)
                        onFilterValueClickListener.onFilterValueClick(filter.getValues().indexOf(filterValue), true);
                }
            }
        });
        // The checked state is reset from the model on every bind because a recycled row may still
        // show the previous value's check.
        if (filterValue.isSelected())
            viewHolder.filterValueName.setChecked(true);
        else
            viewHolder.filterValueName.setChecked(false);

        if (filter.isColorGroup()) {
            // A recycled row first drops the swatch image still loading for the value it showed.
            if (viewHolder.swatchTarget != null) {
                com.bumptech.glide.Glide.with(viewHolder.itemView.getContext()).clear(viewHolder.swatchTarget);
            }
            if (TextUtils.isEmpty(filterValue.getColor())) {
                // With no colour string, the swatch is an image loaded by value id; the returned
                // target is kept so a later bind can clear it.
                viewHolder.swatchTarget = com.bumptech.glide.Glide.with(viewHolder.itemView.getContext())
                        .asBitmap()
                        .load("https://static.shop.example/img/co/" + filterValue.getValueId() + ".jpg.webp")
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                // Draws a 3-pixel frame: the canvas is 6 pixels larger in each
                                // dimension, filled with the border colour, and the bitmap is
                                // placed at (3, 3), so a 40x40 image becomes 46x46.
                                Bitmap withBorder = Bitmap.createBitmap(bitmap.getWidth() + 6, bitmap.getHeight() + 6, bitmap.getConfig());
                                Canvas canvas = new Canvas(withBorder);
                                int color = ContextCompat.getColor(viewHolder.itemView.getContext(), in.soldadex.cilory.R.color.product_option_border_color);
                                canvas.drawColor(color);
                                canvas.drawBitmap(bitmap, 3, 3, null);
                                viewHolder.colorBox.setImageBitmap(withBorder);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            } else {
                GradientDrawable gd = new GradientDrawable();
                // Color.parseColor throws IllegalArgumentException if the stored colour string is
                // not in a recognised format.
                gd.setColor(Color.parseColor(filterValue.getColor())); // Changes this drawbale to use a single color instead of a gradient
                gd.setStroke(2, Color.LTGRAY);
                viewHolder.colorBox.setImageDrawable(gd);
            }
            viewHolder.colorBox.setVisibility(View.VISIBLE);
        } else
            viewHolder.colorBox.setVisibility(View.GONE);
    }

    @Override
    public FilterValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(in.soldadex.cilory.R.layout.item_filter_value, null);
        // The row is inflated without a parent, so full-width, wrap-content layout params are set
        // here.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new FilterValueViewHolder(itemView);
    }

    public interface OnFilterValueClickListener {
        void onFilterValueClick(int position, boolean isChecked);
    }

    public static class FilterValueViewHolder extends RecyclerView.ViewHolder {
        private ImageView colorBox;
        private CheckedTextView filterValueName;
        private CustomTarget<Bitmap> swatchTarget;

        public FilterValueViewHolder(View itemView) {
            super(itemView);
            colorBox = (ImageView) itemView.findViewById(in.soldadex.cilory.R.id.colorBox);
            filterValueName = (CheckedTextView) itemView.findViewById(in.soldadex.cilory.R.id.filterValueName);
        }
    }
}
