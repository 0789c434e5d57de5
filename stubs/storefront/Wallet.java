/*
 * Stand-in for the shop's server, wallet and settings part (a stand-in, not the real shop):
 * wallet balance and transactions, bank accounts, transfers confirmed by OTP, the referral URL,
 * configuration values by name and the app version check.
 */
package storefront;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static storefront.Storefront.err;
import static storefront.Storefront.map;
import static storefront.Storefront.ok;

public final class Wallet {
    public static final class Txn { public String description, date, type; public int amount; }
    public static final class Account { public int id; public String name, number, bank, ifsc, city; }
    public static final class Transfer { public int accountId, amount; public String date, status = "Initiated"; }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
    private final Storefront sf;
    private int nextAccount = 1;

    Wallet(Storefront sf) {
        this.sf = sf;
        for (Storefront.Customer c : sf.customers) {
            int seeded = c.wallet;
            c.wallet = 0;
            if (seeded > 0) add(c, seeded, "Welcome credit");
            for (Account a : c.accounts) a.id = nextAccount++;
        }
        sf.route("GET /app/w/wallet", this::wallet);
        sf.route("POST /app/w/wallet", this::update);
        sf.route("POST /app/w/verify-transfer-otp", this::verifyTransfer);
        sf.route("GET /app/w/customer-referral-url", r -> r.customer() == null ? err("Please login to refer your friends")
                : ok("referral_url", r.base + "/r/SF" + (1000 + r.customer().id)));
        sf.route("GET /app/w/configs", r -> {
            Map<String, Object> out = map();
            for (String key : r.q.getOrDefault("name", String.join("|", sf.config.keySet())).split("\\|"))
                if (sf.config.containsKey(key)) out.put(key, sf.config.get(key));
            return out;
        });
        sf.route("GET /app/w/check-app-version", r -> {
            JsonObject v = sf.seed.getAsJsonObject("appVersion");
            return map("version", v.get("current").getAsString(), "forceUpgrade", r.qi("cv", 0) < v.get("minimum").getAsInt());
        });
    }

    /** Credits (amount > 0) or debits (amount < 0) the wallet with a transaction. */
    void add(Storefront.Customer c, int amount, String description) {
        Txn t = new Txn();
        t.description = description;
        t.date = LocalDateTime.now().format(DAY);
        t.type = amount >= 0 ? "C" : "D";
        t.amount = Math.abs(amount);
        c.wallet += amount;
        c.transactions.add(0, t);
    }

    private static Map<String, Object> json(Account a) {
        return map("id_account", a.id, "account_name", a.name, "account_number", a.number, "bank_name", a.bank,
                "bank_city", a.city, "ifsc_code", a.ifsc);
    }

    private Object wallet(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        List<Object> accounts = new ArrayList<>(), transactions = new ArrayList<>();
        if (c != null && r.qi("details", 1) == 1) {
            for (Account a : c.accounts) if (r.qi("id_account", 0) == 0 || a.id == r.qi("id_account", 0)) accounts.add(json(a));
            for (Txn t : c.transactions) transactions.add(map("description", t.description, "date", t.date, "type", t.type, "amount", t.amount));
        }
        return map("balance", c == null ? 0 : c.wallet, "accounts", accounts, "transactions", transactions);
    }

    private String save(Storefront.Customer c, Account a, String name, String number, String bank, String ifsc, String city) {
        if (name.isEmpty()) return "Please enter the account holder's name";
        if (!number.matches("[0-9]{9,18}")) return "Please enter a valid account number";
        if (bank.isEmpty()) return "Please enter the bank name";
        if (!ifsc.toUpperCase().matches("[A-Z]{4}0[A-Z0-9]{6}")) return "Please enter a valid IFSC code";
        if (city.isEmpty()) return "Please enter the bank's city";
        if (a.id == 0) {
            a.id = nextAccount++;
            c.accounts.add(a);
        }
        a.name = name;
        a.number = number;
        a.bank = bank;
        a.ifsc = ifsc.toUpperCase();
        a.city = city;
        return null;
    }

    private Account account(Storefront.Customer c, int id) {
        for (Account a : c.accounts) if (a.id == id) return a;
        return null;
    }

    /** {id_account, submitTransfer, submitAccount, account_name, account_number, bank_name, ifsc_code, bank_city}. */
    private Object update(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        if (c == null) return err("Please login");
        Account a = r.ji("id_account") == 0 ? null : account(c, r.ji("id_account"));
        if (r.jb("submitAccount")) {
            if (r.ji("id_account") != 0 && a == null) return err("This account was not found");
            String problem = save(c, a == null ? new Account() : a, r.js("account_name"), r.js("account_number"), r.js("bank_name"),
                    r.js("ifsc_code"), r.js("bank_city"));
            return problem == null ? ok() : err(problem);
        }
        if (r.jb("submitTransfer")) {
            if (a == null) return err("Please select a bank account");
            if (c.wallet <= 0) return err("Your wallet has no balance to transfer");
            if (c.mobile == null) return err("Please add a mobile number to your account");
            r.s.transferAccount = a.id;
            sf.sendOtp(c.mobile, "to transfer \u20b9" + c.wallet + " from your wallet to " + a.bank + " a/c ending " + tail(a.number));
            return ok();
        }
        return err("Nothing to update");
    }

    private static String tail(String number) { return number.substring(Math.max(0, number.length() - 4)); }

    /** The whole balance goes to the chosen account. */
    private Object verifyTransfer(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        if (c == null) return err("Please login");
        Account a = account(c, r.fi("id_account"));
        if (a == null || a.id != r.s.transferAccount) return err("Please start the transfer again");
        if (!sf.checkOtp(c.mobile, r.f("otp"))) return err("Invalid OTP. Please try again");
        if (c.wallet <= 0) return err("Your wallet has no balance to transfer");
        Transfer t = new Transfer();
        t.accountId = a.id;
        t.amount = c.wallet;
        t.date = LocalDateTime.now().format(DAY);
        c.transfers.add(t);
        add(c, -c.wallet, "Transfer to " + a.bank + " a/c ending " + tail(a.number));
        r.s.transferAccount = 0;
        return ok();
    }
}
