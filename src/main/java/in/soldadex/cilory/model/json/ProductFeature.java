/*
 * A product feature as a name/value pair, filled by Gson from keys with the same names.
 */
package in.soldadex.cilory.model.json;

import java.io.Serializable;

public class ProductFeature implements Serializable {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
