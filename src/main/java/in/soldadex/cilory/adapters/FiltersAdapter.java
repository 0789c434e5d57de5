/*
 * Renders a list of Filter objects as selectable RecyclerView rows. The selected filter is drawn
 * white with black text and no divider, the others dark grey with white text. Each row also
 * carries a badge with that filter's selected-value count, and a row click passes the adapter
 * position to an optional listener. The adapter holds the caller's list reference, so changes to a
 * Filter appear once the caller notifies the adapter.
 */
package in.soldadex.cilory.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Filter;

import java.util.List;

public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterViewHolder> {
    private final List<Filter> filters;
    /**
     * Null until setOnFilterClickListener is called; rows bound while it is null get no click
     * handler.
     */
    private OnFilterClickListener onFilterClickListener;

    public FiltersAdapter(List<Filter> filters) {
        this.filters = filters;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public void setOnFilterClickListener(OnFilterClickListener onFilterClickListener) {
        this.onFilterClickListener = onFilterClickListener;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder viewHolder, final int position) {
        Filter filter = filters.get(position);

        // The click handler is attached only if a listener was set before binding, and it captures
        // the position from bind time.
        if (onFilterClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFilterClickListener.onFilterClick(position);
                }
            });
        }

        // Both branches set the background, text colour and divider, so a recycled row never keeps
        // another filter's style.
        if (filter.isSelected()) {
            viewHolder.itemView.setBackgroundColor(Color.WHITE);
            viewHolder.filterName.setTextColor(Color.BLACK);
            viewHolder.filterDivider.setVisibility(View.GONE);
        } else {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), in.soldadex.cilory.R.color.gray_dark));
            viewHolder.filterName.setTextColor(Color.WHITE);
            viewHolder.filterDivider.setVisibility(View.VISIBLE);
        }
        viewHolder.filterName.setText(filter.getName());

        // A count of zero hides the badge; any other count, e.g. 3, shows it with that number.
        int count = filter.getSelectedFiltersCount();
        viewHolder.badge.setText(String.valueOf(count));
        if (count == 0)
            viewHolder.badge.setVisibility(View.GONE);
        else
            viewHolder.badge.setVisibility(View.VISIBLE);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter, null);
        // The row is inflated without a parent, so it is given full-width, wrap-content params
        // here.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new FilterViewHolder(itemView);
    }

    public interface OnFilterClickListener {
        void onFilterClick(int position);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView filterName;
        private TextView badge;
        private ImageView filterIcon;
        private View filterDivider;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterName = (TextView) itemView.findViewById(R.id.filterName);
            badge = (TextView) itemView.findViewById(R.id.badge);
            filterIcon = (ImageView) itemView.findViewById(R.id.filterIcon);
            filterDivider = itemView.findViewById(R.id.filterDivider);
        }
    }
}
