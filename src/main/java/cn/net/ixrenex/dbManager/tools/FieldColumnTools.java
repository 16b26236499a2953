package cn.net.ixrenex.dbManager.tools;

import org.springframework.jdbc.support.JdbcUtils;

public class FieldColumnTools {

    /**
     * The JSON key under which the Dao gives a column: last_login_org is lastLoginOrg.
     */
    public static String columnToField(String column) {
        return JdbcUtils.convertUnderscoreNameToPropertyName(column);
    }
}
