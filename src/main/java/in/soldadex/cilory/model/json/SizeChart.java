/*
 * Pairs an image prefix string with a size chart's data. Both fields start null and stay null
 * until set, so readers must check them before use.
 */
package in.soldadex.cilory.model.json;

public class SizeChart {

    private String imagePrefix;
    private SizeChartDataAll sizeChartDataAll;

    public String getImagePrefix() {
        return imagePrefix;
    }

    public SizeChartDataAll getSizeChartDataAll() {
        return sizeChartDataAll;
    }

    public void setImagePrefix(String imagePrefix) {
        this.imagePrefix = imagePrefix;
    }

    public void setSizeChartDataAll(SizeChartDataAll sizeChartDataAll) {
        this.sizeChartDataAll = sizeChartDataAll;
    }
}
