/*
 * Stand-in for the shop's server, accounts part (a stand-in, not the real shop): login status,
 * OTPs, captcha, login, soft registration, mobile verification, registration, legacy profile
 * migration, forgotten passwords, logout, profile, password and mobile changes, push devices.
 */
package storefront;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static storefront.Storefront.GSON;
import static storefront.Storefront.err;
import static storefront.Storefront.map;
import static storefront.Storefront.ok;

final class Accounts {
    /** A profile of the shop's older system, matched by mobile number and moved over by "migrate". */
    static final class Legacy { String email, hash, mobile, password, name; boolean migrated; }

    private static final String MOBILE = "[6-9][0-9]{9}", EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private final Storefront sf;
    final List<Legacy> legacy = new ArrayList<>();
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private int nextId = 1;

    Accounts(Storefront sf) {
        this.sf = sf;
        for (JsonElement e : sf.seed.getAsJsonArray("customers")) {
            Storefront.Customer c = GSON.fromJson(e, Storefront.Customer.class);
            nextId = Math.max(nextId, c.id + 1);
            sf.customers.add(c);
        }
        for (JsonElement e : sf.seed.getAsJsonArray("legacy")) legacy.add(GSON.fromJson(e, Legacy.class));
        sf.route("POST /app/w/auth/status", this::status);
        sf.route("GET /app/w/auth/captcha", this::captcha);
        sf.route("POST /app/w/auth/login", this::login);
        sf.route("GET /app/w/auth/logout", r -> { r.s.customer = null; return ok(); });
        sf.route("POST /app/w/auth/soft", this::soft);
        sf.route("POST /app/w/auth/verify-mobile", this::verifyMobileAuth);
        sf.route("POST /app/w/auth", this::register);
        sf.route("POST /app/w/auth/migrate", this::migrate);
        sf.route("POST /app/w/auth/forgot-password", this::forgot);
        sf.route("POST /app/w/auth/verify-forgot-otp", this::verifyForgot);
        sf.route("POST /app/w/auth/reset-password", this::reset);
        sf.route("POST /auth/fblogin", this::facebook);
        sf.route("GET /app/w/profile", this::profile);
        sf.route("POST /app/w/profile", this::updateProfile);
        sf.route("POST /app/w/change-password", this::changePassword);
        sf.route("POST /app/w/change-mobile", this::changeMobile);
        sf.route("POST /app/w/verify-mobile", this::verifyMobile);
        sf.route("GET /app/w/fcm/android/register", r -> {
            devices.computeIfAbsent(r.q.getOrDefault("devicetoken", ""), k -> new LinkedHashMap<>()).putAll(r.q);
            return ok();
        });
        sf.route("GET /app/w/fcm/android/update", r -> {
            devices.computeIfAbsent(r.q.getOrDefault("devicetoken", ""), k -> new LinkedHashMap<>()).put("clientid", r.q("clientid"));
            return ok();
        });
    }

    /** Attaches the session to the customer; the guest's bag joins the customer's bag. */
    private void logIn(Storefront.Req r, Storefront.Customer c) {
        r.s.customer = c;
        sf.cart.merge(r.s.guestCart, c.cart);
        r.s.guestCart = new Cart.Basket();
    }

    private Storefront.Customer create(String mobile, String name, String email, String password) {
        Storefront.Customer c = new Storefront.Customer();
        c.id = nextId++;
        c.mobile = mobile;
        c.setName(name);
        c.email = email == null || email.isEmpty() ? null : email;
        c.password = password;
        sf.customers.add(c);
        return c;
    }

    private Object status(Storefront.Req r) {
        String id = r.f("emailOrMobile");
        Storefront.Customer c = sf.findCustomer(id);
        if (c != null) {
            if (r.fi("sendOtp") == 1) sf.sendOtp(id, "to log in to Storefront");
            return map("status", "FOUND", "matches", new ArrayList<>());
        }
        List<Object> matches = new ArrayList<>();
        for (Legacy l : legacy) if (!l.migrated && l.mobile.equals(id)) matches.add(map("email", l.email, "hash", l.hash));
        return map("status", id.matches(MOBILE) || id.matches(EMAIL) ? "NOT_FOUND" : "INVALID", "matches", matches);
    }

