package code;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * This machine's id (a hash of its host name and network hardware addresses) and the
 * licence request text that carries it.
 */
public class LicenseCrypto {

    /**
         * @return true when the id is this machine's id.
         */
    public static boolean isValidSystemId(String id) throws LicenseException, NoSuchAlgorithmException {
        return getSystemId().equals(id);
    }

    /**
         * @return the text of a licence request for this machine.
         * @throws LicenseException when the user or the email is empty.
         */
    public static String createRequestInfo(String user, String organisation, String email, String version)
            throws LicenseException, NoSuchAlgorithmException {
        if (user == null || user.trim().length() == 0) {
            throw new LicenseException("Please enter your name...");
        }
        if (email == null || email.trim().length() == 0) {
            throw new LicenseException("Please enter your email address...");
        }
        return "Name: " + user + "\n"
                + "Organisation: " + (organisation == null ? "" : organisation) + "\n"
                + "Email: " + email + "\n"
                + "Version: " + version + "\n"
                + "System ID: " + getSystemId() + "\n";
    }

    /**
         * @return this machine's id: SHA-256 of its host name and sorted hardware addresses, in hex.
         */
    private static String getSystemId() throws LicenseException, NoSuchAlgorithmException {
        try {
            List parts = new ArrayList();
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    parts.add(toHex(mac));
                }
            }
            Collections.sort(parts);
            parts.add(0, InetAddress.getLocalHost().getHostName());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(parts.toString().getBytes("UTF-8")));
        } catch (IOException e) {
            throw new LicenseException("Unable to identify this machine: " + e.getMessage());
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }
}
