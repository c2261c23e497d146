package code;

// SKELETON: to be completed under its issue
public class LicenseException extends Exception {
    public LicenseException(String message) { super(message); }
}
