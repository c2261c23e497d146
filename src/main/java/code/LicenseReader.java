package code;

// SKELETON: to be completed under its issue
public class LicenseReader {
    public static License read(java.io.InputStream in) throws LicenseException { throw new LicenseException("TODO"); }
}
