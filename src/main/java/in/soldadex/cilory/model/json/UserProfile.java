package in.soldadex.cilory.model.json;

/**
 * A profile that matches a login id, offered for migration; "hash" identifies it to the server.
 */
public class UserProfile {
    private String email;
    private String hash;

    public String getEmail() {
        return email;
    }

    public String getHash() {
        return hash;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
