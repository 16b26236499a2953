/*
 * Keeps the user object, token and client IP of the current thread in three ThreadLocals. Setters
 * bind them and getters read them back, so each value is seen only by code on the thread that set
 * it. The named getters read single keys of the user object.
 */
package cn.net.ixrenex.core.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * The signed-in user, token and client IP of the current request, bound by the login interceptor.
 */
public class UserThreadLocalUtils {
    private static final ThreadLocal<JSONObject> USER = new ThreadLocal<>();
    private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();
    private static final ThreadLocal<String> CLIENT_IP = new ThreadLocal<>();

    /**
     * Removes all three values, so a reused pooled thread does not carry one request's user, token
     * or IP into the next.
     */
    public static void clear() {
        USER.remove();
        TOKEN.remove();
        CLIENT_IP.remove();
    }

    public static void setClientIp(String ip) {
        CLIENT_IP.set(ip);
    }

    public static void put(JSONObject user) {
        USER.set(user);
    }

    public static JSONObject get() {
        return USER.get();
    }

    public static void setToken(String token) {
        TOKEN.set(token);
    }

    public static String getToken() {
        return TOKEN.get();
    }

    /**
     * Null when no user is bound, so the named getters return null rather than throw.
     */
    private static String value(String key) {
        JSONObject user = USER.get();
        return user == null ? null : user.getString(key);
    }

    public static String getUserName() {
        return value("username");
    }

    public static String getRealName() {
        return value("fullname");
    }

    public static String getOrgCode() {
        return value("orgCode");
    }

    public static String getOrgName() {
        return value("orgName");
    }

    public static String getEmail() {
        return value("email");
    }

    public static String getPhone() {
        return value("phone");
    }

    public static JSONArray getDeptList() {
        JSONObject user = USER.get();
        return user == null ? null : user.getJSONArray("deptList");
    }
}
