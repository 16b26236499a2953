/*
 * Turns table and column requests into MySQL DDL text and runs each statement through the Dao held
 * since construction. The column methods read name, type, length, scale, defaultvalue, isnullable
 * and remarks from a JSONObject. They append a type clause, then an optional default, an optional
 * not null and an optional comment, in that order, before one execute call. String defaults and
 * remarks pass through literal so that quotes and backslashes are escaped.
 */
package cn.net.ixrenex.platform.table.ddl.mysql;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.table.ddl.DataBaseDDL;

import com.alibaba.fastjson2.JSONObject;

public class MySqlDataBaseDDL implements DataBaseDDL {

    private final Dao dao;

    public MySqlDataBaseDDL(Dao dao) {
        this.dao = dao;
    }

    /************************************** DDL语句 ***************************************/

    /**
     * description: MySQL创建表
     */
    @Override
    public void createTable(String tableName) {
        // Data tables get a 36-character key, a sort_no column defaulting to 0 and a free-text
        // remark; createServTable below creates only the key.
        String sql = "create table " + tableName +
                " (id varchar(36) not null primary key," +
                "sort_no int default 0," +
                "remark varchar(255))";
        dao.execute(sql);
    }

    @Override
    public void createServTable(String tableName) {
        String sql = "create table " + tableName + " (id nvarchar(36) not null primary key)";
        dao.execute(sql);
    }

    /**
     * description: MySQL添加列
     */
    @Override
    public void addColumn(JSONObject column, String tableName) {
        // Uppercasing lets "varchar" and "VARCHAR" both match; a missing type throws
        // NullPointerException here before any SQL runs.
        String type = column.getString("type").toUpperCase();
        String sql = "alter table " + tableName + " add column " + column.getString("name") + " " + type;
        sql = switch (type) {
            // For TIMESTAMP, MySQL reads the length as fractional-second precision, so a length of
            // 3 gives TIMESTAMP(3); getIntValue yields 0 for a missing length.
            case "VARCHAR", "CHAR", "TIMESTAMP": {
                yield sql + "(" + column.getIntValue("length") + ") ";
            }
            case "DECIMAL": {
                // Example: length 10 and scale 2 give "alter table t add column amount
                // DECIMAL(10,2) ".
                yield sql + "(" + column.getIntValue("length") + "," + column.getIntValue("scale") + ") ";
            }
            case "DATETIME", "INT", "TEXT", "LONGTEXT", "LONGBLOB": {
                yield sql + " ";
            }
            default:
                throw new RuntimeException("未定义的类型：" + type);
        };
        String defaultvalue = column.getString("defaultvalue");
        // Blank defaults and defaults beginning with @ add no default clause at all.
        if (StrUtil.isNotBlank(defaultvalue) && !defaultvalue.startsWith("@")) {
            sql = switch (type) {
                case "VARCHAR", "CHAR", "TEXT", "LONGTEXT": {
                    yield sql + " default " + literal(defaultvalue);
                }
                case "DECIMAL", "INT", "TIMESTAMP", "DATETIME": {
                    // A default such as 0, 12 or current_timestamp() matches the word pattern and
                    // stays bare, while 1.5 or -1 fail it and are quoted as '1.5' and '-1'.
                    yield sql + " default " + (defaultvalue.matches("\\w+(\\(\\d*\\))?") ? defaultvalue : literal(defaultvalue));
                }
                default:
                    yield sql + " ";
            };
        }
        String isnullable = column.getString("isnullable");
        // Not null is written only when no default text was given, so defaultvalue "0" with
        // isnullable N leaves the column nullable; an @-prefixed default is not blank and also
        // suppresses not null.
        if (StrUtil.isBlank(defaultvalue) && "N".equals(isnullable)) {
            sql += " not null";
        }
        //添加注释
        String remarks= column.getString("remarks");
        if(StrUtil.isNotBlank(remarks)){
            sql+=" comment "+literal(remarks);
        }
        dao.execute(sql);
    }

    /**
     * description: MySQL 修改列属性(类型/字段)
     */
    @Override
    public void modifyColumn(JSONObject column, String tableName) {
        String type = column.getString("type");
        // Type is used exactly as given, with no uppercasing, so only uppercase names and
        // lowercase timestamp get a size; an unmatched type falls through with no size instead of
        // throwing.
        String sql = "alter table " + tableName + " modify " + column.getString("name") + " " + type;
        sql = switch (type) {
            case "VARCHAR", "CHAR",  "timestamp": {
                yield sql + "(" + column.getIntValue("length") + ") ";
            }
            case "DECIMAL": {
                yield sql + "(" + column.getIntValue("length") + "," + column.getIntValue("scale") + ") ";
            }
            case "DATETIME", "INT", "LONGTEXT", "LONGBLOB": {
                yield sql + " ";
            }
            default:
                yield sql + " ";
        };
        String isnullable = column.getString("isnullable");
        String defaultvalue = column.getString("defaultvalue");
        // Here not null lives in the else branch, so a blank default or one beginning with @ adds
        // not null when isnullable is N.
        if (StrUtil.isNotBlank(defaultvalue) && !defaultvalue.startsWith("@")) {
            sql = switch (type) {
                case "VARCHAR", "CHAR", "LONGTEXT": {
                    yield sql + " default " + literal(defaultvalue);
                }
                case "DECIMAL", "INT", "timestamp", "DATETIME": {
                    yield sql + " default " + (defaultvalue.matches("\\w+(\\(\\d*\\))?") ? defaultvalue : literal(defaultvalue));
                }
                default:
                    yield sql + " ";
            };
        } else {
            if ("N".equals(isnullable)) {
                sql += " not null";
            }
        }
        //添加注释
        String remarks= column.getString("remarks");
        if(StrUtil.isNotBlank(remarks)){
            sql+=" comment "+literal(remarks);
        }
        dao.execute(sql);
    }

    /**
     * A comment or default as an SQL string literal; a number or date default that is a number or a word such as
     * current_timestamp() stays bare.
     */
    private static String literal(String text) {
        // Backslashes are doubled because MySQL treats them as escapes inside string literals, and
        // quotes are doubled so a remark like O'Neil becomes 'O''Neil'.
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * description: MySQL 删除列
     */
    @Override
    public void delColumn(String column, String tableName) {
        String sql = "ALTER TABLE " + tableName + " DROP column " + column;
        dao.execute(sql);
    }
}
