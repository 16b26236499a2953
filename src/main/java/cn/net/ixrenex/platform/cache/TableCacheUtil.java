/*
 * Implements AutoCacheUtil on a local EhCacheUtil store, passing random-image codes and
 * login-token calls straight through to it. Tokens get a lifetime taken from the configured token
 * timeout. Every generic key-value, expiry and counter method throws a RuntimeException saying
 * Redis is not integrated, so callers that need those methods fail at runtime with this
 * implementation.
 */
package cn.net.ixrenex.platform.cache;

import cn.net.ixrenex.platform.config.PlatformConfig;

import com.alibaba.fastjson2.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * 单表缓存管理（针对单表应用进行缓存管理）
 *
 */
public class TableCacheUtil implements AutoCacheUtil{

    @Override
    public void setRandomImage(String key, String code) {
        EhCacheUtil.setRandomImage(key, code);
    }

    @Override
    public String getRandomImage(String key) {
        return EhCacheUtil.getRandomImage(key);
    }

    @Override
    public void setToken(String token, String userName, JSONObject sysUser) {
        // The configured timeout is multiplied by 60, so it is read as minutes and passed on as
        // seconds; for example, a timeout of 30 gives a liveTime of 1800.
        int liveTime = PlatformConfig.getTokenTimeout() * 60;//缓存时间
        EhCacheUtil.setToken(token, userName, sysUser, liveTime);
    }

    @Override
    public JSONObject getTokenUser(String token) {
        return EhCacheUtil.getTokenUser(token);
    }

    @Override
    public void delToken(String token) {
        EhCacheUtil.delToken(token);
    }

    @Override
    public void expire(String key, long time) {
        // The message says the system has no Redis integration and the feature cannot be used;
        // this method and the eight below throw the same unchecked exception, without touching
        // EhCacheUtil.
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public void expire(String key, long time, TimeUnit timeUnit) {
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
    public void del(String... key) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public <T> T get(String key, Class<T> returnType) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public boolean set(String key, Object value, long time) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public long incr(String key, long delta) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }

    @Override
    public long decr(String key, long delta) {
        throw new RuntimeException("系统没有集成Redis数据库，不能使用该功能！");
    }
}
