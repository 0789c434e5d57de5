/*
 * Holds a wallet's balance together with its accounts and transactions, each read from the JSON
 * key of the same name. The two lists have no initial value, so they stay null when their key is
 * missing, and callers must check before iterating.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Wallet implements Serializable {

    @SerializedName("accounts")
    private List<WalletAccount> accounts;
    @SerializedName("balance")
    private float balance;
    @SerializedName("transactions")
    private List<WalletTransaction> transactions;

    public List<WalletAccount> getAccounts() {
        return accounts;
    }

    public float getBalance() {
        return balance;
    }

    public List<WalletTransaction> getTransactions() {
        return transactions;
    }

    public void setAccounts(List<WalletAccount> accounts) {
        this.accounts = accounts;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public void setTransactions(List<WalletTransaction> transactions) {
        this.transactions = transactions;
    }

}
