package cn.net.ixrenex.core.utils;

import com.alibaba.fastjson2.JSONObject;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordUtils {

    public static String hashpw(String plain) {
        return BCrypt.hashpw(plain, BCrypt.gensalt());
    }

    /**
     * False also for a missing or malformed hash.
     */
    public static boolean checkpw(String plain, String hashed) {
        try {
            return plain != null && hashed != null && BCrypt.checkpw(plain, hashed);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Checks a password against the autocode_pwpolicy row: min_length, and need_upper, need_lower, need_digit,
     * need_special ('Y' demands at least one such character). An empty row demands nothing.
     *
     * @return {code:1}, or {code:0, msg:reason}
     */
    public static JSONObject validate(JSONObject rules, String password) {
        JSONObject rs = new JSONObject();
        rs.put("code", 0);
        String pw = password == null ? "" : password;
        if (pw.length() < rules.getIntValue("minLength")) {
            rs.put("msg", "密码长度不能少于" + rules.getIntValue("minLength") + "位！");
        } else if ("Y".equals(rules.getString("needUpper")) && !pw.matches(".*[A-Z].*")) {
            rs.put("msg", "密码必须包含大写字母！");
        } else if ("Y".equals(rules.getString("needLower")) && !pw.matches(".*[a-z].*")) {
            rs.put("msg", "密码必须包含小写字母！");
        } else if ("Y".equals(rules.getString("needDigit")) && !pw.matches(".*[0-9].*")) {
            rs.put("msg", "密码必须包含数字！");
        } else if ("Y".equals(rules.getString("needSpecial")) && pw.matches("[A-Za-z0-9]*")) {
            rs.put("msg", "密码必须包含特殊字符！");
        } else {
            rs.put("code", 1);
        }
        return rs;
    }
}
