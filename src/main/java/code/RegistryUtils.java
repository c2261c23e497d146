package code;

import org.apache.log4j.Logger;

/**
 * 
 * Windows registry writes, through the system's reg command (Windows only).
 * 
 */
public class RegistryUtils {

    private static Logger log = Logger.getLogger(RegistryUtils.class);

    /**
         * Writes a string value.
         * @param hkey the root key: -2147483646 for HKEY_LOCAL_MACHINE, else HKEY_CURRENT_USER.
         * @param key the key under the root.
         * @param name the value's name.
         * @param value the value.
         */
    public static void setValue(int hkey, String key, String name, String value) {
        String root = hkey == -2147483646 ? "HKLM" : "HKCU";
        try {
            Process process = new ProcessBuilder("reg", "add", root + "\\" + key, "/v", name,
                    "/t", "REG_SZ", "/d", value, "/f").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                log.warn("Unable to write registry value " + root + "\\" + key + "\\" + name);
            }
        } catch (Exception e) {
            log.warn("Unable to write registry value " + root + "\\" + key + "\\" + name + "... " + e.getMessage());
        }
    }
}
