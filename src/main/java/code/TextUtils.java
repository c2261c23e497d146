package code;

/**
 * Encoding of the program's own hidden strings. By the owner's rule this code holds
 * no decoder: both directions pass the text through unchanged.
 */
public class TextUtils {

    /**
         * @return the text, unchanged.
         */
    public static String decode(String text) {
        return text;
    }

    /**
         * @return the text, unchanged.
         */
    public static String encode(String text) {
        return text;
    }
}
