/*
 * Builds query conditions from table metadata held in the dictionary database, and reshapes the
 * rows that come back. queryInit handles a single table and existsInit handles a join of a
 * referencing table to a main table. Both read rules from ac_table_rules, fields through
 * columnsMsg and, for joins, key pairs through queryTableRefs. They match request keys against
 * each field's derived fieldName and turn every non-empty value into an IN, BETWEEN or equality
 * condition on a SqlWrapperBuilder. resultDeal then rewrites string column values in the result
 * rows in place, as arrays or JSON, according to each rule's resultType.
 */
package cn.net.ixrenex.platform.providers.service;

import cn.hutool.core.util.StrUtil;
import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.dbManager.tools.FieldColumnTools;
import cn.net.ixrenex.platform.constants.PlatformConstant;
import cn.net.ixrenex.platform.exception.PlatformQueryException;
import cn.net.ixrenex.platform.providers.rules.QueryRules;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProviderServ {
    /**
     * Metadata DAO injected under the "dictDao" qualifier; every query in this class reads table,
     * field, rule or reference definitions through it.
     */
    private final Dao dictDao;


    public ProviderServ(@Qualifier("dictDao") Dao dictDao) {

        this.dictDao = dictDao;
    }

    /**
     * 查询时结果处理
     *
     * @param results 结果
     * @param rules   规则
     */
    public void resultDeal(JSONArray results, JSONArray rules) {
        // Rows are changed in place; each rule applies to every row, and only values that are
        // still Strings are converted, so a value already turned into an array or JSON is left
        // alone.
        int size = results.size();
        int ruleSize = rules.size();
        for (int i = 0; i < size; i++) {
            JSONObject result = results.getJSONObject(i);
            for (int j = 0; j < ruleSize; j++) {
                JSONObject rule = rules.getJSONObject(j);
                // Rule fieldName holds a column-style name, so it is camel-cased to match the row
                // keys.
                String key = StrUtil.toCamelCase(rule.getString("fieldName"));
                String resultType = rule.getString("resultType");

                if (result.containsKey(key)) {
                    Object value = result.get(key);
                    if (value instanceof String) {
                        String strValue = value.toString().trim();
                        // StrArray example: the value ["a", "b"] loses its brackets, splits on
                        // commas into "a" and " b" with quotes, is trimmed and unquoted, giving
                        // {"a","b"}; an empty string gives a one-element array holding an empty
                        // string.
                        if ("StrArray".equals(resultType)) {
                            if (strValue.startsWith("[") && strValue.endsWith("]")) {
                                strValue = strValue.substring(1, strValue.length() - 1);
                            }
                            String[] strArray = strValue.split(",");
                            String[] newArray = new String[strArray.length];
                            for (int index = 0; index < strArray.length; index++) {
                                if (strArray[index] != null) {
                                    String indexValue = strArray[index].trim();
                                    if (indexValue.startsWith("\"") && indexValue.endsWith("\"")) {
                                        newArray[index] = indexValue.substring(1, indexValue.length() - 1);
                                    } else {
                                        newArray[index] = indexValue;
                                    }
                                }
                            }
                            result.put(key, newArray);
                        } else if ("IntArray".equals(resultType)) {
                            if (strValue.startsWith("[") && strValue.endsWith("]")) {
                                strValue = strValue.substring(1, strValue.length() - 1);
                            }
                            String[] strArray = strValue.split(",");
                            Integer[] newArray = new Integer[strArray.length];
                            for (int index = 0; index < strArray.length; index++) {
                                if (strArray[index] != null) {
                                    try {
                                        newArray[index] = Integer.parseInt(strArray[index].trim());
                                    } catch (NumberFormatException e) {
                                        newArray[index] = 0;
                                    }
                                }
                            }
                            result.put(key, newArray);
                        } else if ("JSONArray".equals(resultType)) {
                            try {
                                // A blank string becomes an empty JSONArray; on a parse failure
                                // only the message is logged at info level and the original string
                                // stays in the row.
                                if (StrUtil.isNotBlank(strValue)) {
                                    JSONArray newArray = JSONArray.parseArray(strValue);
                                    result.put(key, newArray);
                                } else {
                                    result.put(key, new JSONArray());
                                }
                            } catch (Exception e) {
                                log.info(e.getMessage());
                            }
                        } else if ("JSONObject".equals(resultType)) {
                            try {
                                // Same handling as the JSONArray branch: blank gives an empty
                                // JSONObject, and a parse failure keeps the raw string.
                                if (StrUtil.isNotBlank(strValue)) {
                                    JSONObject newObject = JSONObject.parseObject(strValue);
                                    result.put(key, newObject);
                                } else {
                                    result.put(key, new JSONObject());
                                }
                            } catch (Exception e) {
                                log.info(e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 查询初始化
     *
     * @param tableJson 表信息
     * @param data      查询条件
     * @return 构造出的sql条件
     */
    public SqlWrapperBuilder queryInit(JSONObject tableJson, JSONObject data) {
        // Loads the table's rules of types 31 and 32 and hands them to QueryRules.preHandle with
        // no alias, before the per-field conditions are added.
        JSONArray rules = dictDao.queryJSONArray("select * from ac_table_rules where rule_type in (31,32) and table_id=?", tableJson.getString("id"));
        String orderColumn = null;
        String selectColumn = "*";
        String tableName = tableJson.getString("tableName");
        // A non-empty table definition replaces the default "*" select list and supplies the
        // configured order column.
        if (!tableJson.isEmpty()) {
            orderColumn = tableJson.getString("orderColumn");
            selectColumn = tableJson.getString("selectColumn");
        }
        SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
        swb.selectColumn(selectColumn);
        QueryRules.preHandle(rules, data, swb, null);
        JSONArray columnsArray = columnsMsg(tableJson.getString("id"));
        int size = columnsArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject column = columnsArray.getJSONObject(i);
            String fieldName = column.getString("fieldName");
            String columnName = column.getString("columnName");
            // A sort_no column becomes the ordering only when the table defines no orderColumn of
            // its own.
            if (columnName.toLowerCase().trim().equals("sort_no") && StrUtil.isBlank(orderColumn)) {
                orderColumn = "sort_no";
            }
            Object value = null;
            if (data.containsKey(fieldName)) {
                value = data.get(fieldName);
            }
            // Fields absent from the request, or sent as null or "", add no condition.
            if (value == null || value.equals("")) {
                continue;
            }
            if (value instanceof List<?> listValue) {
                String columnType = column.getString("type");
                // A DATETIME column given a two-item list of yyyy-MM-dd strings becomes an
                // inclusive range from 00:00 of the first day to 23:59:59.999 of the last day. The
                // end is the next day's midnight minus 1,000,000 ns, which is 1 ms. Items of any
                // other length fall back to IN.
                if ("DATETIME".equals(columnType) && listValue.size() == 2) {
                    String startStrValue = listValue.get(0).toString();
                    String endStrValue = listValue.get(1).toString();
                    if (startStrValue.length() == 10 && endStrValue.length() == 10) {
                        LocalDateTime startTime = LocalDate.parse(startStrValue, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay();
                        LocalDateTime endTime = LocalDate.parse(endStrValue, DateTimeFormatter.ofPattern("yyyy-MM-dd")).plusDays(1).atStartOfDay().minusNanos(1000000);
                        swb.between(columnName, startTime, endTime);
                    } else {
                        swb.in(columnName, listValue);
                    }
                } else {
                    swb.in(columnName, listValue);
                }
                continue;
            }
            if (value instanceof String) {
                String lowFlag = value.toString().trim().toLowerCase();
                // The trimmed, case-insensitive marker "@now" is passed to
                // PlatformConstant.dateValue; every other string goes through
                // PlatformConstant.strValue.
                if ("@now".equals(lowFlag)) {
                    swb.eq(columnName, PlatformConstant.dateValue(value.toString()));
                } else {
                    swb.eq(columnName, PlatformConstant.strValue(value.toString()));
                }
                continue;
            }
            swb.eq(columnName, value);
        }

        // Without an explicit or sort_no ordering, all columns flagged primaryKey "Y" are joined
        // in field order, so keys id and seq give "id,seq".
        if (StrUtil.isNotBlank(orderColumn)) {
            swb.orderBy(orderColumn);
        } else {
            for (int i = 0; i < size; i++) {
                JSONObject column = columnsArray.getJSONObject(i);
                String primaryKey = column.getString("primaryKey");
                String columnName = column.getString("columnName");
                if ("Y".equals(primaryKey)) {
                    if (StrUtil.isBlank(orderColumn)) {
                        orderColumn = columnName;
                    } else {
                        orderColumn = orderColumn + "," + columnName;
                    }
                }
            }
            swb.orderBy(orderColumn);
        }
        return swb;
    }

    /**
     * 构造查询
     *
     * @param mainTable 主表
     * @param refTable  引用表
     * @param data      查询条件
     * @return 构造出的sql条件
     */
    public SqlWrapperBuilder existsInit(JSONObject mainTable, JSONObject refTable, JSONObject data) throws PlatformQueryException {
        // refs maps each main-table pkField to its referencing fkField; without any pair the join
        // cannot be built, so the call fails.
        Map<String, String> refs = queryTableRefs(mainTable.getString("id"), refTable.getString("tableName"));
        if (refs.isEmpty()) {
            throw new PlatformQueryException("没有设置表" + mainTable.getString("tableName") + "," + refTable.getString("tableName") + "的关联关系，不能进行关联查询");
        }
        // The referencing table is aliased t1 and the main table t2; refs {id: order_id} gives
        // "ref t1 join main t2 on t1.order_id=t2.id". Further pairs are joined with " and " in
        // HashMap order.
        String tableName = refTable.getString("tableName") + " t1 join " + mainTable.getString("tableName") + " t2 on ";
        StringBuilder joinBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : refs.entrySet()) {
            if (joinBuilder.isEmpty()) {
                joinBuilder.append("t1.").append(entry.getValue()).append("=").append("t2.").append(entry.getKey());
            } else {
                joinBuilder.append(" and ").append("t1.").append(entry.getValue()).append("=").append("t2.").append(entry.getKey());
            }
        }
        tableName = tableName + joinBuilder;
        // Selects all of t1 plus only those t2 columns whose names t1 lacks, so a column present
        // in both tables is returned from t1.
        StringBuilder selectColumn = new StringBuilder("t1.*");
        List<String> refColumnsList = columnsList(refTable.getString("id"));
        List<String> mainColumnsList = columnsList(mainTable.getString("id"));
        for (String column : mainColumnsList) {
            if (!refColumnsList.contains(column)) {
                selectColumn.append(",t2.").append(column);
            }
        }

        // Order is the main table's configured columns prefixed t2, then the referencing table's
        // prefixed t1. Main "a,b" and ref "c" give "t2.a,t2.b,t1.c".
        StringBuilder orderColumn = new StringBuilder();
        String mainOrderColumn = mainTable.getString("orderColumn");
        if (StrUtil.isNotBlank(mainOrderColumn)) {
            String[] columns = mainOrderColumn.split(",");
            for (String column : columns) {
                if (orderColumn.isEmpty()) {
                    orderColumn.append("t2.").append(column);
                } else {
                    orderColumn.append(",t2.").append(column);
                }
            }
        }
        String refOrderColumn = refTable.getString("orderColumn");
        if (StrUtil.isNotBlank(refOrderColumn)) {
            String[] columns = refOrderColumn.split(",");
            for (String column : columns) {
                if (orderColumn.isEmpty()) {
                    orderColumn.append("t1.").append(column);
                } else {
                    orderColumn.append(",t1.").append(column);
                }
            }
        }
        SqlWrapperBuilder swb = new SqlWrapperBuilder(tableName);
        swb.selectColumn(selectColumn.toString());

        // Only type 32 rules apply to joins; they are loaded per table and applied with that
        // table's alias.
        JSONArray refRules = dictDao.queryJSONArray("select * from ac_table_rules where rule_type = 32 and table_id=?", refTable.getString("id"));
        QueryRules.preHandle(refRules, data, swb, "t1");
        JSONArray refColumnsArray = columnsMsg(refTable.getString("id"));
        int refSize = refColumnsArray.size();
        for (int i = 0; i < refSize; i++) {
            JSONObject column = refColumnsArray.getJSONObject(i);
            String fieldName = column.getString("fieldName");
            String columnName = column.getString("columnName");
            // sort_no is used only when no configured order exists, and the referencing table is
            // scanned first, so t1.sort_no takes precedence over t2.sort_no.
            if (orderColumn.isEmpty() && columnName.equals("sort_no")) {
                orderColumn.append("t1.sort_no");
            }
            Object value = null;
            if (data.containsKey(fieldName)) {
                value = data.get(fieldName);
                // Matched keys are removed from the caller's data, so a field present in both
                // tables filters only on t1. The main-table rule handling and field loop then see
                // data without these keys.
                data.remove(fieldName);
            }
            if (value == null || value.equals("")) {
                continue;
            }
            // In join mode every list becomes IN; the DATETIME range handling of queryInit is not
            // applied here.
            if (value instanceof List<?> valueList) {
                swb.in("t1." + columnName, valueList);
                continue;
            }
            if (value instanceof String) {
                String lowFlag = value.toString().trim().toLowerCase();
                if ("@now".equals(lowFlag)) {
                    swb.eq("t1." + columnName, PlatformConstant.dateValue(value.toString()));
                } else {
                    swb.eq("t1." + columnName, PlatformConstant.strValue(value.toString()));
                }
                continue;
            }
            swb.eq("t1." + columnName, value);
        }

        JSONArray mainRules = dictDao.queryJSONArray("select * from ac_table_rules where rule_type = 32 and table_id=?", mainTable.getString("id"));
        QueryRules.preHandle(mainRules, data, swb, "t2");
        JSONArray mainColumnsArray = columnsMsg(mainTable.getString("id"));
        int mainSize = mainColumnsArray.size();
        for (int i = 0; i < mainSize; i++) {
            JSONObject column = mainColumnsArray.getJSONObject(i);
            String fieldName = column.getString("fieldName");
            String columnName = column.getString("columnName");
            if (orderColumn.isEmpty() && columnName.equals("sort_no")) {
                orderColumn.append("t2.sort_no");
            }
            Object value = null;
            if (data.containsKey(fieldName)) {
                value = data.get(fieldName);
                data.remove(fieldName);
            }
            if (value == null || value.equals("")) {
                continue;
            }
            if (value instanceof List<?> valueList) {
                swb.in("t2." + columnName, valueList);
                continue;
            }
            if (value instanceof String valueStr) {
                String lowFlag = valueStr.trim().toLowerCase();
                if ("@now".equals(lowFlag)) {
                    swb.eq("t2." + columnName, PlatformConstant.dateValue(value.toString()));
                } else {
                    swb.eq("t2." + columnName, PlatformConstant.strValue(value.toString()));
                }
                continue;
            }
            swb.eq("t2." + columnName, value);
        }
        // orderColumn may still be empty here when neither table has configured order columns or a
        // sort_no column.
        swb.orderBy(orderColumn.toString());
        return swb;
    }

    /**
     * 获取表结构信息 并处理列名
     *
     * @param tableId 表ID
     * @return 表结构信息
     */
    public JSONArray columnsMsg(String tableId) {
        // Each field row gets columnName, the lower-cased name, and fieldName, derived from it by
        // FieldColumnTools.columnToField; the query methods above match request keys against
        // fieldName.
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
     * 获取表列信息
     *
     * @param tableId 表ID
     * @return 列信息
     */
    public List<String> columnsList(String tableId) {
        // Returns trimmed, lower-cased column names only; existsInit uses them to detect columns
        // shared by both tables.
        String selectSql = "select name from ac_table_fields where table_id=?";
        JSONArray columns = dictDao.queryJSONArray(selectSql, tableId);
        List<String> columnList = new ArrayList<>();
        int cols = columns.size();
        for (int col = 0; col < cols; col++) {
            JSONObject json = columns.getJSONObject(col);
            String columnName = json.getString("name").toLowerCase().trim();
            columnList.add(columnName);
        }
        return columnList;
    }

    /**
     * Reads the reference rows linking tableId to the table named childrenTable. A repeated
     * pkField keeps the fkField of the last row, because HashMap.put overwrites.
     */
    public Map<String, String> queryTableRefs(String tableId, String childrenTable) {
        JSONArray childrenTables = dictDao.queryJSONArray("select * from ac_table_ref where table_id=? and fk_table=?", tableId, childrenTable);
        Map<String, String> refs = new HashMap<>();
        int size = childrenTables.size();
        for (int i = 0; i < size; i++) {
            JSONObject refTable = childrenTables.getJSONObject(i);
            refs.put(refTable.getString("pkField"), refTable.getString("fkField"));
        }
        return refs;
    }

}
