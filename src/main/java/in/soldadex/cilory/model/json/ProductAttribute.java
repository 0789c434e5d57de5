package in.soldadex.cilory.model.json;

import java.io.Serializable;

/**
 * One option of a product group, such as a size or a colour.
 */
public class ProductAttribute implements Serializable {
    private int id;
    private String value;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
