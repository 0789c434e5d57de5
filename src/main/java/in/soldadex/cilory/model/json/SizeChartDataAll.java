/*
 * Holds a size chart's values as a list of string-to-string maps, alongside a list of measurement
 * descriptions. Both lists start null.
 */
package in.soldadex.cilory.model.json;

import java.util.ArrayList;
import java.util.Map;

public class SizeChartDataAll {

    /**
     * Declared as ArrayList rather than List, so a caller holding another List type must copy it
     * before passing it to the setter.
     */
    private ArrayList<Map<String, String>> chartValues;
    private ArrayList<SizeChartMeasurement> measurements;

    public ArrayList<Map<String, String>> getChartValues() {
        return chartValues;
    }

    public ArrayList<SizeChartMeasurement> getMeasurements() {
        return measurements;
    }

    public void setChartValues(ArrayList<Map<String, String>> chartValues) {
        this.chartValues = chartValues;
    }

    public void setMeasurements(ArrayList<SizeChartMeasurement> measurements) {
        this.measurements = measurements;
    }

}
