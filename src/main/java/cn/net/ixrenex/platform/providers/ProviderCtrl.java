/*
 * Base controller whose helpers read table metadata (ac_table, ac_table_ref, ac_table_fields)
 * through dictDao. Subclasses run their business queries through dao and use providerServ for
 * query building and result handling. tableMsg loads one table row by code and throws when none
 * exists. pkTableColumn and refTables read foreign-key references, and getColumnName maps a
 * property name back to a column name.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.dbManager.Dao;
import cn.net.ixrenex.dbManager.handler.PreparedStatementHandler;
import cn.net.ixrenex.platform.exception.PlatformQueryException;
import cn.net.ixrenex.platform.providers.service.ProviderServ;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderCtrl {
  /**
   * The subclasses use dao for business data, while every metadata query in this class goes
   * through dictDao.
   */
  @Resource(name = "dataDao")
  protected Dao dao;
  @Resource(name = "dictDao")
  protected Dao dictDao;
  @Resource
  protected ProviderServ providerServ;

  /**
   * 根据表编码获取表信息
   */
  public JSONObject tableMsg(String tableCode) throws PlatformQueryException {
    JSONObject table = dictDao.queryJSON("select * from ac_table where code=?", tableCode);
    // A null or empty row both count as a missing table, so callers can use the result without
    // checking it.
    if (table == null || table.isEmpty()) {
      throw new PlatformQueryException(tableCode + "对应的表不存在");
    }else {
      return table;
    }
  }

  /**
   * 获取从表中获取主表信息
   *
   * @param tableName  表编码
   * @param columnName 列编码
   * @return 主表主键列
   */
  public String pkTableColumn(String tableName, String columnName) {
    // Rows are read below by camelCase keys such as pkField and tableId, not by the raw column
    // names.
    JSONArray array = dictDao.queryJSONArray("select table_id,pk_field from ac_table_ref where fk_table=? and fk_field=?", tableName, columnName);
    if (array.isEmpty()) {
      return null;
    } else if (array.size() == 1) {
      return array.getJSONObject(0).getString("pkField");
    } else {
      //两个以上，返回fk_table只对应一个table_id的pkField
      List<String> tableIds = new ArrayList<>();
      for (int i = 0; i < array.size(); i++) {
        JSONObject json = array.getJSONObject(i);
        tableIds.add(json.getString("tableId"));
      }
      // Several rows means this fk_table/fk_field pair points at more than one table. For each of
      // those tables, count how many references fk_table has to it in total. For example, if
      // fk_table references A through two fields and B through one, only B gets num 1.
      JSONArray jsonArray = dictDao.queryJSONArray("select table_id,count(*) num from ac_table_ref where table_id in (?) and fk_table=? group by table_id", tableIds, tableName);
      String singleTableId = null;
      for (int i = 0; i < jsonArray.size(); i++) {
        JSONObject json = jsonArray.getJSONObject(i);
        // If more than one table has a count of 1, the last one in the result wins.
        if (json.getIntValue("num") == 1) {
          singleTableId = json.getString("tableId");
        }
      }
      // If every candidate is referenced more than once, the link is ambiguous and null is
      // returned.
      if (singleTableId == null) {
        return null;
      } else {
        for (int i = 0; i < array.size(); i++) {
          JSONObject json = array.getJSONObject(i);
          if (singleTableId.equals(json.getString("tableId"))) {
            return json.getString("pkField");
          }
        }
        return null;
      }
    }
  }

  /**
   * 根据表的id和字段名获取数据库中字段名
   */
  public String getColumnName(String tableId, String fieldName) {
    String selectSql = "select * FROM ac_table_fields where table_id=?";
    JSONArray columns = dictDao.queryJSONArray(selectSql, tableId);
    int cols = columns.size();
    for (int col = 0; col < cols; col++) {
      JSONObject json = columns.getJSONObject(col);
      // The name is lower-cased before conversion, and the lower-case form is what gets returned.
      String columnName = json.getString("name").toLowerCase();
      if (fieldName.equals(PreparedStatementHandler.columnToProperty(columnName))) {
        return columnName;
      }
    }
    return null;
  }

  /**
   * 获取表的外键信息
   *
   * @param tableId    表id
   * @param deleteRule 删除规则
   * @return 外键信息map，key为表名，value为该表的外键对应信息
   */
  public Map<String, JSONArray> refTables(String tableId, String deleteRule) {
    JSONArray refTables;
    // "Y" selects rows with that rule. Any other value, including null, selects rows whose rule is
    // N, null or empty.
    if ("Y".equals(deleteRule)) {
      refTables = dictDao.queryJSONArray("select * from ac_table_ref where table_id=? and delete_rule=? order by fk_table", tableId, deleteRule);
    } else {
      refTables = dictDao.queryJSONArray("select * from ac_table_ref where table_id=? and (delete_rule='N' or delete_rule is null or delete_rule='') order by fk_table", tableId);
    }
    String table = null;
    Map<String, JSONArray> fkTableMaps = new HashMap<>();
    int size = refTables.size();
    for (int i = 0; i < size; i += 1) {
      JSONObject refTable = refTables.getJSONObject(i);
      String fkTable = refTable.getString("fkTable");
      // Grouping depends on the "order by fk_table", which keeps rows of one fk_table next to each
      // other. For example, rows t1, t1, t2 give {t1: [2 rows], t2: [1 row]}.
      if (!fkTable.equals(table)) {
        table = fkTable;
        fkTableMaps.put(table, new JSONArray());
      }
      fkTableMaps.get(table).add(refTable);
    }
    return fkTableMaps;
  }
}
