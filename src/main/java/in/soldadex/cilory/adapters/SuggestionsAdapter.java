/*
 * Binds a list of search suggestions to rows inflated from item_suggestion. Each row shows the
 * label, shows the type only when it is non-empty, and passes taps to an optional listener. The
 * list is held by reference and replaced through setSuggestions. Both getItemCount and
 * onBindViewHolder read the current list, so after a swap the RecyclerView must be notified before
 * it binds again.
 */
package in.soldadex.cilory.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Suggestions;

import java.util.List;

/**
 * List of search suggestions. Each row shows the suggestion's label and, for a typed suggestion,
 * its type; a tap hands the item to the click listener.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder> {

    /**
     * Must be non-null, because getItemCount calls size() on it. It is the same list object the
     * caller passed in.
     */
    private List<Suggestions.SuggestionItem> suggestions;
    /**
     * May stay null. Taps are then ignored.
     */
    private SearchItemClickLister searchItemClickLister;

    public interface SearchItemClickLister {
        void onClick(Suggestions.SuggestionItem suggestionItem);
    }

    public SuggestionsAdapter(List<Suggestions.SuggestionItem> suggestions) {
        this.suggestions = suggestions;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public void setSearchItemClickLister(SearchItemClickLister searchItemClickLister) {
        this.searchItemClickLister = searchItemClickLister;
    }

    /**
     * Does not notify the RecyclerView; callers must trigger a refresh themselves.
     */
    public void setSuggestions(List<Suggestions.SuggestionItem> suggestions) {
        this.suggestions = suggestions;
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        final Suggestions.SuggestionItem suggestionItem = suggestions.get(position);
        holder.suggestionLabel.setText(suggestionItem.getLabel());
        // TextUtils.isEmpty is true for both null and "", so a plain search term hides the type
        // view. GONE also removes the space it would take.
        if (TextUtils.isEmpty(suggestionItem.getType())) {
            holder.suggestionType.setVisibility(View.GONE);
        } else {
            // Setting VISIBLE again is needed because holders are recycled: a row that once hid
            // its type would otherwise stay hidden for a typed item.
            holder.suggestionType.setText(suggestionItem.getType());
            holder.suggestionType.setVisibility(View.VISIBLE);
        }
        // The click listener is set again on every bind, so the captured item always matches what
        // the row now shows. The listener field is read at tap time, so a listener set after
        // binding still gets the tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchItemClickLister != null) {
                    searchItemClickLister.onClick(suggestionItem);
                }
            }
        });
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the parent only supplies layout params, and RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion, parent, false);
        return new SuggestionViewHolder(view);
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView suggestionLabel;
        TextView suggestionType;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            suggestionLabel = (TextView) itemView.findViewById(R.id.suggestionLabel);
            suggestionType = (TextView) itemView.findViewById(R.id.suggestionType);
        }
    }
}
