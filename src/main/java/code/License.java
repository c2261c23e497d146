package code;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The licence the program runs under: FREE unless a signed licence file for this
 * machine has been loaded.
 */
public class License implements Serializable {

    private String name;
    private String owner;
    private String contact;
    private String version;
    private LicenseType type = LicenseType.FREE;
    private Date expiry;
    private String systemId;
    private String errorMessage;

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public LicenseType getType() {
        return type;
    }

    public void setType(LicenseType type) {
        this.type = type;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
         * @param errorMessage why no licence file was taken; a blank text is no message,
         * so the free-version notice is shown in its place.
         */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage == null || errorMessage.length() == 0 ? null : errorMessage;
    }

    /**
         * @return true when the licence has an expiry date that has passed.
         */
    public boolean isExpired() {
        return expiry != null && expiry.before(new Date());
    }

    public String toString() {
        StringBuffer text = new StringBuffer("License: " + type);
        String[] parts = {name, version, owner, contact};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].length() > 0) {
                text.append(" - ").append(parts[i]);
            }
        }
        if (expiry != null) {
            text.append(" - Expires: ").append(new SimpleDateFormat("yyyy-MM-dd").format(expiry));
        }
        return text.toString();
    }
}
