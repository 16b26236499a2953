/*
 * Every DataBaseDDL operation here returns at once without building or running SQL, so calling it
 * leaves the database unchanged; it holds no Dao.
 */
package cn.net.ixrenex.platform.table.ddl.other;

import cn.net.ixrenex.platform.table.ddl.DataBaseDDL;

import com.alibaba.fastjson2.JSONObject;

/**
 * description: 其他类型的数据库ddl处理方法
 */
public class OtherDataBaseDDL implements DataBaseDDL{
    @Override
    public void createTable(String tableName) {

    }

    @Override
    public void createServTable(String tableName) {

    }

    @Override
    public void addColumn(JSONObject column, String tableName) {

    }

    @Override
    public void modifyColumn(JSONObject column, String tableName) {

    }

    @Override
    public void delColumn(String column, String tableName) {

    }
}
