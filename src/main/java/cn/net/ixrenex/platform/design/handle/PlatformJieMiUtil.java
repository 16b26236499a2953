/*
 * AES helpers with a fixed key. encrypt returns the Base64 of the ciphertext, and decrypt reverses
 * this and parses the plaintext as JSON. AutoCodeHandle uses decrypt to read license.lic.
 */
package cn.net.ixrenex.platform.design.handle;

import com.alibaba.fastjson2.JSONObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PlatformJieMiUtil {
    private static final String ALGORITHM = "AES";
    /**
     * Used as raw bytes from getBytes(); AES takes 16, 24 or 32 key bytes, and any other length
     * makes init throw InvalidKeyException.
     */
    private static final String KEY = "YOUR_16_BYTE_KEY";

    /**
     * Key and data bytes use the platform default charset, so the output depends on it; any cipher
     * failure is rethrown as a RuntimeException.
     */
    public static String encrypt(String data){
        try{
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            SecretKeySpec secretKey = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedBytes = cipher.doFinal(data.getBytes());
            return Base64.getEncoder().encodeToString(encryptedBytes);
        }catch (NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | InvalidKeyException |
                IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cipher failures, such as data made with another key, give an empty JSONObject instead of an
     * exception; input that is not valid Base64 makes the decoder throw IllegalArgumentException,
     * which is not caught here.
     */
    public static JSONObject decrypt(String encryptedData){
        try{
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            SecretKeySpec secretKey = new SecretKeySpec(KEY.getBytes(), ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedData);
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            // The bytes are decoded with the platform default charset, matching encrypt.
            String sourceStr = new String(decryptedBytes);
            return JSONObject.parseObject(sourceStr);
        }catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException |
                NoSuchPaddingException e) {
            return new JSONObject();
        }
    }
}
