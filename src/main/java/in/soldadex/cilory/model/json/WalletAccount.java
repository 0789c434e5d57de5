/*
 * Gson mapping of a bank account that wallet money goes to. Each field comes from a snake_case
 * JSON key and is read-only through its getter. It implements Serializable, so it can be passed in
 * an Intent or a Bundle.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A bank account that wallet money is transferred to.
 */
public class WalletAccount implements Serializable {
    /**
     * It stays 0 when "id_account" is missing.
     */
    @SerializedName("id_account")
    private int accountId;
    @SerializedName("account_name")
    private String accountName;
    /**
     * Held as a String, so leading zeros and digit counts beyond int range are kept as sent.
     */
    @SerializedName("account_number")
    private String accountNumber;
    @SerializedName("bank_name")
    private String bankName;
    @SerializedName("bank_city")
    private String bankCity;
    @SerializedName("ifsc_code")
    private String ifscCode;

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankCity() {
        return bankCity;
    }

    public String getIfscCode() {
        return ifscCode;
    }
}
