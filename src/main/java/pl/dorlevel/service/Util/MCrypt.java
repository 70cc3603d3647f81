package pl.dorlevel.service.Util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the documents sent to the API. The key and IV are placeholders, like the keys
 * in AppConstants; the real ones are the API's.
 */
public class MCrypt {

    private static final String IV = "YOUR_16_BYTE_IV_";
    private static final String SECRET_KEY = "YOUR_16_BYTEKEY_";

    private final IvParameterSpec ivSpec;
    private final SecretKeySpec keySpec;

    public MCrypt() {
        ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
        keySpec = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

}
