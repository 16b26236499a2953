/*
 * Supports two Oracle operations: creating a business table keyed by a 36-character nvarchar2 id,
 * and dropping a column. createTable, addColumn and modifyColumn return without running any
 * statement.
 */
package cn.net.ixrenex.platform.table.ddl.oracle;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.table.ddl.DataBaseDDL;

import com.alibaba.fastjson2.JSONObject;

public class OracleDataBaseDDL implements DataBaseDDL {
    private final Dao dao;

    public OracleDataBaseDDL(Dao dao) {
        this.dao = dao;
    }

    @Override
    public void createTable(String tableName) {

    }

    @Override
    public void createServTable(String tableName) {
        // Oracle spells the national variable-length string type nvarchar2, unlike the nvarchar
        // used by the other dialects.
        String sql = "create table " + tableName + " (id nvarchar2(36) not null primary key)";
        dao.execute(sql);
    }

    @Override
    public void addColumn(JSONObject column, String tableName) {

    }

    @Override
    public void modifyColumn(JSONObject column, String tableName) {

    }

    /**
     * description: oracle删除列
     */
    @Override
    public void delColumn(String column, String tableName) {
        String sql = "ALTER TABLE " + tableName + " DROP column " + column;
        dao.execute(sql);
    }
}
