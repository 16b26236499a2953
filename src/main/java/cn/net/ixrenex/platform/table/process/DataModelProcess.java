/*
 * Reads table structures through a Dao and rewrites each column into the application's form: the
 * database type becomes an app type, out-of-range lengths become 0 and column names are
 * lower-cased. process gathers the table names, asks the Dao for each table's info and returns
 * those same table objects, edited in place.
 */
package cn.net.ixrenex.platform.table.process;

import cn.net.ixrenex.dbManager.Dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * @Description 查询数据源中的表结构，并将字段类型转换为应用类型
 */
public class DataModelProcess {
    private final Dao dao;

    public DataModelProcess(Dao dao) {
        this.dao = dao;
    }

    /**
     *
     * @param tableName 不传参数，则查询数据源中的所有表
     */
    public JSONArray process(String... tableName){
        JSONArray tables = new JSONArray();
        // Passing no arguments or an empty array both mean every table the Dao lists, read from
        // the tableName key of each entry.
        if(tableName == null || tableName.length == 0){
            JSONArray tableArray = dao.getTables();
            int len = tableArray.size();
            tableName = new String[len];
            for(int i=0;i<len;i++){
                String table = tableArray.getJSONObject(i).getString("tableName");
                tableName[i] = table;
            }
        }
        for(String table:tableName){
            // Names are lower-cased before the lookup, so "Orders" and "orders" query the same
            // table.
            JSONObject tableInfo = dao.queryTableInfo(table.toLowerCase());
            JSONArray columns = tableInfo.getJSONArray("columns");
            int len = columns.size();
            for(int i=0;i<len;i++){
                JSONObject column = columns.getJSONObject(i);
                column.put("type",this.dbToApp(column.getString("type").toUpperCase()));
                // Lengths above 1,000,000,000 or at most 0 are stored as 0; for example 2147483647
                // and -1 both become 0.
                if(column.getIntValue("length")>1000000000 || column.getIntValue("length")<=0){
                    column.put("length",0);
                }
                column.put("name",column.getString("name").toLowerCase());

            }
            tables.add(tableInfo);
        }
        return tables;
    }

    private String dbToApp(String type){
        // Matching ignores case, and unlisted types pass through upper-cased, so "number" comes
        // back as NUMBER and "nvarchar2" as NVARCHAR2.
        return switch (type.toUpperCase()){
            case "VARCHAR", "NVARCHAR", "VARCHAR2" -> "VARCHAR";
            case "CHAR", "NCHAR" -> "CHAR";
            case "DECIMAL","FLOAT","DOUBLE" ->"DECIMAL";
            case "INT", "BIGINT", "MEDIUMINT", "SMALLINT", "TINYINT" -> "INT";
            case "DATETIME","DATE","TIME", "YEAR" -> "DATETIME";
            case "TEXT","LONGTEXT", "TINYTEXT" -> "TEXT";
            case "LONGBLOB","IMAGE" -> "LONGBLOB";
            case "TIMESTAMP" -> "TIMESTAMP";
            default -> type.toUpperCase();
        };
    }
}
