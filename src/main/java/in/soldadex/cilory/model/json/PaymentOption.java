package in.soldadex.cilory.model.json;

import java.io.Serializable;

/**
 * A way to pay: its name ("cashondelivery", "razorpay", ...), type ("COD", "CARD", ...), text,
 * icon file and, for options paid on a page, the HTML form that is posted.
 */
public class PaymentOption implements Serializable {
    private String name;
    private String description;
    private String type;
    private String icon;
    private String form;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getForm() {
        return form;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }
}
