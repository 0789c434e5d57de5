/*
 * Holds one product group as read from JSON: a name, a type taken from the "group_type" key, a
 * list of attributes, and two maps from integer keys to flags named enabled and selection. The
 * getters return the stored collections themselves, so a caller that edits them changes this
 * object.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductGroup implements Serializable {

    private List<ProductAttribute> attributes = new ArrayList<>();
    /**
     * JSON object keys arrive as strings and are converted to Integer keys, so "12": true becomes
     * 12 → true. A non-numeric key cannot be parsed into this map.
     */
    private Map<Integer, Boolean> enabled = new HashMap<>();
    private String name;
    private Map<Integer, Boolean> selection = new HashMap<>();
    @SerializedName("group_type")
    private String type;

    public List<ProductAttribute> getAttributes() {
        return attributes;
    }

    public Map<Integer, Boolean> getEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public Map<Integer, Boolean> getSelection() {
        return selection;
    }

    public String getType() {
        return type;
    }

    public void setAttributes(List<ProductAttribute> attributes) {
        this.attributes = attributes;
    }

    public void setEnabled(Map<Integer, Boolean> enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelection(Map<Integer, Boolean> selection) {
        this.selection = selection;
    }

    public void setType(String type) {
        this.type = type;
    }

}
