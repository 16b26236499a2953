/*
 * Implements the cache on Redis using strings only: objects are stored as fastjson text and parsed
 * back on get. The key argument picks the session prefix, which keeps PC and mobile logins apart,
 * and the online-user listing scans one prefix at a time. getTokenUser renews a session's lifetime
 * on each read, while getTokenUserNoPostponed reads without renewing. checkUser uses the
 * non-renewing read, so looking at sessions does not extend them.
 */
package cn.net.ixrenex.platform.cache;

import cn.net.ixrenex.platform.config.PlatformConfig;
import cn.net.ixrenex.platform.constants.PlatformConstant;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The platform cache in Redis: sessions under platform:token: (PC, key "N") and platform:mtoken: (mobile, key "Y"),
 * each the user's JSON with its createTime, living PlatformConfig.getTokenTimeout() minutes since its last use.
 */
public class RedisCacheUtil implements AutoCacheUtil {
    private static final String RANDOM_IMAGE = "platform:randomImage:";
    private final StringRedisTemplate redis;

    public RedisCacheUtil(RedisTemplate redisTemplate, StringRedisTemplate stringRedisTemplate) {
        this.redis = stringRedisTemplate;
    }

    private static String tokenKey(String token, String key) {
        // Any key other than "Y", null included, selects the PC prefix.
        return ("Y".equals(key) ? PlatformConstant.M_PREFIX_USER_TOKEN : PlatformConstant.PREFIX_USER_TOKEN) + token;
    }

    @Override
    public void setRandomImage(String key, String value) {
        // The value expires after five minutes.
        redis.opsForValue().set(RANDOM_IMAGE + key, value, 5, TimeUnit.MINUTES);
    }

    @Override
    public String getRandomImage(String key) {
        // getAndDelete makes each value readable once; a second read, or a read after expiry,
        // gives null.
        return redis.opsForValue().getAndDelete(RANDOM_IMAGE + key);
    }

    @Override
    public void setToken(String token, JSONObject user, String key) {
        JSONObject session = user.clone();
        // createTime is set only when absent, so storing a session again keeps its first creation
        // time. The clone leaves the caller's object unchanged.
        session.putIfAbsent("createTime", LocalDateTime.now());
        redis.opsForValue().set(tokenKey(token, key), session.toJSONString(), PlatformConfig.getTokenTimeout(), TimeUnit.MINUTES);
    }

    @Override
    public List<String> checkUser(String token, String key) {
        // The result holds the cache keys of every session under this prefix with the same
        // username, the caller's own session included; an unknown token gives an empty list.
        JSONObject user = getTokenUserNoPostponed(token, key);
        List<String> keys = new ArrayList<>();
        for (Object session : getAllOnlineUsers(key)) {
            if (user != null && user.getString("username").equals(((JSONObject) session).getString("username"))) {
                keys.add(((JSONObject) session).getString("key"));
            }
        }
        return keys;
    }

    @Override
    public JSONArray getAllOnlineUsers(String key) {
        // An empty token yields the bare prefix, which serves both as the scan pattern's stem and
        // as the length to cut off to get each token back.
        String prefix = tokenKey("", key);
        JSONArray users = new JSONArray();
        // KEYS matches the pattern against the whole keyspace in one call.
        Set<String> keys = redis.keys(prefix + "*");
        for (String cacheKey : keys) {
            JSONObject user = get(cacheKey, JSONObject.class);
            // A session that expires between the scan and the read is skipped.
            if (user != null) {
                user.put("key", cacheKey);
                user.put("token", cacheKey.substring(prefix.length()));
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public JSONObject getTokenUser(String token, String key) {
        JSONObject user = getTokenUserNoPostponed(token, key);
        if (user != null) {
            // Each successful read restarts the full timeout, so a session expires only after that
            // many idle minutes.
            expire(tokenKey(token, key), PlatformConfig.getTokenTimeout(), TimeUnit.MINUTES);
        }
        return user;
    }

    @Override
    public JSONObject getTokenUserNoPostponed(String token, String key) {
        return get(tokenKey(token, key), JSONObject.class);
    }

    @Override
    public void delToken(String token, String key) {
        redis.delete(tokenKey(token, key));
    }

    @Override
    public void expire(String key, long timeout) {
        // The two-argument form counts in seconds, unlike the session timeout, which is in
        // minutes.
        expire(key, timeout, TimeUnit.SECONDS);
    }

    @Override
    public void expire(String key, long timeout, TimeUnit timeUnit) {
        redis.expire(key, timeout, timeUnit);
    }

    @Override
    public long getExpire(String key) {
        Long seconds = redis.getExpire(key, TimeUnit.SECONDS);
        // A null reply maps to -2, the Redis value for a missing key; -1 means the key has no
        // expiry.
        return seconds == null ? -2 : seconds;
    }

    @Override
    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(redis.hasKey(key));
    }

    @Override
    public void del(String... keys) {
        redis.delete(List.of(keys));
    }

    @Override
    public <T> T get(String key, Class<T> returnClass) {
        String value = redis.opsForValue().get(key);
        // Strings are returned as stored and anything else is parsed from JSON, matching set,
        // which stores strings raw and other values as JSON.
        if (value == null || returnClass == String.class) {
            return returnClass.cast(value);
        }
        return JSON.parseObject(value, returnClass);
    }

    @Override
    public boolean set(String key, Object value, long timeout) {
        String text = value instanceof String s ? s : JSON.toJSONString(value);
        redis.opsForValue().set(key, text, timeout, TimeUnit.SECONDS);
        return true;
    }

    @Override
    public long incr(String key, long timeout) {
        Long value = redis.opsForValue().increment(key);
        // The timeout is reset on every change, so the counter lives timeout seconds after its
        // last change. Example: incr("k", 60) three times, 30 seconds apart, keeps it until 60
        // seconds after the third call.
        expire(key, timeout);
        // A null reply counts as 0.
        return value == null ? 0 : value;
    }

    @Override
    public long decr(String key, long timeout) {
        Long value = redis.opsForValue().decrement(key);
        expire(key, timeout);
        return value == null ? 0 : value;
    }
}
