/*
 * Creates 2048-bit RSA key pairs through Hutool and exports each key as Base64 text of its encoded
 * form, which is X.509 for the public key and PKCS#8 for the private key in the standard Java
 * providers.
 */
package cn.net.ixrenex.core.utils;

import cn.hutool.crypto.SecureUtil;

import java.security.KeyPair;
import java.util.Base64;

public class RSAUtils {

    public static KeyPair generateKeyPair() {
        return SecureUtil.generateKeyPair("RSA", 2048);
    }

    public static String getPublicKeyBase64(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public static String getPrivateKeyBase64(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }
}
