/*
 * Holds a version string and a force-upgrade flag. forceUpgrade is a primitive and reads as false
 * until set, while version starts null.
 */
package in.soldadex.cilory.model.json;

public class Version {

    private String version;
    private boolean forceUpgrade;

    public String getVersion() {
        return version;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
