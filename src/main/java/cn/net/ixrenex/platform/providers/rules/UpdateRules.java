/*
 * Validates a JSON row before update against rule configuration and column metadata. unique
 * repeats the insert-time count query but excludes the row being updated by its id. required only
 * rejects fields the update actually carries. Both raise RuntimeException naming the column, and
 * unique may change the case of the field's value in param.
 */
package cn.net.ixrenex.platform.providers.rules;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class UpdateRules {
    public static void unique(JSONObject rule, JSONObject param, String tableName, Dao dao) {
        String columnName = rule.getString("fieldName");
        String fieldName = FieldColumnTools.columnToField(columnName);
        String matchUl = rule.getString("matchUl");
        SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
        swb.selectColumn("count(*)");
        String refColumn = rule.getString("refColumn");
        // Each non-blank scope column in the refColumn JSON array must have a non-blank value in
        // param, or the method throws before querying.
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
        // 排除自身
        swb.ne("id", param.getString("id"));

        // 大小写转换
        if ("U".equals(matchUl) && param.getString(fieldName) != null) {
            param.put(fieldName, param.getString(fieldName).toUpperCase());
        } else if ("L".equals(matchUl) && param.getString(fieldName) != null) {
            param.put(fieldName, param.getString(fieldName).toLowerCase());
        }
        swb.eq(columnName, param.getString(fieldName));
        SqlWrapper sqlWrapper = swb.sqlWrapper();
        // Any other row with the same value in the same scope makes num positive and rejects the
        // update.
        int num = dao.queryValue(sqlWrapper.getSql(), Integer.class, sqlWrapper.getParams().toArray());
        if (num > 0) {
            String msg = "字段【{}】的值【{}】已存在!";
            msg = StrUtil.format(msg, columnName, param.getString(fieldName));
            throw new RuntimeException(msg);
        }
    }

    public static void required(JSONArray columnsArray, JSONObject param) {
        int len = columnsArray.size();
        for (int i = 0; i < len; i++) {
            JSONObject cj = columnsArray.getJSONObject(i);
            String columnName = cj.getString("name").toLowerCase();
            String fieldName = FieldColumnTools.columnToField(columnName);
            // A field absent from param passes. Only a present but blank value (for example "  ")
            // on a column not marked isnullable Y throws.
            if (!"Y".equals(cj.getString("isnullable")) && param.containsKey(fieldName) && StrUtil.isBlank(param.getString(fieldName))) {
                throw new RuntimeException(columnName + "不能为空！");
            }
        }
    }
}
