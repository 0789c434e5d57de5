package in.soldadex.cilory.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestions for a typed text. An item without a type is a plain search term; a typed
 * item (such as a category or a brand) narrows the search to that value.
 */
public class Suggestions {
    private List<SuggestionItem> items = new ArrayList<>();

    public List<SuggestionItem> getAdapterData() {
        return items;
    }

    public static class SuggestionItem {
        private String type;
        private String label;

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }
    }
}
