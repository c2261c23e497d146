package code;

// SKELETON: to be completed under its issue
public class TextUtils {
    public static String decode(String text) { return text; }
    public static String encode(String text) { return text; }
}
