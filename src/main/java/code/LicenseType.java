package code;

/**
 * The kinds of license.
 */
public enum LicenseType {
    FREE, REGISTERED
}
