/*
 * Picks the DataBaseDDL implementation that matches the database kind reported by the given Dao,
 * and passes that Dao on so every statement the implementation builds runs through it.
 */
package cn.net.ixrenex.platform.table.ddl;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.platform.table.ddl.mysql.MySqlDataBaseDDL;
import cn.net.ixrenex.platform.table.ddl.oracle.OracleDataBaseDDL;
import cn.net.ixrenex.platform.table.ddl.sqlserver.SqlServerDataBaseDDL;

public class DatabaseDDLFactory {

    /**
     * description: 初始化对应数据库的ddl处理类
     */
    public static DataBaseDDL newInstance(Dao dao) {
        DataBaseDDL dataBaseDDL;
        // Names must match exactly and with the same case; any other value, such as "POSTGRESQL",
        // ends in the RuntimeException below, and a null type throws NullPointerException from the
        // switch itself.
        switch (dao.getDbType()) {
            case "MYSQL":
                dataBaseDDL = new MySqlDataBaseDDL(dao);
                break;
            case "SQL_SERVER":
                dataBaseDDL = new SqlServerDataBaseDDL(dao);
                break;
            case "ORACLE":
                dataBaseDDL = new OracleDataBaseDDL(dao);
                break;
            default:
                throw new RuntimeException("该类型数据库未实现");
        }
        return dataBaseDDL;
    }
}
