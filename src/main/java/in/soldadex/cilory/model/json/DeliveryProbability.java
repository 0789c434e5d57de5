/*
 * Wraps a single float that Gson reads from the JSON key "dp".
 */
package in.soldadex.cilory.model.json;

public class DeliveryProbability {
	private float dp;

	public float getDp() {
		return dp;
	}

	public void setDp(float dp) {
		this.dp = dp;
	}
}
