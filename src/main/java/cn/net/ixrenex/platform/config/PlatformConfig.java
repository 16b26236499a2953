/*
 * Reads the token timeout and auth type lazily from the first row of autocode_platform and also
 * holds the token header names used by LoginInterceptor. isInit turns true only when a row exists,
 * so with an empty table every getter call queries again.
 */
package cn.net.ixrenex.platform.config;

import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class PlatformConfig {
    /**
     * Public and writable, so setting it to false makes the next getter reload from the table.
     */
    public static boolean isInit = false;
    public static final String tokenKey = "X-AUTOCODE-TOKEN";
    public static final String mobileTokenKey = "M-AUTOCODE-TOKEN";
    private static int tokenTimeout;
    private static String authType;

    public static int getTokenTimeout() {
        if (!isInit) {
            init();
        }
        // Enforces a floor of 30: a stored 10 or a missing value (read as 0) returns 30, while 120
        // returns 120.
        return Math.max(tokenTimeout, 30);
    }

    public static String getAuthType() {
        if (!isInit) {
            init();
        }
        // Null while the table has no row.
        return authType;
    }

    private static void init() {
        Dao dao = SpringBeanFactory.getBeanByType(Dao.class);
        JSONArray pflist = dao.queryJSONArray("select * from autocode_platform");
        if (!pflist.isEmpty()) {
            // Only the first row returned is read; any others are ignored.
            JSONObject json = pflist.getJSONObject(0);
            tokenTimeout = json.getIntValue("tokenTimeout");
            authType = json.getString("authType");
            isInit = true;
        }
    }
}
