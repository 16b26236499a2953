/*
 * Saves one JSON record into a table described by metadata in the dictionary database. The table
 * is found by code or by name, its rules of types 11, 12 and 13 and its field definitions are
 * loaded, and the record is updated when it carries a non-blank "id" and inserted otherwise.
 * Inserts get a new ULID id, default values, the current user's orgCode, auto-increment values,
 * required checks and unique checks, in that order, before being written. Updates fill in fields
 * needed by unique rules from the stored row, check required fields and uniqueness, and fail when
 * no row was changed. Metadata is read through dictDao and records are written through dao.
 */
package cn.net.ixrenex.platform.providers.service;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.IdWorker;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;
import cn.net.ixrenex.platform.exception.PlatformQueryException;
import cn.net.ixrenex.platform.providers.rules.InsertRules;
import cn.net.ixrenex.platform.providers.rules.UpdateRules;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 保存服务
 */
@Service
public class SaveServ {
    /**
     * Business-data DAO used for inserts, updates and the lookups made by rule checks.
     */
    private final Dao dao;
    /**
     * Metadata DAO, qualified "dictDao", that reads table, field and rule definitions.
     */
    private final Dao dictDao;

    public SaveServ(Dao dao, @Qualifier("dictDao") Dao dictDao) {
        this.dao = dao;
        this.dictDao = dictDao;
    }

    /**
     * 根据表编码实现数据保存,
     * 如果数据中包括主键ID,则会按照数据的主键更新数据,
     * 如果数据中不包括主键ID,则会按照数据的字段新增数据,
     *
     * @param tableCode 表编码
     * @param data      要保存的数据
     */
    public void saveByTableCode(String tableCode, JSONObject data) {
        // The checked lookup exception is rethrown as a RuntimeException that carries only its
        // message.
        JSONObject table;
        try {
            table = tableMsgByTableCode(tableCode);
        } catch (PlatformQueryException e) {
            throw new RuntimeException(e.getMessage());
        }
        // The physical table name comes from the metadata row, while saveByTableName below writes
        // to the name it was given.
        String tableName = table.getString("tableName");
        JSONArray rules = rules(table.getString("id"));
        JSONArray columnsMsg = columnsMsg(table.getString("id"));
        if (StrUtil.isNotBlank(data.getString("id"))) {
            int len = update(tableName, data, columnsMsg, rules);
            if (len == 0) {
                throw new RuntimeException("没有找到数据信息，请检查传输参数是否正确!");
            }
        } else {
            insert(tableName, data, columnsMsg, rules);
        }
    }

    /**
     * 根据表名实现数据保存,
     * 如果数据中包括主键ID,则会按照数据的主键更新数据,
     * 如果数据中不包括主键ID,则会按照数据的字段新增数据,
     *
     * @param tableName 表名
     * @param data      要保存的数据
     */
    public void saveByTableName(String tableName, JSONObject data) {
        JSONObject table;
        try {
            table = tableMsgByTableName(tableName);
        } catch (PlatformQueryException e) {
            throw new RuntimeException(e.getMessage());
        }
        JSONArray rules = rules(table.getString("id"));
        JSONArray columnsMsg = columnsMsg(table.getString("id"));
        if (StrUtil.isNotBlank(data.getString("id"))) {
            int len = update(tableName, data, columnsMsg, rules);
            if (len == 0) {
                throw new RuntimeException("没有找到数据信息，请检查传输参数是否正确!");
            }
        } else {
            insert(tableName, data, columnsMsg, rules);
        }
    }

    /**
     * 保存数据
     *
     * @param data       要保存的数据
     * @param tableName  表名
     * @param columnsMsg 表结构信息
     * @param rules      规则
     */
    public void save(JSONObject data, String tableName, JSONArray columnsMsg, JSONArray rules) {
        // Callers that already hold field metadata and rules use this to skip the metadata
        // lookups.
        if (StrUtil.isNotBlank(data.getString("id"))) {
            int len = update(tableName, data, columnsMsg, rules);
            if (len == 0) {
                throw new RuntimeException("没有找到数据信息，请检查传输参数是否正确!");
            }
        } else {
            insert(tableName, data, columnsMsg, rules);
        }
    }

    /**
     * 新增数据
     *
     * @param tableName  表名 这里是数据库中真实表名
     * @param data       要新增的数据
     * @param columnsMsg 字段信息表
     * @param rules      规则集合
     */
    private void insert(String tableName, JSONObject data, JSONArray columnsMsg, JSONArray rules) {
        // Only reached when the record had no usable id, so a fresh ULID becomes its primary key.
        data.put("id", IdWorker.ulid());

        InsertRules.defaultValue(columnsMsg, data);
        // orgCode is filled from the current thread's user only when it is missing, null or blank,
        // so a value from the caller is kept.
        if (!data.containsKey("orgCode") || data.getString("orgCode") == null || data.getString("orgCode").isBlank()) {
            data.put("orgCode", UserThreadLocalUtils.getOrgCode());
        }
        int size = rules.size();
        // 处理自增字段  自增字段需要提前处理
        for (int i = 0; i < size; i++) {
            JSONObject rule = rules.getJSONObject(i);
            int ruleType = rule.getIntValue("ruleType");
            if (ruleType == 11) {
                InsertRules.autoIncrement(rule, data, tableName, dao);
            }
        }
        // Runs after defaults, orgCode and auto-increment have filled values, so those count
        // toward required fields.
        InsertRules.required(columnsMsg, data);

        for (int i = 0; i < size; i++) {
            JSONObject rule = rules.getJSONObject(i);
            int ruleType = rule.getIntValue("ruleType");
            if (ruleType == 12) {
                // The rule's fieldName holds a column name, converted to the data key; absent or
                // blank values skip the unique check.
                String columnName = rule.getString("fieldName");
                String fieldName = FieldColumnTools.columnToField(columnName);
                if (data.containsKey(fieldName) && StrUtil.isNotBlank(data.getString(fieldName))) {
                    InsertRules.unique(rule, data, tableName, dao);
                }
            }
        }
        dao.createJSON(data, tableName);
    }

