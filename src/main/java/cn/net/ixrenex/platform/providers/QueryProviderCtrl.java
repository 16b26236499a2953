/*
 * REST endpoints under "autocode" that build SELECT statements from metadata, run them through dao
 * and post-process the rows. Queries by table code are built in swbInit from ac_table rows, and
 * their display rules are rule type 41 of the main table. Queries by data source code are built in
 * swbDsInit from ac_data_source and its ordered ac_data_source_param rows, and their display rules
 * come from ac_data_source_dc. Each endpoint returns a flat list, a tree from
 * TreeUtils.commonTree, a page together with its paging data, or a single object.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.utils.TreeUtils;
import cn.net.ixrenex.core.utils.UserThreadLocalUtils;
import cn.net.ixrenex.dbManager.SqlWrapper;
import cn.net.ixrenex.dbManager.SqlWrapperBuilder;
import cn.net.ixrenex.platform.constants.PlatformConstant;
import cn.net.ixrenex.platform.exception.PlatformQueryException;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 平台提供的查询Rest接口
 */
@Slf4j
@RestController
@RequestMapping("autocode")
public class QueryProviderCtrl extends ProviderCtrl {
  /**
   * 对查询好的结果进行处理<br>
   * 规则类型为：41
   *
   * @param results   查询到的结果
   * @param tableCode 表编码
   */
  private void resultDeal(JSONArray results, String tableCode) {
    //41	字段查询后显示形式
    JSONArray rules = dictDao.queryJSONArray("select ac_table_rules.* from ac_table_rules,ac_table where rule_type in (41) and ac_table_rules.table_id=ac_table.id and ac_table.code=?", tableCode);
    providerServ.resultDeal(results, rules);
  }

  /**
   * 对查询好的结果进行处理<br>
   * 规则来自数据源的显示配置
   *
   * @param results      查询到的结果
   * @param datasourceId 数据源id
   */
  private void resultDealDs(JSONArray results, String datasourceId) {
    // Display rules for a data source are keyed by the data source id rather than by a table code.
    JSONArray rules = dictDao.queryJSONArray("select * from ac_data_source_dc where datasource_id=?", datasourceId);
    providerServ.resultDeal(results, rules);
  }

  /**
   * 当前类支持两种形式的sql查询<br>
   * tableCode:curTable.rTable 形式的查询，为外键关联查询<br>
   * tableCode:curTable 普通的查询，不加外键<br>
   * 静态SQL拼接初始化
   *
   * @param tableCode 表编码
   * @param data      查询条件参数
   * @return 静态sql拼接
   * @throws PlatformQueryException 平台异常
   */
  private SqlWrapperBuilder swbInit(String tableCode, JSONObject data) throws PlatformQueryException {
    // A missing, null or blank orgCode is replaced with the current user's org code. The caller's
    // data object is changed in place, so providerServ sees the filled value.
    if (!data.containsKey("orgCode") || data.getString("orgCode") == null || data.getString("orgCode").isBlank()) {
      data.put("orgCode", UserThreadLocalUtils.getOrgCode());
    }
    // For a two-part code "x.y", y becomes the table and x becomes refTable, and both go to
    // existsInit. Any other code is looked up whole and goes to queryInit.
    String[] tables = tableCode.split("\\.");
    SqlWrapperBuilder swb;
    if (tables.length == 2) {
      JSONObject table = this.tableMsg(tables[1]);
      JSONObject refTable = this.tableMsg(tables[0]);
      swb = providerServ.existsInit(table, refTable, data);
    } else {
      JSONObject table = this.tableMsg(tableCode);
      swb = providerServ.queryInit(table, data);
    }
    return swb;
  }

