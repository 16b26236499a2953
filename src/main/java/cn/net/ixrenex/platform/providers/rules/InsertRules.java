/*
 * Static helpers that fill or check a JSON row before insert, driven by column metadata and rule
 * configuration. defaultValue and required walk column descriptors and map each lower-cased column
 * name to its param key with FieldColumnTools. unique and autoIncrement build a single-value query
 * with SqlWrapperBuilder and run it through the given Dao. Failures are raised as RuntimeException
 * with a message naming the column. If defaultValue runs before required, a filled default
 * satisfies a non-nullable column, because required only reads param.
 */
package cn.net.ixrenex.platform.providers.rules;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;
import cn.net.ixrenex.platform.constants.PlatformConstant;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class InsertRules {

    /**
     * 默认值规则
     *
     * @param columnsArray 字段信息
     * @param param        传入的参数
     */
    public static void defaultValue(JSONArray columnsArray, JSONObject param) {
        // A field counts as missing when it is absent or blank (whitespace only). Defaults
        // starting with @ are tokens. @now, compared after trimming and lower-casing, goes to
        // PlatformConstant.dateValue, and any other token goes to strValue. Both receive the raw,
        // untrimmed string.
        int len = columnsArray.size();
        for (int i = 0; i < len; i++) {
            JSONObject cj = columnsArray.getJSONObject(i);
            String columnName = cj.getString("name").toLowerCase();
            String fieldName = FieldColumnTools.columnToField(columnName);
            if (!param.containsKey(fieldName) || StrUtil.isBlank(param.getString(fieldName))) {
                String defaultvalue = cj.getString("defaultvalue");
                if (defaultvalue != null && defaultvalue.startsWith("@")) {
                    String lowFlag = defaultvalue.trim().toLowerCase();
                    if ("@now".equals(lowFlag)) {
                        param.put(fieldName, PlatformConstant.dateValue(defaultvalue));
                    } else {
                        param.put(fieldName, PlatformConstant.strValue(defaultvalue));
                    }
                } else {
                    // Plain defaults are copied as they are. A column with no defaultvalue
                    // therefore puts the key into param with a null value.
                    param.put(fieldName, cj.getString("defaultvalue"));
                }
            }
        }

    }

    /**
     * 唯一性校验
     *
     * @param rule      规则配置项
     * @param param     传入的JSON参数
     * @param tableName 操作的目标表名
     * @param dao       数据库操作实例
     */
    public static void unique(JSONObject rule, JSONObject param, String tableName, Dao dao) {
        // Counts rows whose column equals the submitted value, scoped by each non-blank column
        // name in the refColumn JSON array. A scope column with an absent or blank value throws
        // before any query runs.
        String columnName = rule.getString("fieldName");
        String fieldName = FieldColumnTools.columnToField(columnName);
        String matchUl = rule.getString("matchUl");
        SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
        swb.selectColumn("count(*)");
        String refColumn = rule.getString("refColumn");
        if (StrUtil.isNotBlank(refColumn)) {
            JSONArray columns = JSONArray.parseArray(refColumn);
            for (int i = 0; i < columns.size(); i++) {
                String refColumnName = columns.getString(i);
                if (StrUtil.isNotBlank(refColumnName)) {
                    String refFieldName = FieldColumnTools.columnToField(refColumnName);
                    if (param.containsKey(refFieldName) && StrUtil.isNotBlank(param.getString(refFieldName))) {
                        swb.eq(refColumnName, param.get(refFieldName));
                    } else {
                        throw new RuntimeException(refColumnName + "不能为空!");
                    }
                }
            }
        }
        // 大小写转换
        if ("U".equals(matchUl) && param.getString(fieldName) != null) {
            param.put(fieldName, param.getString(fieldName).toUpperCase());
        } else if ("L".equals(matchUl) && param.getString(fieldName) != null) {
            param.put(fieldName, param.getString(fieldName).toLowerCase());
        }
        swb.eq(columnName, param.getString(fieldName));
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        int num = dao.queryValue(sqlWrapper.getSql(), Integer.class, sqlWrapper.getParams().toArray());
        // Even a single existing match rejects the insert.
        if (num > 0) {
            String msg = "字段【{}】的值【{}】已存在，不能重复添加";
            msg = StrUtil.format(msg, columnName, param.getString(fieldName));
            throw new RuntimeException(msg);
        }
    }

    /**
     * 自增
     *
     * @param rule      规则配置项
     * @param param     传入的JSON参数
     * @param tableName 操作的目标表名
     * @param dao       数据库操作实例
     */
    public static void autoIncrement(JSONObject rule, JSONObject param, String tableName, Dao dao) {
        // Reads max(column) within the refColumn scope and stores max plus one, so a max of 7
        // gives 8. Scope names are trimmed here, and their values go to eqNull even when absent,
        // whereas unique throws on a missing scope value.
        String columnName = rule.getString("fieldName");
        String fieldName = FieldColumnTools.columnToField(columnName);
        SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
        String selectColumn = "max(" + columnName + ")";
        swb.selectColumn(selectColumn);
        String refColumn = rule.getString("refColumn");
        if (StrUtil.isNotBlank(refColumn)) {
            JSONArray columns = JSONArray.parse(refColumn);
            int columnsSize = columns.size();
            for (int i = 0; i < columnsSize; i++) {
                String refColumnName = columns.getString(i);
                if (StrUtil.isNotBlank(refColumnName)) {
                    refColumnName = refColumnName.trim();
                    String refFieldName = FieldColumnTools.columnToField(refColumnName);
                    swb.eqNull(refColumnName, param.get(refFieldName));
                }
            }
        }
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        int num = dao.queryValue(sqlWrapper.getSql(), Integer.class, sqlWrapper.getParams().toArray());
        // The computed number overwrites any value the caller sent under this field.
        param.put(fieldName, num + 1);
    }

    /**
     * 确保指定的字段信息中，非空字段不为空
     *
     * @param columnsArray 字段信息
     * @param param        传入的参数
     */
    public static void required(JSONArray columnsArray, JSONObject param) {
        // Throws on the first column not marked isnullable Y whose field is absent or blank. Here
        // an absent field counts as blank, unlike UpdateRules.required.
        int len = columnsArray.size();
        for (int i = 0; i < len; i++) {
            JSONObject cj = columnsArray.getJSONObject(i);
            String columnName = cj.getString("name").toLowerCase();
            String fieldName = FieldColumnTools.columnToField(columnName);
            if (!"Y".equals(cj.getString("isnullable")) && StrUtil.isBlank(param.getString(fieldName))) {
                throw new RuntimeException(columnName + "不能为空！");
            }
        }
    }

}
