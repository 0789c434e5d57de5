package in.soldadex.cilory.model.json;

import java.io.Serializable;

/**
 * The swatch colour of a colour attribute, as "#rrggbb".
 */
public class ProductColor implements Serializable {
    private String value;

    public String getValue() {
        return value;
    }
}
