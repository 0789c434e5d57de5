/*
 * One wallet entry as Gson reads it: a description, the date as the server's own string (not
 * parsed), a type code, and the amount as a float.
 */
package in.soldadex.cilory.model.json;

import java.io.Serializable;

/**
 * A wallet credit ("C") or debit.
 */
public class WalletTransaction implements Serializable {
    private String description;
    private String date;
    private String type;
    private float amount;

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public float getAmount() {
        return amount;
    }
}