  /**
   * 查询对应数据源的sql<br>
   * 数据源查询SQL拼接初始化
   *
   * @param dataSource 数据源
   * @param data       参数
   * @return SqlWrapperBuilder
   */
  private SqlWrapperBuilder swbDsInit(JSONObject dataSource, JSONObject data) {
    // Parameters are applied in sort_no order, and each one adds one condition to the builder.
    JSONArray paramArray = dictDao.queryJSONArray("select * from ac_data_source_param where datasource_id=? order by sort_no", dataSource.getString("id"));
    // The select table, the columns and the order by clause are taken directly from the data
    // source row.
    SqlWrapperBuilder swb = new SqlWrapperBuilder(dataSource.getString("selectTable")).selectColumn(dataSource.getString("selectColumn"));
    swb.orderBy(dataSource.getString("orderBy"));
    for (int i = 0; i < paramArray.size(); i += 1) {
      JSONObject json = paramArray.getJSONObject(i);
      String isWhere = json.getString("isWhere");
      String operType = json.getString("operType");
      String parameter = json.getString("parameter");
      String columnName = json.getString("columnName");
      String defaultValue = json.getString("defaultValue");
      // 没有参数名时（如固定的where条件）按空参数处理
      parameter = parameter == null ? "" : parameter.replace("，", ",");
      String[] params = parameter.split(",");
      Object[] value = new Object[params.length];
      for (int j = 0; j < value.length; j += 1) {
        String param = params[j];
        // Each slot takes the request value of the same name. A name absent from data leaves its
        // slot null.
        if (data.containsKey(param)) {
          value[j] = data.get(param);
        }
        if (value[j] != null) {
          Object o = value[j];
          if (o instanceof String valueStr) {
            String lowFlag = valueStr.trim().toLowerCase();
            // A trimmed "@now" in any case goes to dateValue. Other strings go through strValue,
            // and for like, non-blank ones are wrapped as "%" + value + "%". Values that are not
            // strings pass through unchanged.
            if ("@now".equals(lowFlag)) {
              value[j] = PlatformConstant.dateValue(valueStr);
            } else {
              value[j] = PlatformConstant.strValue(valueStr);
              if (!valueStr.isBlank() && "like".equals(operType)) {
                value[j] = "%" + value[j] + "%";
              }
            }
          }
        }
      }
      //配置了默认值时，第一个参数取默认值
      if (defaultValue != null && !defaultValue.isBlank()) {
        String lowFlag = defaultValue.trim().toLowerCase();
        if ("@now".equals(lowFlag)) {
          value[0] = PlatformConstant.dateValue(defaultValue);
        }else {
          value[0] = PlatformConstant.strValue(defaultValue);
          if ("like".equals(operType)) {
            value[0] = "%" + value[0] + "%";
          }
        }
      }

      // For isWhere "Y", columnName holds a condition that receives the whole value array. With
      // named parameters it is added only when the first value is non-null. With no names, it is
      // added every time as a fixed condition.
      if ("Y".equals(isWhere)) {
        if (parameter != null && !parameter.isBlank()) {
          if (value[0] != null)
            swb.where(columnName, value);
        } else {
          swb.where(columnName, value);
        }
      } else {
        // Otherwise operType picks a single-value comparison on value[0].
        switch (operType) {
          case "eq":
            swb.eq(columnName, value[0]);
            break;
          case "ne":
            swb.ne(columnName, value[0]);
            break;
          case "gt":
            swb.gt(columnName, value[0]);
            break;
          case "ge":
            swb.ge(columnName, value[0]);
            break;
          case "lt":
            swb.lt(columnName, value[0]);
            break;
          case "le":
            swb.le(columnName, value[0]);
            break;
          case "like":
            swb.like(columnName, value[0]);
            break;
          case "notLike":
            swb.notLike(columnName, value[0]);
            break;
          case "in":
            // in and notIn skip a null or blank-string value and pass a List through as is. Any
            // other single value is wrapped in a one-element list, so "a,b" stays a single element
            // "a,b".
            if (value[0] != null) {
              if (value[0] instanceof List) {
                swb.in(columnName, (List) value[0]);
              } else if (value[0] instanceof String strValue) {
                if (!strValue.isBlank()) {
                  swb.in(columnName, List.of(value[0]));
                }
              } else {
                swb.in(columnName, List.of(value[0]));
              }
            }
            break;
          case "notIn":
            if (value[0] != null) {
              if (value[0] instanceof List) {
                swb.notIn(columnName, (List) value[0]);
              } else if (value[0] instanceof String strValue) {
                if (!strValue.isBlank()) {
                  swb.notIn(columnName, List.of(value[0]));
                }
              } else {
                swb.notIn(columnName, List.of(value[0]));
              }
            }
            break;
          default:
            // An unrecognised operType aborts the whole query.
            throw new RuntimeException("数据源配置错误！");
        }
      }
    }
    return swb;
  }

