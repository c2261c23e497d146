package code;

// SKELETON: to be completed under its issue
public class RegistryUtils {
    public static void setValue(int hkey, String key, String name, String value) {}
}
