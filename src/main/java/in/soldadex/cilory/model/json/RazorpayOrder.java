package in.soldadex.cilory.model.json;

import java.io.Serializable;

/**
 * The payment gateway's order for the cart: its id and the amount in paise.
 */
public class RazorpayOrder implements Serializable {
    private String id;
    private int amount;

    public String getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }
}
