package code;

/**
 * A licence, or a request for one, that cannot be taken.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
