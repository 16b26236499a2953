/*
 * Gives the Dao's column-to-key naming rule by delegating to FieldColumnTools.columnToField.
 */
package cn.net.ixrenex.dbManager.handler;

import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

public class PreparedStatementHandler {

    public static String columnToProperty(String column) {
        return FieldColumnTools.columnToField(column);
    }
}
