package in.soldadex.cilory.model.json;

import java.io.Serializable;

/**
 * A reason offered for a return; the reasons spinner shows its text.
 */
public class OrderReturnReason implements Serializable {
    private int id;
    private String value;

    public int getId() {
        return id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
