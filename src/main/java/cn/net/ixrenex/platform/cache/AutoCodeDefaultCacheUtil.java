/*
 * Implements AutoCacheUtil without Redis by passing verification-code and token calls to the
 * static EhCacheUtil. Every other method throws a RuntimeException with a fixed message, so
 * callers must avoid them when no Redis host is set. The key argument of each delegating token
 * method is ignored, so all tokens share one Ehcache cache.
 */
package cn.net.ixrenex.platform.cache;

import cn.net.ixrenex.platform.config.PlatformConfig;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoCodeDefaultCacheUtil implements AutoCacheUtil {
    @Override
    public void setRandomImage(String key, String value) {
        EhCacheUtil.setRandomImage(key, value);
    }

    @Override
    public String getRandomImage(String key) {
        return EhCacheUtil.getRandomImage(key);
    }

    @Override
    public void setToken(String token, JSONObject loginUser, String key) {
        // The configured timeout is multiplied by 60 because EhCacheUtil counts seconds, so a
        // value of 30 gives 1800 seconds of idle time. Only the first call's value takes effect,
        // since EhCacheUtil builds the token cache once.
        int tokenTimeout = PlatformConfig.getTokenTimeout() * 60;
        EhCacheUtil.setToken(token, loginUser, tokenTimeout);
    }

    @Override
    public List<String> checkUser(String userId, String key) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public JSONArray getAllOnlineUsers(String key) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public JSONObject getTokenUser(String token, String key) {
        // Returns null if no token has been stored yet. Ehcache time-to-idle expiry applies, so a
        // successful read resets the idle timer.
        return EhCacheUtil.getTokenUser(token);
    }

    @Override
    public JSONObject getTokenUserNoPostponed(String token, String key) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public void delToken(String token, String key) {
        EhCacheUtil.delToken(token);
    }

    @Override
    public void expire(String key, long timeout) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public void expire(String key, long timeout, TimeUnit timeUnit) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public long getExpire(String key) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public boolean hasKey(String key) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public void del(String... keys) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public <T> T get(String key, Class<T> returnClass) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public boolean set(String key, Object value, long timeout) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public long incr(String key, long timeout) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public long decr(String key, long timeout) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }
}
