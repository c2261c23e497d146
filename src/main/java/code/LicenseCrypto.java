package code;

// SKELETON: to be completed under its issue
public class LicenseCrypto {
    public static boolean isValidSystemId(String id) { return false; }
    public static String createRequestInfo(String user, String organisation, String email, String version) throws LicenseException { throw new LicenseException("TODO"); }
}
