/*
 * Builds SQL Server DDL from the same JSONObject column description the MySQL variant reads. It
 * maps generic type names onto SQL Server ones, such as VARCHAR to nvarchar, DECIMAL to numeric
 * and LONGBLOB to IMAGE, and runs each statement through the Dao. SQL Server keeps column defaults
 * as named constraints. For that reason modifyColumn queries the catalog for the current default
 * constraint, drops it, alters the column, then adds a fresh one. delColumn calls
 * checkColumnExists first, and no column comments are written.
 */
package cn.net.ixrenex.platform.table.ddl.sqlserver;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.table.ddl.DataBaseDDL;

import com.alibaba.fastjson2.JSONObject;

public class SqlServerDataBaseDDL implements DataBaseDDL {

    private final Dao dao;

    public SqlServerDataBaseDDL(Dao dao) {
        this.dao = dao;
    }

    /**
     * description: mssql 创建表
     */
    @Override
    public void createTable(String tableName) {
        // Matches the MySQL data table but uses nvarchar for the key and remark so they hold
        // Unicode text.
        String sql = "create table " + tableName +
                " (id nvarchar(36) not null primary key," +
                "sort_no int default 0," +
                "remark nvarchar(255))";
        dao.execute(sql);
    }

    @Override
    public void createServTable(String tableName) {
        String sql = "create table " + tableName + " (id nvarchar(36) not null primary key)";
        dao.execute(sql);
    }

    /**
     * description: sql-server 添加列
     */
    @Override
    public void addColumn(JSONObject column, String tableName) {
        // Uppercasing makes the match case-insensitive; a missing type throws NullPointerException
        // before any SQL is built.
        String type = column.getString("type").toUpperCase();
        // The type is not appended yet, since each case below writes the SQL Server spelling
        // instead of the generic name.
        String sql = "alter table " + tableName + " add " + column.getString("name") + " ";
        sql = switch (type) {
            case "VARCHAR": {
                yield sql + "nvarchar(" + column.getIntValue("length") + ") ";
            }
            case "CHAR": {
                yield sql + "nchar(" + column.getIntValue("length") + ") ";
            }
            case "TIMESTAMP": {
                // Length is ignored, because timestamp in SQL Server is a row-version type that
                // takes no size.
                yield sql + "timestamp ";
            }
            case "DECIMAL": {
                yield sql + "numeric(" + column.getIntValue("length") + "," + column.getIntValue("scale") + ") ";
            }
            case "DATETIME", "INT", "TEXT": {
                // These names are valid in SQL Server as written, so the uppercased generic name
                // is reused; INT gives "alter table t add qty INT".
                yield sql + type;
            }
            case "LONGTEXT": {
                yield sql + "TEXT";
            }
            case "LONGBLOB": {
                yield sql + "IMAGE";
            }
            default:
                throw new RuntimeException("未定义的类型：" + type);
        };
        String defaultvalue = column.getString("defaultvalue");
        // An inline default here becomes a default constraint named by SQL Server itself; blank or
        // @-prefixed values add none.
        if (StrUtil.isNotBlank(defaultvalue) && !defaultvalue.startsWith("@")) {
            sql = switch (type) {
                case "VARCHAR", "CHAR", "LONGTEXT": {
                    yield sql + " default " + literal(defaultvalue);
                }
                case "DECIMAL", "INT", "TIMESTAMP", "DATETIME": {
                    // Example: a default of 0 stays bare, while 2.5 fails the word pattern and is
                    // written as '2.5'.
                    yield sql + " default " + (defaultvalue.matches("\\w+(\\(\\d*\\))?") ? defaultvalue : literal(defaultvalue));
                }
                default:
                    yield sql;
            };
        }
        String isnullable = column.getString("isnullable");
        // Not null is written only when there is no default text at all.
        if (StrUtil.isBlank(defaultvalue) && "N".equals(isnullable)) {
            sql += " not null";
        }
        dao.execute(sql);
    }

