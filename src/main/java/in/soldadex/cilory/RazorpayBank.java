package in.soldadex.cilory;

/**
 * A netbanking bank from the payment gateway: its code and its name. The banks dropdown shows
 * toString, so that is the name.
 */
public class RazorpayBank {
    private String code;
    private String name;

    public RazorpayBank(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
