/*
 * Declares the cache operations the platform uses: one-time verification codes, login tokens
 * mapped to user JSON, and generic keyed values with expiry and counters. AutoCacheConfig supplies
 * either RedisCacheUtil or AutoCodeDefaultCacheUtil as the implementation.
 */
package cn.net.ixrenex.platform.cache;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface AutoCacheUtil {
    void setRandomImage(String key, String value);

    String getRandomImage(String key);

    /**
     * In the Ehcache implementation the key argument is ignored.
     */
    void setToken(String token, JSONObject user, String key);

    List<String> checkUser(String token, String key);

    JSONArray getAllOnlineUsers(String key);

    JSONObject getTokenUser(String token, String key);

    JSONObject getTokenUserNoPostponed(String token, String key);

    void delToken(String token, String key);

    void expire(String key, long timeout);

    void expire(String key, long timeout, TimeUnit timeUnit);

    long getExpire(String key);

    boolean hasKey(String key);

    void del(String... keys);

    <T> T get(String key, Class<T> returnClass);

    boolean set(String key, Object value, long timeout);

    long incr(String key, long timeout);

    long decr(String key, long timeout);
}
