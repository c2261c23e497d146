package code;

// SKELETON: to be completed under its issue
public class SignatureVerifier {
    public static boolean verify(java.io.InputStream model, int modelSize, java.io.InputStream signature, int signatureSize) { return false; }
}
