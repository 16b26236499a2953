package cn.net.ixrenex.core.utils;

import cn.hutool.crypto.SecureUtil;

import java.util.Base64;

public class AESUtils {

    /**
     * A new random 128-bit AES key, Base64-encoded.
     */
    public static String generateAES128Key() {
        return Base64.getEncoder().encodeToString(SecureUtil.generateKey("AES", 128).getEncoded());
    }
}
