/*
 * Exercises token sessions through the injected AutoCacheUtil, which the first test requires to be
 * the Redis implementation. Each test logs in through the inherited Api helpers. It then calls the
 * online-list, kick-off and token-check endpoints while reading or shortening the token's
 * time-to-live in the cache. The last test builds the default cache by hand and only stores, reads
 * and deletes one token.
 */
package cn.net.ixrenex.platform.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.platform.Api;
import cn.net.ixrenex.platform.cache.AutoCacheUtil;
import cn.net.ixrenex.platform.cache.AutoCodeDefaultCacheUtil;
import cn.net.ixrenex.platform.cache.RedisCacheUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The sessions kept in Redis (which every test runs with), listed, extended and ended; and the EhCache default. */
class RedisSessionTest extends Api {
    @Autowired
    private AutoCacheUtil cacheUtil;

    /**
     * Lists the sessions of one client kind; every call here passes "N", the same flag given to
     * kickOff and kickAll.
     */
    private JSONArray online(String isMobile) throws Exception {
        return post("/platform/platformSetting/online", JSONObject.of("isMobile", isMobile)).getJSONArray("data");
    }

    @Test
    void onlineSessionsAreListedAndEnded() throws Exception {
        assertTrue(cacheUtil instanceof RedisCacheUtil);
        String first = login("admin", "admin123");
        String second = login("admin", "admin123");
        JSONArray sessions = online("N");
        assertTrue(sessions.stream().anyMatch(s -> ((JSONObject) s).getString("key").endsWith(second)));
        assertTrue(sessions.getJSONObject(0).getLocalDateTime("createTime") != null);
        post("/platform/platformSetting/kickOff", JSONObject.of("isMobile", "N", "token", second));
        // Only the kicked token changes to code 7, while the other login still gets 1, until
        // kickAll ends it as well.
        assertEquals(7, post("/platform/checkToken", "{}", second).getIntValue("code"));
        assertEquals(1, post("/platform/checkToken", "{}", first).getIntValue("code"));
        post("/platform/platformSetting/kickAll", JSONObject.of("isMobile", "N"));
        assertEquals(7, post("/platform/checkToken", "{}", first).getIntValue("code"));
    }

    @Test
    void useExtendsTheSessionUntilItIdlesOut() throws Exception {
        String token = login("admin", "admin123");
        // The key is built in the same form the cache stores tokens under, so its time-to-live can
        // be read and set directly.
        String key = "platform:token:" + token;
        cacheUtil.expire(key, 100);
        // The no-postpone read leaves the shortened 100 seconds in place, as the next assertion
        // checks.
        cacheUtil.getTokenUserNoPostponed(token, "N");
        assertTrue(cacheUtil.getExpire(key) <= 100);
        assertEquals(1, post("/platform/checkToken", "{}", token).getIntValue("code"));
        // A checked request resets the session to 30 minutes: 1800 seconds with 10 seconds of
        // slack, so more than 1790 must remain.
        assertTrue(cacheUtil.getExpire(key) > 30 * 60 - 10);
        cacheUtil.expire(key, 1);
        // One second of life and a 1.5 second sleep let the key expire before the next check.
        Thread.sleep(1500);
        assertEquals(7, post("/platform/checkToken", "{}", token).getIntValue("code"));
    }

    @Test
    void defaultCacheKeepsTokens() {
        // Created with new rather than injected, so this test does not depend on which cache the
        // context chose.
        AutoCacheUtil ehCache = new AutoCodeDefaultCacheUtil();
        ehCache.setToken("t1", JSONObject.of("username", "admin"), "N");
        assertEquals("admin", ehCache.getTokenUser("t1", "N").getString("username"));
        ehCache.delToken("t1", "N");
        assertNull(ehCache.getTokenUser("t1", "N"));
    }
}