    private int update(String tableName, JSONObject data, JSONArray columnsMsg, JSONArray rules) {
        String id = data.getString("id");
        // 存着唯一性校验规则需要查询的字段
        List<String> refColumnList = new ArrayList<>();

        int size = rules.size();
        for (int i = 0; i < size; i++) {
            JSONObject rule = rules.getJSONObject(i);
            int ruleType = rule.getIntValue("ruleType");
            if (ruleType == 12) {
                String columnName = rule.getString("fieldName");
                String fieldName = FieldColumnTools.columnToField(columnName);
                // refColumn is a JSON array of column names checked together with the unique
                // field; ["org_code"] adds "orgCode" to the list.
                if (data.containsKey(fieldName)) {
                    String refColumn = rule.getString("refColumn");
                    if (StrUtil.isNotBlank(refColumn)) {
                        JSONArray columns = JSONArray.parseArray(refColumn);
                        for (int j = 0; j < columns.size(); j++) {
                            String refColumnName = columns.getString(j);
                            if (StrUtil.isNotBlank(refColumnName)) {
                                String refFieldName = FieldColumnTools.columnToField(refColumnName);
                                refColumnList.add(refFieldName);
                            }
                        }
                    }
                }
            }
        }
        // The stored row is read only when some of those fields are missing from the request; only
        // the missing ones are copied in, so the unique check sees the full combination.
        boolean needQuery = false;
        for (String refField : refColumnList) {
            if (!data.containsKey(refField)) {
                needQuery = true;
                break;
            }
        }
        if (needQuery) {
            JSONObject tableData = dao.queryJSON("select * from " + tableName + " where id=?", id);
            for (String refField : refColumnList) {
                if (!data.containsKey(refField)) {
                    data.put(refField, tableData.get(refField));
                }
            }
        }

        // 更新时只校验必填项，不设置默认值
        UpdateRules.required(columnsMsg, data);

        for (int i = 0; i < size; i++) {
            JSONObject rule = rules.getJSONObject(i);
            int ruleType = rule.getIntValue("ruleType");
            if (ruleType == 12) {
                String columnName = rule.getString("fieldName");
                String fieldName = FieldColumnTools.columnToField(columnName);
                if (data.containsKey(fieldName) && StrUtil.isNotBlank(data.getString(fieldName))) {
                    UpdateRules.unique(rule, data, tableName, dao);
                }
            }
        }
        // Returns the affected row count; the save methods treat 0 as a record that was not found.
        return dao.updateJSON(data, tableName);
    }

    /**
     * 根据表编码获取表信息
     *
     * @param tableCode 表编码
     * @return 表信息
     */
    public JSONObject tableMsgByTableCode(String tableCode) throws PlatformQueryException {
        // A missing or empty metadata row raises PlatformQueryException naming the code.
        JSONObject table = dictDao.queryJSON("select * from ac_table where code=?", tableCode);
        if (table == null || table.isEmpty()) {
            throw new PlatformQueryException(tableCode + "对应的表不存在");
        }
        return table;
    }

    /**
     * 根据表名获取表信息
     *
     * @param tableName 表名
     * @return 表信息
     */
    public JSONObject tableMsgByTableName(String tableName) throws PlatformQueryException {
        // A missing or empty metadata row raises PlatformQueryException naming the table.
        JSONObject table = dictDao.queryJSON("select * from ac_table where table_name=?", tableName);
        if (table == null || table.isEmpty()) {
            throw new PlatformQueryException(tableName + "对应的表不存在");
        }
        return table;
    }

    /**
     * 获取表结构信息 并处理列名
     *
     * @param tableId 表ID
     * @return 表结构信息
     */

    public JSONArray columnsMsg(String tableId) {
        // Adds columnName, the lower-cased field name, and fieldName, its converted data key, to
        // each field row, so rules and checks can address data keys.
        String selectSql = "select * FROM ac_table_fields where table_id=?";
        JSONArray columns = dictDao.queryJSONArray(selectSql, tableId);
        int cols = columns.size();
        for (int col = 0; col < cols; col++) {
            JSONObject json = columns.getJSONObject(col);
            String columnName = json.getString("name").toLowerCase();
            String fieldName = FieldColumnTools.columnToField(columnName);
            json.put("columnName", columnName);
            json.put("fieldName", fieldName);
        }
        return columns;
    }

    /**
     * 获取表规则
     *
     * @param tableId 表ID
     * @return 表规则集合
     */
    public JSONArray rules(String tableId) {
        // Loads the table's rule rows of types 11, 12 and 13; insert and update pick rules out by
        // ruleType, 11 for auto-increment and 12 for uniqueness.
        return dictDao.queryJSONArray("select * from ac_table_rules where rule_type in (11,12,13) and table_id=?", tableId);
    }
}
