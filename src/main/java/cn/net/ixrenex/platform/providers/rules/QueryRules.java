/*
 * Turns configured query rules into WHERE conditions on a SqlWrapperBuilder. preHandle walks the
 * rule list and dispatches by ruleType. Type 32 adds a fuzzy match over one or more columns, and
 * type 31 adds an equality filter with a default when the caller gave no value. ruleLike removes
 * the param key it turns into a condition, and ruleDefault does so only in its plain-value branch.
 * A non-blank tableAlias prefixes each column as alias.column.
 */
package cn.net.ixrenex.platform.providers.rules;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;
import cn.net.ixrenex.platform.constants.PlatformConstant;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class QueryRules {
    public static void preHandle(JSONArray rules, JSONObject param, SqlWrapperBuilder swb, String tableAlias) {
        int size = rules.size();
        for (int i = 0; i < size; i++) {
            // A rule whose ruleType is neither 31 nor 32 adds nothing.
            JSONObject rule = rules.getJSONObject(i);
            // 32: 模糊查询规则
            if (rule.getIntValue("ruleType") == 32) {
                ruleLike(rule, param, swb, tableAlias);
            }
            // 31: 默认值规则
            if (rule.getIntValue("ruleType") == 31) {
                ruleDefault(rule, param, swb, tableAlias);
            }
        }
    }

    private static void ruleLike(JSONObject rule, JSONObject param, SqlWrapperBuilder swb, String tableAlias) {
        String fieldName = rule.getString("fieldName");
        String refColumn = rule.getString("refColumn");
        String value = null;
        // fieldName is used directly as the param key, with no column-to-field conversion as in
        // ruleDefault.
        if (param.containsKey(fieldName)) {
            value = param.getString(fieldName);
        }
        if (value == null || value.isBlank()) {
            return;
        }
        value = value.trim();
        // With a blank refColumn the method returns before removing the key, so the value stays in
        // param.
        if (StrUtil.isBlank(refColumn)) {
            return;
        }
        param.remove(fieldName);
        JSONArray columns = JSONArray.parseArray(refColumn);
        // One column goes through swb.like. Several columns are joined into one bracketed OR
        // group: columns [a,b] with alias t give (t.a like ? or t.b like ?), with both parameters
        // set to %value%.
        if (columns.size() == 1) {
            swb.like(StrUtil.isBlank(tableAlias) ? columns.getString(0) : tableAlias + "." + columns.getString(0), value);
        } else if (columns.size() > 1) {
            int columnSize = columns.size();
            String whereSql = "";
            Object[] likeValues = new Object[columnSize];
            for (int i = 0; i < columnSize; i++) {
                if (StrUtil.isBlank(tableAlias)) {
                    whereSql += " or " + columns.getString(i) + " like ? ";
                } else {
                    whereSql += " or " + tableAlias + "." + columns.getString(i) + " like ? ";
                }
                likeValues[i] = "%" + value + "%";
            }
            if (StrUtil.isNotBlank(whereSql)) {
                // substring(4) strips the leading " or " that was added before the first column.
                whereSql = "(" + whereSql.substring(4) + ")";
                swb.where(whereSql, likeValues);
            }
        }
    }

    private static void ruleDefault(JSONObject rule, JSONObject param, SqlWrapperBuilder swb, String tableAlias) {
        String columnName = rule.getString("fieldName");
        String defaultValue = rule.getString("defaultValue");
        String fieldName = FieldColumnTools.columnToField(columnName);
        // Applies only when the field is absent, null or blank. @now compares the column with
        // dateValue of the raw default, and other @ tokens compare it with strValue. A plain
        // default is bound as it is, and the empty key is then removed from param.
        if (!param.containsKey(fieldName) || param.get(fieldName) == null || StrUtil.isBlank(param.getString(fieldName))) {
            if (defaultValue.startsWith("@")) {
                String lowFlag = defaultValue.trim().toLowerCase();
                if ("@now".equals(lowFlag)) {
                    if (StrUtil.isNotBlank(tableAlias)) {
                        swb.eq(tableAlias + "." + columnName, PlatformConstant.dateValue(defaultValue));
                    } else {
                        swb.eq(columnName, PlatformConstant.dateValue(defaultValue));
                    }
                } else {
                    if (StrUtil.isNotBlank(tableAlias)) {
                        swb.eq(tableAlias + "." + columnName, PlatformConstant.strValue(defaultValue));
                    } else {
                        swb.eq(columnName, PlatformConstant.strValue(defaultValue));
                    }

                }
            } else {
                if (StrUtil.isNotBlank(tableAlias)) {
                    swb.eq(tableAlias + "." + columnName, defaultValue);
                } else {
                    swb.eq(columnName, defaultValue);
                }
                param.remove(fieldName);
            }
        }
    }

}
