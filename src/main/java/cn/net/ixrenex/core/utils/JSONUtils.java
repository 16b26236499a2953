package cn.net.ixrenex.core.utils;

import com.alibaba.fastjson2.JSONObject;

import java.util.Objects;

public class JSONUtils {

    /**
     * True when every key of a that b also holds has the same value in both (compared as text), so b needs no update.
     */
    public static boolean compare(JSONObject a, JSONObject b) {
        for (String key : a.keySet()) {
            if (b.containsKey(key) && !Objects.equals(a.getString(key), b.getString(key))) {
                return false;
            }
        }
        return true;
    }

    public static JSONObject copy(JSONObject src) {
        return src.clone();
    }
}
