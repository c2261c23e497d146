package code;

import java.io.DataInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.log4j.Logger;

/**
 * Checks the signature of a licence file against the maker's public key. This code
 * does not hold that key (none is made or shipped), so every check refuses.
 */
public class SignatureVerifier {

    /** The maker's public key (X.509 encoded): not held by this code. */
    private static final byte[] PUBLIC_KEY = new byte[0];

    private static final Logger log = Logger.getLogger(SignatureVerifier.class);

    /**
         * @return true only when the signature was made over the model with the maker's key.
         */
    public static boolean verify(InputStream model, int modelSize, InputStream signature, int signatureSize) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(PUBLIC_KEY));
            byte[] modelBytes = new byte[modelSize];
            byte[] signatureBytes = new byte[signatureSize];
            new DataInputStream(model).readFully(modelBytes);
            new DataInputStream(signature).readFully(signatureBytes);
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(key);
            check.update(modelBytes);
            return check.verify(signatureBytes);
        } catch (Exception e) {
            log.error("License signature not verified: " + e);
            return false;
        }
    }
}
