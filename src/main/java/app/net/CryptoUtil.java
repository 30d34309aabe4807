package app.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Turns key material into the text key the log is encrypted with.
 */
public class CryptoUtil {

    /** SHA-256 of the text, Base64 without line breaks; "" when the digest is unavailable. */
    public static String encrypt(String text) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(sha.digest(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
