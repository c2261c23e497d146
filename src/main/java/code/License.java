package code;

// SKELETON: to be completed under its issue
public class License {
    private String errorMessage;
    private LicenseType type = LicenseType.FREE;
    public void setName(String name) {}
    public void setOwner(String owner) {}
    public void setContact(String contact) {}
    public void setVersion(String version) {}
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getErrorMessage() { return errorMessage; }
    public boolean isExpired() { return false; }
    public String getSystemId() { return null; }
    public LicenseType getType() { return type; }
}
