package in.soldadex.cilory.model.json;

import java.io.Serializable;

/**
 * A card saved with the payment gateway: its token, network icon and masked number.
 */
public class SavedCard implements Serializable {
    private String token;
    private String icon;
    private String cardNumber;

    public String getToken() {
        return token;
    }

    public String getIcon() {
        return icon;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
