/*
 * Describes one size-chart measurement, each field read from its own snake_case key: a base unit,
 * a measurement name, a convertible flag and a value column name.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

public class SizeChartMeasurement {

    @SerializedName("base_unit")
    private String baseUnit;
    /**
     * Kept as an int. Gson's boolean reading does not accept a numeric 0 or 1, so this field must
     * stay numeric as long as the key carries numbers.
     */
    @SerializedName("is_convertible")
    private int isConvertible;
    @SerializedName("measurement_name")
    private String measurementName;
    @SerializedName("value_col_name")
    private String valueColName;

    public String getBaseUnit() {
        return baseUnit;
    }

    public int getIsConvertible() {
        return isConvertible;
    }

    public String getMeasurementName() {
        return measurementName;
    }

    public String getValueColName() {
        return valueColName;
    }

    public void setBaseUnit(String baseUnit) {
        this.baseUnit = baseUnit;
    }

    public void setIsConvertible(int isConvertible) {
        this.isConvertible = isConvertible;
    }

    public void setMeasurementName(String measurementName) {
        this.measurementName = measurementName;
    }

    public void setValueColName(String valueColName) {
        this.valueColName = valueColName;
    }

}
