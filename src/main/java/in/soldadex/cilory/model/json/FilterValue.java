package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One value of a layered filter; "selected" is echoed back by the server for the current
 * selection, and min/max are the bounds of a price slider.
 */
public class FilterValue implements Serializable {
    private String name;
    @SerializedName("id_value")
    private int valueId;
    private String color;
    private boolean selected;
    private int min;
    private int max;

    public String getName() {
        return name;
    }

    public int getValueId() {
        return valueId;
    }

    public String getColor() {
        return color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
