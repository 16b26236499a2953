package cn.net.ixrenex.core.utils;

import cn.hutool.core.util.IdUtil;
import cn.hutool.jwt.JWT;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Login tokens: a JWT carrying the username and a unique id (each login its own session), signed with the user's
 * stored password hash. Expiry is the cache's.
 */
public class JwtUtils {

    public static String sign(String username, String secret) {
        return JWT.create().setPayload("username", username).setIssuedAt(new Date()).setJWTId(IdUtil.fastSimpleUUID())
                .setKey(secret.getBytes(StandardCharsets.UTF_8)).sign();
    }

    /**
     * The username claim, read without the key; null for a token that is no JWT.
     */
    public static String getUsername(String token) {
        try {
            Object username = JWT.of(token).getPayload("username");
            return username == null ? null : username.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