    /** An inline SVG (150x50, as the app expects) showing the text to type. */
    private Object captcha(Storefront.Req r) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) text.append(abc.charAt(Storefront.RND.nextInt(abc.length())));
        sf.newCaptcha(r.s, text.toString());
        return r.html("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"150\" height=\"50\" viewBox=\"0 0 150 50\">"
                + "<rect width=\"150\" height=\"50\" fill=\"#f4f4f4\"/><line x1=\"0\" y1=\"35\" x2=\"150\" y2=\"15\" stroke=\"#bbb\"/>"
                + "<text x=\"18\" y=\"34\" font-family=\"monospace\" font-size=\"26\" letter-spacing=\"4\" fill=\"#333\">"
                + text + "</text></svg>");
    }

    private Object login(Storefront.Req r) {
        String id = r.f("emailOrMobile");
        Storefront.Customer c = sf.findCustomer(id);
        if (c == null) return err("No account found for " + id);
        if (r.fi("otpLogin") == 1) {
            if (!sf.checkOtp(id, r.f("otp"))) return err("Invalid OTP. Please try again");
        } else {
            String captcha = r.s.captcha;
            r.s.captcha = null;
            if (captcha == null || !captcha.equalsIgnoreCase(r.f("ucaptcha"))) return err("The captcha text does not match");
            if (c.password == null || !c.password.equals(r.f("passwd"))) return err("Wrong password");
        }
        logIn(r, c);
        return ok();
    }

    private Object soft(Storefront.Req r) {
        String mobile = r.f("mobile");
        if (!mobile.matches(MOBILE)) return err("Please enter a valid 10-digit mobile number");
        r.s.pendingMobile = mobile;
        r.s.migrate = null;
        r.s.fbId = null;
        sf.sendOtp(mobile, "to verify your mobile number");
        return ok();
    }

    private Object verifyMobileAuth(Storefront.Req r) {
        String mobile = r.f("mobile");
        if (!mobile.equals(r.s.pendingMobile)) return err("Please request an OTP for " + mobile + " first");
        if (!sf.checkOtp(mobile, r.f("otp"))) return err("Invalid OTP. Please try again");
        Storefront.Customer c = sf.findCustomer(mobile);
        Legacy l = r.s.migrate;
        if (c == null && l != null) {
            c = create(mobile, l.name, sf.findCustomer(l.email) == null ? l.email : null, l.password);
            l.migrated = true;
        }
        r.s.migrate = null;
        r.s.pendingMobile = null;
        if (c == null) {
            r.s.verifiedMobile = mobile;
            return ok("isNew", true);
        }
        logIn(r, c);
        return ok("isNew", false);
    }

    private Object register(Storefront.Req r) {
        String mobile = r.js("mobile"), name = r.js("name"), email = r.js("email"), passwd = r.js("passwd");
        if (!mobile.equals(r.s.verifiedMobile)) return err("Please verify your mobile number first");
        if (name.isEmpty()) return err("Please enter your name");
        if (!email.isEmpty() && !email.matches(EMAIL)) return err("Please enter a valid email address");
        if (!email.isEmpty() && sf.findCustomer(email) != null) return err("An account with this email already exists");
        if (sf.findCustomer(mobile) != null) return err("An account with this mobile number already exists");
        if (passwd.length() < 5) return err("The password must have at least 5 characters");
        Storefront.Customer c = create(mobile, name, email, passwd);
        c.subscribed = r.jb("subscribe");
        c.fbid = r.s.fbId;
        r.s.verifiedMobile = null;
        r.s.fbId = null;
        logIn(r, c);
        return ok();
    }

    /** email carries a legacy profile's hash, or (with fbid) the Facebook e-mail; an OTP then goes to the mobile. */
    private Object migrate(Storefront.Req r) {
        String mobile = r.f("mobile");
        if (!mobile.matches(MOBILE)) return err("Please log in with your 10-digit mobile number");
        if (!r.f("fbid").isEmpty()) {
            if (!r.f("email").matches(EMAIL)) return err("Your Facebook profile has no valid email address");
            r.s.fbId = r.f("fbid");
            r.s.migrate = null;
        } else {
            Legacy found = null;
            for (Legacy l : legacy) if (l.hash.equals(r.f("email")) && !l.migrated) found = l;
            if (found == null) return err("This profile was not found");
            if (r.f("passwd").isEmpty()) return err("Please enter the password of " + found.email);
            if (!found.password.equals(r.f("passwd"))) return err("Wrong password for " + found.email);
            r.s.migrate = found;
        }
        r.s.pendingMobile = mobile;
        sf.sendOtp(mobile, "to verify your mobile number");
        return ok();
    }

    private Object forgot(Storefront.Req r) {
        String id = r.f("emailOrMobile");
        boolean known = sf.findCustomer(id) != null;
        for (Legacy l : legacy) known |= !l.migrated && l.email.equalsIgnoreCase(id);
        if (!known) return err("No account found for " + id);
        r.s.forgotId = id;
        r.s.forgotToken = null;
        sf.sendOtp(id, "to reset your password");
        return ok();
    }

    private Object verifyForgot(Storefront.Req r) {
        String id = r.f("emailOrMobile");
        if (!id.equalsIgnoreCase(r.s.forgotId) || !sf.checkOtp(id, r.f("otp"))) return err("Invalid OTP. Please try again");
        r.s.forgotToken = Storefront.token(32);
        return ok("token", r.s.forgotToken);
    }

    private Object reset(Storefront.Req r) {
        String id = r.f("emailOrMobile");
        if (r.s.forgotToken == null || !r.s.forgotToken.equals(r.f("token")) || !id.equalsIgnoreCase(r.s.forgotId))
            return err("This reset request has expired. Please ask for a new OTP");
        if (r.f("passwd").length() < 5) return err("The password must have at least 5 characters");
        r.s.forgotToken = null;
        Storefront.Customer c = sf.findCustomer(id);
        if (c != null) {
            c.password = r.f("passwd");
            logIn(r, c);
        } else for (Legacy l : legacy) if (l.email.equalsIgnoreCase(id)) l.password = r.f("passwd");
        return ok();
    }

    private Object facebook(Storefront.Req r) {
        for (Storefront.Customer c : sf.customers)
            if (r.f("id").equals(c.fbid) || (!r.f("email").isEmpty() && r.f("email").equalsIgnoreCase(c.email))) {
                c.fbid = r.f("id");
                logIn(r, c);
                return ok();
            }
        return err("No account is linked to this Facebook profile. Please sign up");
    }

    private Object profile(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        if (c == null) return map();
        return map("id", String.valueOf(c.id), "identifier", "customer-" + c.id, "email", c.email, "mobile", c.mobile,
                "firstname", c.firstname, "lastname", c.lastname, "fullname", c.fullname(), "name", c.fullname());
    }

    private Object updateProfile(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        if (c == null) return err("Please login");
        String name = r.js("name").isEmpty() ? r.js("fullname") : r.js("name"), email = r.js("email");
        if (name.isEmpty()) return err("Please enter your name");
        if (!email.isEmpty() && !email.matches(EMAIL)) return err("Please enter a valid email address");
        Storefront.Customer other = sf.findCustomer(email);
        if (other != null && other != c) return err("An account with this email already exists");
        c.setName(name);
        c.email = email.isEmpty() ? null : email;
        return ok();
    }

    private Object changePassword(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        if (c == null) return err("Please login");
        if (!r.f("old_passwd").equals(c.password)) return err("Your current password is wrong");
        if (r.f("passwd").length() < 5) return err("The new password must have at least 5 characters");
        if (!r.f("passwd").equals(r.f("confirmation"))) return err("The passwords do not match");
        c.password = r.f("passwd");
        return ok();
    }

    private Object changeMobile(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        String mobile = r.f("mobile");
        if (c == null) return err("Please login");
        if (!mobile.matches(MOBILE)) return err("Please enter a valid 10-digit mobile number");
        if (mobile.equals(c.mobile)) return err("This is already your mobile number");
        if (sf.findCustomer(mobile) != null) return err("This mobile number is already registered");
        r.s.newMobile = mobile;
        sf.sendOtp(mobile, "to change your mobile number");
        return ok();
    }

    private Object verifyMobile(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        String mobile = r.f("mobile");
        if (c == null) return err("Please login");
        if (!mobile.equals(r.s.newMobile)) return err("Please request an OTP for " + mobile + " first");
        if (c.password != null && !c.password.equals(r.f("passwd"))) return err("Wrong password");
        if (!sf.checkOtp(mobile, r.f("otp"))) return err("Invalid OTP. Please try again");
        c.mobile = mobile;
        r.s.newMobile = null;
        return ok();
    }
}
