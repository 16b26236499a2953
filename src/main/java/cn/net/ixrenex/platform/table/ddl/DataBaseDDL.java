package cn.net.ixrenex.platform.table.ddl;

import com.alibaba.fastjson2.JSONObject;

public interface DataBaseDDL {
    /**
     * description: 创建表(数据表)
     *
     * @param tableName 表名
     */
    void createTable(String tableName);


    /**
     * description: 创建表(业务表)
     * 用于生成基础表结构
     *
     * @param tableName 表名
     */
    void createServTable(String tableName);

    /**
     * description: 添加列
     *
     * @param column    列
     * @param tableName 表名
     */
    void addColumn(JSONObject column, String tableName);

    /**
     * description: 修改列类型(字段长度或类型)
     *
     * @param column
     * @param tableName
     */
    void modifyColumn(JSONObject column, String tableName);

    void delColumn(String column, String tableName);
}