  /**
   * 获取主表名称
   *
   * @param tableCode 表编码
   * @return 表编码
   */
  private String mainTable(String tableCode) {
    // For example, "a.b" gives "b" and "a" gives "a", while "a.b.c" throws.
    String[] tables = tableCode.split("\\.");
    String mainTableCode;
    if (tables.length == 2) {
      mainTableCode = tables[1];
    } else {
      if (tables.length == 1) {
        mainTableCode = tableCode;
      } else {
        throw new RuntimeException("传递的tableCode参数有误！");
      }
    }
    return mainTableCode;
  }

  /**
   * 配置查询查询的SQL，返回JSONArray<br>
   * 该接口用于查询没有关联外键表，并且有41配置项的查询<br>
   * -- 基本规范 -- <br>
   * return ResultT
   *
   * @return ResultT.getData(JSONArray)
   */
  @RequestMapping("queryArray/{tableCode}")
  public ResultT queryArray(@PathVariable("tableCode") String tableCode, @RequestBody JSONObject data) {
    try {
      // mainTable runs before swbInit, so a code with three or more parts is rejected before any
      // metadata lookup.
      String mainTableCode = mainTable(tableCode);
      SqlWrapperBuilder swb = swbInit(tableCode, data);
      SqlWrapper sw = swb.sqlWrapper();
      // Parameters are bound by position, in the order the builder collected them.
      JSONArray result = dao.queryJSONArray(sw.getSql(), sw.getParams().toArray());
      resultDeal(result, mainTableCode);
      return ResultT.success(result);
    } catch (Exception e) {
      // The exception's stack trace is printed, then it is rethrown as a RuntimeException that
      // keeps only the message and drops the original type and cause.
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * 数据源的查询<br>
   * 配置查询查询的SQL，返回JSONArray<br>
   * -- 基本规范 -- <br>
   * return ResultT
   *
   * @return ResultT.getData(JSONArray)
   */
  @RequestMapping("queryDsArray/{dataSourceCode}")
  public ResultT queryDsArray(@PathVariable("dataSourceCode") String dataSourceCode, @RequestBody JSONObject data) {
    // The data source endpoints have no try/catch, so their exceptions propagate with their
    // original type.
    JSONObject dataSource = dictDao.queryJSON("select * from ac_data_source where code=?", dataSourceCode);
    SqlWrapperBuilder swb = swbDsInit(dataSource, data);
    SqlWrapper sw = swb.sqlWrapper();
    JSONArray result = dao.queryJSONArray(sw.getSql(), sw.getParams().toArray());
    resultDealDs(result, dataSource.getString("id"));
    return ResultT.success(result);
  }

  /**
   * 配置查询查询的SQL，返回树型结构数据<br>
   * 该接口用于查询没有关联外键表，并且有41配置项的查询<br>
   * 将查询到的结果转化为树型结构<br>
   * -- 基本规范 -- <br>
   * return ResultT
   *
   * @return ResultT.getData(JSONArray)
   */
  @RequestMapping("queryTreeArray/{tableCode}")
  public ResultT queryTreeArray(@PathVariable("tableCode") String tableCode, @RequestBody JSONObject data) {
    try {
      String mainTableCode = mainTable(tableCode);
      SqlWrapperBuilder swb = swbInit(tableCode, data);
      SqlWrapper sw = swb.sqlWrapper();
      JSONArray result = dao.queryJSONArray(sw.getSql(), sw.getParams().toArray());
      resultDeal(result, mainTableCode);
      // The tree is built after the display rules run, so its nodes carry the processed values.
      return ResultT.success(TreeUtils.commonTree(result));
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * 数据源的查询，返回树型结构数据<br>
   * 将查询到的结果转化为树型结构<br>
   * -- 基本规范 -- <br>
   * return ResultT
   *
   * @return ResultT.getData(JSONArray)
   */
  @RequestMapping("queryDsTreeArray/{dataSourceCode}")
  public ResultT queryDsTreeArray(@PathVariable("dataSourceCode") String dataSourceCode, @RequestBody JSONObject data) {
    JSONObject dataSource = dictDao.queryJSON("select * from ac_data_source where code=?", dataSourceCode);
    SqlWrapperBuilder swb = swbDsInit(dataSource, data);
    SqlWrapper sw = swb.sqlWrapper();
    JSONArray result = dao.queryJSONArray(sw.getSql(), sw.getParams().toArray());
    resultDealDs(result, dataSource.getString("id"));
    return ResultT.success(TreeUtils.commonTree(result));
  }

  /**
   * 配置查询查询的SQL，分页返回<br>
   * 该接口用于查询没有关联外键表，并且有41配置项的分页查询<br>
   * 分页参数放在pagingData中，查询条件放在param中
   * -- 基本规范 -- <br>
   * return ResultT
   *
   * @return ResultT.getData(JSONObject)，包含pagingData和data
   */
  @RequestMapping("queryPagingArray/{tableCode}")
  public ResultT queryPagingArray(@PathVariable("tableCode") String tableCode, @RequestBody JSONObject pagingParam) {
    try {
      // The body must hold a "pagingData" object and a "param" object, because swbInit reads param
      // directly.
      JSONObject page = pagingParam.getJSONObject("pagingData");
      JSONObject data = pagingParam.getJSONObject("param");
      String mainTableCode = mainTable(tableCode);
      SqlWrapperBuilder swb = swbInit(tableCode, data);
      SqlWrapper sw = swb.sqlWrapper();
      SqlWrapper countSw = swb.countSqlWrapper();
      // The count query runs first through pageInfo. The same page object then drives the page
      // query and is returned as pagingData.
      dao.pageInfo(page, countSw.getSql(), countSw.getParams().toArray());
      JSONArray dataArray = dao.queryJSONArrayByPage(sw.getSql(), page, sw.getParams().toArray());
      resultDeal(dataArray, mainTableCode);

      JSONObject result = new JSONObject();
      result.put("pagingData", page);
      result.put("data", dataArray);
      return ResultT.success(result);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * 数据源的分页查询<br>
   * 分页参数放在pagingData中，查询条件放在param中
   * -- 基本规范 -- <br>
   * return ResultT
   *
   * @return ResultT.getData(JSONObject)，包含pagingData和data
   */
  @RequestMapping("queryDsPagingArray/{dataSourceCode}")
  public ResultT queryDsPagingArray(@PathVariable("dataSourceCode") String dataSourceCode, @RequestBody JSONObject pagingParam) {
    // The body has the same layout as queryPagingArray: paging data under "pagingData" and
    // conditions under "param".
    JSONObject page = pagingParam.getJSONObject("pagingData");
    JSONObject data = pagingParam.getJSONObject("param");
    JSONObject dataSource = dictDao.queryJSON("select * from ac_data_source where code=?", dataSourceCode);
    SqlWrapperBuilder swb = swbDsInit(dataSource, data);
    SqlWrapper sw = swb.sqlWrapper();
    SqlWrapper countSw = swb.countSqlWrapper();
    dao.pageInfo(page, countSw.getSql(), countSw.getParams().toArray());
    JSONArray dataArray = dao.queryJSONArrayByPage(sw.getSql(), page, sw.getParams().toArray());
    resultDealDs(dataArray, dataSource.getString("id"));
    JSONObject result = new JSONObject();
    result.put("pagingData", page);
    result.put("data", dataArray);
    return ResultT.success(result);
  }

  /**
   * 配置查询查询的SQL，返回JSONObject<br>
   * 该接口用于查询没有关联外键表，并且有41配置项的查询<br>
   * 该方法为返回对象，一般为条件查询
   * -- 基本规范 -- <br>
   * return ResultT
   *
   * @return ResultT.getData(JSONObject)
   */
  @RequestMapping("queryObject/{tableCode}")
  public ResultT queryObject(@PathVariable("tableCode") String tableCode, @RequestBody JSONObject data) {
    try {
      String mainTableCode = mainTable(tableCode);
      SqlWrapperBuilder swb = swbInit(tableCode, data);
      SqlWrapper sw = swb.sqlWrapper();
      JSONObject result = dao.queryJSON(sw.getSql(), sw.getParams().toArray());
      // An empty result is returned without display processing.
      if (result.isEmpty()) {
        //搜索的数据可能为空
      } else {
        // The single row is wrapped in a one-element array so the array-based rule processing can
        // be reused. The array holds the same object, so changes made through it show in result.
        JSONArray array = new JSONArray();
        array.add(result);
        this.resultDeal(array, mainTableCode);
      }
      return ResultT.success(result);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

}
