package code;

/**
 * Thrown when a file cannot be copied.
 */
public class CopyException extends Exception {

    public CopyException(String message) {
        super(message);
    }
}
