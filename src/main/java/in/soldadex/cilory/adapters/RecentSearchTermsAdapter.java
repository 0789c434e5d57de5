/*
 * Lists recent search terms with a delete button on each row, and tapping a row opens a product
 * list searching for that term. Deleting removes the term from HttpService by adapter position,
 * then re-reads the list from HttpService and refreshes the whole adapter, so the rows match what
 * is stored after the delete.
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
import in.soldadex.cilory.service.HttpService;

import java.util.List;

public class RecentSearchTermsAdapter extends RecyclerView.Adapter<RecentSearchTermsAdapter.SearchTermViewHolder> {

    private List<String> recentSearchTerms;

    public RecentSearchTermsAdapter(List<String> recentSearchTerms) {
        this.recentSearchTerms = recentSearchTerms;
    }

    @Override
    public int getItemCount() {
        return recentSearchTerms.size();
    }

    /**
     * Replaces the list without notifying; callers must refresh the adapter themselves.
     */
    public void setRecentSearchTerms(List<String> recentSearchTerms) {
        this.recentSearchTerms = recentSearchTerms;
    }

    @Override
    public void onBindViewHolder(SearchTermViewHolder holder, int position) {
        holder.searchTermText.setText(recentSearchTerms.get(position));
    }

    @Override
    public SearchTermViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_search_term, parent, false);
        return new SearchTermViewHolder(view);
    }

    class SearchTermViewHolder extends RecyclerView.ViewHolder {

        TextView searchTermText;
        View deleteBtn;

        SearchTermViewHolder(View itemView) {
            super(itemView);

            searchTermText = itemView.findViewById(R.id.searchTermText);
            deleteBtn = itemView.findViewById(R.id.deleteBtn);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Right after a removal the rows have no position until the list is laid out
                    // again; a tap then removes nothing.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    // Removal is by index, so the adapter position has to line up with the index
                    // of the stored list.
                    HttpService.getInstance().removeSearchTerm(position);
                    recentSearchTerms = HttpService.getInstance().getRecentSearchTerms();
                    notifyDataSetChanged();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), ProductListActivity.class);
                    // The query is the row's displayed text.
                    intent.putExtra("SEARCH_QUERY", searchTermText.getText().toString());
                    view.getContext().startActivity(intent);
                }
            });
        }
    }
}