    /**
     * description: mssql修改列属性（包含默认值等）
     */
    @Override
    public void modifyColumn(JSONObject column, String tableName) {
        String type = column.getString("type");
        // ALTER COLUMN cannot carry a default, so this statement holds only the type and
        // nullability; any default is added as a separate constraint after it runs.
        String sql = "alter table " + tableName + " alter column " + column.getString("name") + " ";
        // Type is matched as given, without uppercasing; an unmatched name such as "bigint" is
        // copied into the statement unchanged.
        sql = switch (type) {
            case "VARCHAR": {
                yield sql + "nvarchar(" + column.getIntValue("length") + ")";
            }
            case "CHAR": {
                yield sql + "nchar(" + column.getIntValue("length") + ")";
            }
            case "timestamp", "TIMESTAMP": {
                yield sql + "timestamp ";
            }
            case "DECIMAL": {
                yield sql + "DECIMAL(" + column.getIntValue("length") + "," + column.getIntValue("scale") + ") ";
            }
            case "INT": {
                yield sql + "int";
            }
            case "LONGTEXT", "TEXT": {
                yield sql + "ntext";
            }
            case "DATETIME": {
                yield sql + "datetime";
            }
            case "LONGBLOB": {
                yield sql + "image";
            }
            default:
                yield sql + type;
        };
        String isnullable = column.getString("isnullable");
        String defaultvalue = column.getString("defaultvalue");
        // Not null is added whenever no usable default is given, including a default that begins
        // with @.
        if ((StrUtil.isBlank(defaultvalue) || defaultvalue.startsWith("@")) && "N".equals(isnullable)) {
            sql += " not null";
        }
        //有默认值修改默认值，先删除原默认值约束，再修改列
        String selectDefault=    "SELECT dc.name conname\n" +
                "          FROM sys.tables t\n" +
                "          INNER JOIN sys.columns c ON t.object_id = c.object_id\n" +
                "          LEFT OUTER JOIN sys.default_constraints dc ON c.default_object_id = dc.object_id AND c.column_id = dc.parent_column_id\n" +
                "          WHERE t.name = ?  and c.name=?\n" +
                "          ORDER BY c.column_id;\n";
        // The query returns the name of the column's current default constraint, or null through
        // the left join when it has none; the table and column names are bound as parameters.
        String ccdefault=dao.queryValue(selectDefault,String.class,new Object[]{tableName,column.getString("name")});
        if(StrUtil.isNotBlank(ccdefault)){
            // The old constraint is dropped first because SQL Server refuses to alter a column
            // that a default constraint depends on. When the new default is blank or starts with
            // @, nothing is re-added, so the column is left with no default.
            String dropDefault="alter table "+tableName+" drop constraint "+ccdefault;
            dao.execute(dropDefault);
        }
        dao.execute(sql);

        if(StrUtil.isNotBlank(defaultvalue)&&!defaultvalue.startsWith("@")){
            // The new constraint gets a predictable name: column status on table orders gives
            // df_orders_status.
            String defaultSql="alter table "+tableName+" add constraint df_"+tableName+"_"+column.getString("name")+" default ";
            defaultSql = switch (type) {
                case "VARCHAR", "CHAR", "LONGTEXT": {
                    yield defaultSql + " " + literal(defaultvalue);
                }
                // Unlisted types, including uppercase TIMESTAMP, reach the default case, which
                // always quotes the value.
                case "DECIMAL", "INT", "timestamp", "DATETIME": {
                    yield defaultSql + " " + (defaultvalue.matches("\\w+(\\(\\d*\\))?") ? defaultvalue : literal(defaultvalue));
                }
                default:
                    yield defaultSql + " " + literal(defaultvalue);
            };
            defaultSql+=" for "+column.getString("name");
            dao.execute(defaultSql);
        }
    }

    /**
     * A default as an SQL string literal; a number or date default that is a number or a word such as getdate() stays
     * bare.
     */
    private static String literal(String text) {
        // Only single quotes are doubled, since a backslash is an ordinary character in T-SQL
        // strings; it's becomes 'it''s'.
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * description: sqlserver 删除列
     */
    @Override
    public void delColumn(String column, String tableName) {
        // Returning early turns a drop of a column that is not there into a silent no-op instead
        // of a failing ALTER.
        if(!checkColumnExists(tableName,column)){
            return;
        }
        String sql = "ALTER TABLE " + tableName + " DROP column " + column;
        dao.execute(sql);
    }


    /**
     * description: 判断某个表中列是否存在
     */
    public boolean checkColumnExists(String tableName,String columnName){
        String sql0="select so.id object_id,CAST(so.name as nvarchar(255)) as TABLE_NAME, cast(sep.value as nvarchar(500)) as REMARKS "+
                " from sysobjects so left JOIN sys.extended_properties sep on sep.major_id = so.id and sep.minor_id = 0 where (xtype = 'U' or xtype = 'v') " +
                " and  so.name=?";
        // Looks up the user table or view by name in sysobjects, then reads its id from the result
        // under the key objectId.
        JSONObject info=dao.queryJSON(sql0,new Object[]{tableName});
        Integer objectId=info.getIntValue("objectId");

        // Searches for the column by the table's object id and its name; any returned row means
        // the column exists, and an empty JSONObject means it does not.
        String sql1="select a.name,b.name from sys.tables a,sys.columns b where a.object_id=b.object_id and a.object_id=? and b.name=?" ;
        JSONObject columns = dao.queryJSON(sql1, new Object[]{objectId,columnName});
        return !columns.isEmpty();
    }
}
