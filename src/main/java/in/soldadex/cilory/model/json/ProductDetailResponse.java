/*
 * Wraps one Product with a flag read from the JSON key "showAnim" into showAnimation. When a key
 * is absent, the flag is false and product is null.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductDetailResponse implements Serializable {
    private Product product;
    @SerializedName("showAnim")
    private boolean showAnimation;

    public Product getProduct() {
        return this.product;
    }

    public boolean isShowAnimation() {
        return this.showAnimation;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }
}
