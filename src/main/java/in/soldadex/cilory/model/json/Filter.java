/*
 * Describes one product filter read from JSON: its key, its display name, its type, a min/max
 * range with a slider flag, a colour-group flag, and its list of values. The fields selected,
 * selectedMin and selectedMax have no annotation, so Gson reads them under those names, and they
 * default to false and 0 when the keys are absent. getSelectedFiltersCount derives a count from
 * the isSelected flag of each value.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Filter implements Serializable {

	@SerializedName("is_color_group")
	private boolean colorGroup;
	@SerializedName("id_key")
	private int key;
	@SerializedName("max")
	private int max;
	@SerializedName("min")
	private int min;
	@SerializedName("name")
	private String name;
	private boolean selected;
	private int selectedMax;
	private int selectedMin;
	@SerializedName("slider")
	private boolean slider;
	@SerializedName("type")
	private String type;
	/**
	 * The list starts empty, so getSelectedFiltersCount returns 0 for a filter without values. If
	 * setValues(null) is called, that method throws NullPointerException.
	 */
	private List<FilterValue> values = new ArrayList<FilterValue>();

	public int getKey() {
		return key;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	/**
	 * Only the returned value is rewritten; the stored field keeps the raw name. For example,
	 * "MANUFACTURER" or "manufacturer" gives "Brands", "Size" gives "Size", and a null name gives
	 * null, because equalsIgnoreCase(null) is false.
	 */
	public String getName() {
		if ("manufacturer".equalsIgnoreCase(name)) {
			return "Brands";
		}
		return name;
	}

	/**
	 * Counts the values whose isSelected is true, one pass over the list. For example, values
	 * flagged true, false, true give 2.
	 */
	public int getSelectedFiltersCount() {
		int count = 0;
		for (FilterValue value : values) {
			if (value.isSelected()) {
				count += 1;
			}
		}
		return count;
	}

	public boolean isColorGroup() {
		return colorGroup;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getSelectedMax() {
		return selectedMax;
	}

	public int getSelectedMin() {
		return selectedMin;
	}

	public boolean isSlider() {
		return slider;
	}

	public String getType() {
		return type;
	}

	public List<FilterValue> getValues() {
		return values;
	}

	public void setColorGroup(boolean colorGroup) {
		this.colorGroup = colorGroup;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSelectedMax(int selectedMax) {
		this.selectedMax = selectedMax;
	}

	public void setSelectedMin(int selectedMin) {
		this.selectedMin = selectedMin;
	}

	public void setSlider(boolean slider) {
		this.slider = slider;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValues(List<FilterValue> values) {
		this.values = values;
	}
}
