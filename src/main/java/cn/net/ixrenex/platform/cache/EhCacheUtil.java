/*
 * Holds two lazily built Ehcache caches in static fields: one for verification strings that are
 * read only once, and one mapping tokens to user JSON. The writers and the verification reader are
 * synchronized so that each cache is built once. Token reads and deletes are not synchronized, and
 * until a token has been stored they return null or do nothing.
 */
package cn.net.ixrenex.platform.cache;

import com.alibaba.fastjson2.JSONObject;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

public class EhCacheUtil {
    private static Cache<String, String> verificationCodeCache;
    private static Cache<String, JSONObject> tokenCache;

    /**
     * Builds and starts a new CacheManager on each call, holding one heap cache of up to 10,000
     * entries that expire after liveTime seconds without access; the manager itself is not kept.
     */
    public static <V> Cache<String, V> createCache(String cacheName, Class<V> value, int liveTime) {
        CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .withCache(cacheName, CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, value, ResourcePoolsBuilder.heap(10_000))
                        .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.of(liveTime, ChronoUnit.SECONDS)))
                )
                .build(true);
        return cacheManager.getCache(cacheName, String.class, value);
    }

    public static synchronized void setRandomImage(String key, String randomStr) {
        if(verificationCodeCache == null) {
           verificationCodeCache = createCache("verificationCodeCache", String.class, 60 * 5);
        }
        verificationCodeCache.put(key, randomStr);
    }

    public static synchronized String getRandomImage(String key) {
        if(verificationCodeCache == null) {
            verificationCodeCache = createCache("verificationCodeCache", String.class, 60 * 5);
        }
        String value = verificationCodeCache.get(key);
        // Removing the entry after the read makes each code usable once; a second lookup returns
        // null.
        verificationCodeCache.remove(key);
        return value;
    }

    public static synchronized void setToken(String token, JSONObject loginUser, int liveTime) {
        if(tokenCache == null) {
            // liveTime is used only the first time; later calls keep the expiry chosen then.
            tokenCache = createCache("platformLoginToken", JSONObject.class, liveTime);
        }
        tokenCache.put(token, loginUser);
    }

    public static JSONObject getTokenUser(String token) {
        if(tokenCache == null) {
            return null;
        }
        return tokenCache.get(token);
    }

    public static void delToken(String token) {
        if(tokenCache != null) {
            tokenCache.remove(token);
        }
    }
}
